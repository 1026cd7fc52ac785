/*
 * Stand-in for BluetoothReader of the card-reader maker's Android Bluetooth library
 * (com.acs.bluetooth), which no package registry serves. Written from this project's callers
 * (badger/bluetooth/readers/ACR1255U, badger/bluetooth/acs/CardChannelACS and CardTask): only
 * the members they call. It is not the maker's code and does not speak the maker's protocol:
 * it talks to a reader through a GATT service of its own, described below, so that the app's
 * reader code runs against a simulated reader.
 *
 * GATT service 6e3f0a10-7c2b-4e59-9a61-2d8b5c4f1e00 (see BluetoothReaderManager) with
 *  - command characteristic  6e3f0a11-7c2b-4e59-9a61-2d8b5c4f1e00 (written by the app),
 *  - response characteristic 6e3f0a12-7c2b-4e59-9a61-2d8b5c4f1e00 (notified by the reader,
 *    with the client characteristic configuration descriptor 00002902-...).
 * Command frame:        [code] [length high] [length low] [data...]
 * Response frame:       [code] [status] [length high] [length low] [data...]
 * A response frame may arrive split over several notifications. Status 0 is success.
 * Codes: 0x01 authenticate (data: the key), 0x02 escape command (data: the command; response
 * data: the reader's answer), 0x03 power on the card (response data: the ATR), 0x04 power off
 * the card, 0x05 APDU (data: the command APDU; response data: the response APDU), 0x06 card
 * status (response data: 1 byte, 1 absent, 2 present, 3 powered, 255 power saving; the reader
 * also sends it on its own when the card status changes), 0x07 battery level (response data:
 * 1 byte, percent).
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * A reader detected by BluetoothReaderManager. Every request returns at once (true when it was
 * sent or queued); the reader's answer comes back through the listeners.
 */
