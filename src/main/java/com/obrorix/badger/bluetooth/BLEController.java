package com.obrorix.badger.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrorix.badger.bluetooth.readers.ACR1255U;

/**
 * BLE controller that handles device scanning and connecting to readers
 * 
 */
public class BLEController { 
    
    /**
     * Request code for the enable-Bluetooth dialog. The result comes back to the calling activity.
     */
    private static final int REQUEST_ENABLE_BT = 31212;

    // Stops scanning after 30 seconds.
    private static final long SCAN_PERIOD = 30000;
    
    private final BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter = null;

    // Reader found
    private BLEReader reader = null;
    
    // Scan handlers
    private boolean scanning = false;
    private Handler readerHandler = null;
    private Handler scanHandler = new Handler();

    /**
     * Only the manager is fetched here. init must run before scanForReader, or the adapter stays
     * null and no scan starts.
     */
    public BLEController(Context context) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
    
    /**
     * The enable dialog does not block. scanForReader does nothing until the adapter exists and
     * reports enabled.
     */
    public void init(Activity activity) {
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Scan for reader, if Bluetooth is not enabled or a reader is set does nothing
     * 
     * A MSG_READER_FOUND is send to the handler after find a reader on the BLE bus
     * 
     * @param readerHandler Handler to send message when find reader
     */
    public void scanForReader(Handler readerHandler) {
        // A repeat call while scanning only replaces the handler, because doScan ignores a second
        // start.
        if (mBluetoothAdapter != null &&  mBluetoothAdapter.isEnabled() && this.reader == null) {
            this.readerHandler = readerHandler;
            doScan(true);
        }
    }
    
    
    /**
     * Starts scanning for devices (unless already scanning) or stops the scan.
     */
    private void doScan(boolean enable) {
        if (enable) {
            if (!scanning) {
                Log.i("ObrorixAndroidBadger", "Start scanning for device");
                // Stops scanning after a pre-defined scan period.
                scanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning) {
                            Log.i("ObrorixAndroidBadger", "Timeout scanning");
                            scanning = false;
                            mBluetoothAdapter.stopLeScan(bleScanCallback);
                        }
                    }
                }, SCAN_PERIOD);
                
                mBluetoothAdapter.startLeScan(bleScanCallback);
                scanning = true;
            } else {
                Log.w("ObrorixAndroidBadger", "Already scanning for device");
            }
        } else {
            Log.i("ObrorixAndroidBadger", "Stop scanning for device");
            scanning = false;
            mBluetoothAdapter.stopLeScan(bleScanCallback);
        }
    }
    
    /**
     * Callback for scanning
     */
    private BluetoothAdapter.LeScanCallback bleScanCallback =  new BluetoothAdapter.LeScanCallback() { 
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Matches by advertised name prefix and skips devices with no name. The first match
            // stops the scan before the reader is built.
            if (device != null && device.getName() != null && device.getName().startsWith(ACR1255U.BLE_DEVICE_ACR1255U)) {
                Log.i("ObrorixAndroidBadger", "Device found: " + device.getName());
                doScan(false); // Stop scanning
                BLEReader acrReader = new ACR1255U(device);
                readerFound(acrReader);
            }
        }
    };
    
    /**
     * Called if a devide is found in the scanning process. Calls the readerHander callback
     * with a MSG_READER_FOUND message
     * 
     * @param reader Reader found
     */
    private void readerFound(BLEReader reader) {
        // Without a handler the found reader is dropped. Receivers get the BLEReader in
        // message.obj.
        if (readerHandler != null) {
            final Message message = Message.obtain();
            message.what = BLEConstants.MSG_READER_FOUND; 
            message.obj = reader;
            readerHandler.sendMessage(message);
        }
    }

}
