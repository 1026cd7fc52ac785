package com.obrorix.badger.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/**
 * Abstract class that defines common functionality for BLE readers
 */
public abstract class BLEReader {
    
    /**
     * Each state carries the Handler message code sent when a reader enters that state.
     */
    public enum READER_STATE {
        CONNECTED(BLEConstants.MSG_READER_CONNECTED),
        DISCONNECTED(BLEConstants.MSG_READER_DISCONNECTED),
        SLEEPING(BLEConstants.MSG_READER_SLEEPING),
        STOPPED(BLEConstants.MSG_READER_STOPPED);
        
        private int handlerMsgWhat;
        
        READER_STATE(int handlerMsgWhat) {
            this.handlerMsgWhat = handlerMsgWhat;
        }
        
        public int getHandlerMsgWhat() {
            return handlerMsgWhat;
        }
    }
    
    // Reader device
    protected final BluetoothDevice device;
    
    // State
    protected READER_STATE  state = READER_STATE.DISCONNECTED;
    
    /**
     * Constructor, the device must not be null
     * 
     * @param device Device to associate with reader 
     */
    public BLEReader(BluetoothDevice device) {
        // Rejecting null here lets getName and subclasses use device without their own checks.
        if (device == null) throw new NullPointerException("BluetoothDevice device cannot be null");
        this.device = device; 
    }
    
    /**
     * @return Name of reader
     */
    public String getName() {
        // May be null when the system does not know the device name.
        return device.getName();
    }
    
    /**
     * @return Actual status of reader
     */
    public READER_STATE getState() {
        return state;
    }
    
    /**
     * Intializes a BLE reader waiting for card detection and notifying the card in the card found message.
     * Will use the handler passed as an argument to notify card found and other state changes
     * 
     * State change messages use the READER_STATE msgWhat and carry in obj the BLEReader
     * sending the message
     * 
     * @param context Context of the reader
     * @param readerHandler Handler to notify
     */
    public abstract void start(Context context, Handler readerHandler);
    
    /**
     * Tries the best to refresh the reader. THe procedure changes depending
     * on the reader implementation.
     */
    public abstract void refresh();
    
    /**
     * Frees and stops the BLE reader
     */
    public abstract void stop();
    
    /**
     * Gets the battery level sending the result to the handler
     * 
     * @param handler Handler to send battery level
     */
    public abstract void getBatteryLevel(Handler handler);
    
    /**
     * Changes de state of reader
     * 
     * @param state New state
     */
    protected void setState(READER_STATE state) {
        // Only stores the state. Subclasses send any Handler message themselves.
        this.state = state;
    }

}