public abstract class BluetoothReader {

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int result);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int status);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int status);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader reader, int result);
    }

    private static final String TAG = "BluetoothReader";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int CODE_AUTHENTICATE = 0x01;
    static final int CODE_ESCAPE = 0x02;
    static final int CODE_POWER_ON = 0x03;
    static final int CODE_POWER_OFF = 0x04;
    static final int CODE_APDU = 0x05;
    static final int CODE_CARD_STATUS = 0x06;
    static final int CODE_BATTERY_LEVEL = 0x07;

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic commandCharacteristic;
    private final BluetoothGattCharacteristic responseCharacteristic;

    /**
     * GATT allows one write at a time: the others wait here (a byte[] is a command frame, a
     * descriptor a descriptor write).
     */
    private final LinkedList<Object> pendingWrites = new LinkedList<Object>();
    private boolean writing = false;

    /**
     * Notifications received of a response frame not yet complete
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private OnEnableNotificationCompleteListener onEnableNotificationCompleteListener;
    private OnAuthenticationCompleteListener onAuthenticationCompleteListener;
    private OnCardStatusChangeListener onCardStatusChangeListener;
    private OnAtrAvailableListener onAtrAvailableListener;
    private OnResponseApduAvailableListener onResponseApduAvailableListener;
    private OnCardPowerOffCompleteListener onCardPowerOffCompleteListener;

    BluetoothReader(BluetoothGatt gatt, BluetoothGattCharacteristic commandCharacteristic, BluetoothGattCharacteristic responseCharacteristic) {
        this.gatt = gatt;
        this.commandCharacteristic = commandCharacteristic;
        this.responseCharacteristic = responseCharacteristic;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        onEnableNotificationCompleteListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        onAuthenticationCompleteListener = listener;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        onCardStatusChangeListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        onAtrAvailableListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        onResponseApduAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        onCardPowerOffCompleteListener = listener;
    }

    /**
     * Turns the reader's notifications on or off; OnEnableNotificationCompleteListener gets the
     * result of the descriptor write.
     */
    public boolean enableNotification(boolean enable) {
        BluetoothGattDescriptor descriptor = responseCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !gatt.setCharacteristicNotification(responseCharacteristic, enable)) {
            Log.w(TAG, "Unable to set notifications");
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return write(descriptor);
    }

    public boolean authenticate(byte[] masterKey) {
        return sendCommand(CODE_AUTHENTICATE, masterKey);
    }

    public boolean getCardStatus() {
        return sendCommand(CODE_CARD_STATUS, new byte[0]);
    }

    public boolean transmitEscapeCommand(byte[] command) {
        return sendCommand(CODE_ESCAPE, command);
    }

    public boolean powerOnCard() {
        return sendCommand(CODE_POWER_ON, new byte[0]);
    }

    public boolean powerOffCard() {
        return sendCommand(CODE_POWER_OFF, new byte[0]);
    }

    public boolean transmitApdu(byte[] apdu) {
        return sendCommand(CODE_APDU, apdu);
    }

    /**
     * Writes a command frame to the reader
     */
    boolean sendCommand(int code, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) code;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return write(frame);
    }

    /**
     * Handles a complete response frame
     */
    void onResponse(int code, int status, byte[] data) {
        switch (code) {
            case CODE_AUTHENTICATE:
                if (onAuthenticationCompleteListener != null) {
                    onAuthenticationCompleteListener.onAuthenticationComplete(this, status);
                }
                break;
            case CODE_ESCAPE:
                Log.d(TAG, "Escape response, status " + status);
                break;
            case CODE_POWER_ON:
                if (onAtrAvailableListener != null) {
                    onAtrAvailableListener.onAtrAvailable(this, data, status);
                }
                break;
            case CODE_POWER_OFF:
                if (onCardPowerOffCompleteListener != null) {
                    onCardPowerOffCompleteListener.onCardPowerOffComplete(this, status);
                }
                break;
            case CODE_APDU:
                if (onResponseApduAvailableListener != null) {
                    onResponseApduAvailableListener.onResponseApduAvailable(this, data, status);
                }
                break;
            case CODE_CARD_STATUS:
                if (onCardStatusChangeListener != null && data.length > 0) {
                    onCardStatusChangeListener.onCardStatusChange(this, data[0] & 0xFF);
                }
                break;
            default:
                Log.w(TAG, "Unknown response code " + code);
        }
    }

    //
    // GATT events, from BluetoothReaderGattCallback
    //

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        writeNext();
        if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()) && onEnableNotificationCompleteListener != null) {
            onEnableNotificationCompleteListener.onEnableNotificationComplete(this, status);
        }
    }

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Command write failed: " + status);
        }
        writeNext();
    }

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null || !responseCharacteristic.getUuid().equals(characteristic.getUuid())) {
            return;
        }
        byte[] frame;
        synchronized (received) {
            received.write(value, 0, value.length);
            frame = received.toByteArray();
            if (frame.length < 4 || frame.length < 4 + (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF))) {
                // Wait for the rest of the frame
                return;
            }
            received.reset();
        }
        int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        onResponse(frame[0] & 0xFF, frame[1] & 0xFF, Arrays.copyOfRange(frame, 4, 4 + length));
    }

    private synchronized boolean write(Object operation) {
        pendingWrites.add(operation);
        if (writing) {
            return true;
        }
        return writeNext();
    }

    /**
     * Starts the next pending write, if any
     */
    private synchronized boolean writeNext() {
        Object operation = pendingWrites.poll();
        writing = operation != null;
        if (operation == null) {
            return true;
        }
        boolean started;
        if (operation instanceof BluetoothGattDescriptor) {
            started = gatt.writeDescriptor((BluetoothGattDescriptor) operation);
        } else {
            commandCharacteristic.setValue((byte[]) operation);
            started = gatt.writeCharacteristic(commandCharacteristic);
        }
        if (!started) {
            Log.w(TAG, "Write not started");
            writing = false;
        }
        return started;
    }

}
