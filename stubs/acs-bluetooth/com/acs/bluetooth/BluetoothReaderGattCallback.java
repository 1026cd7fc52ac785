/*
 * Stand-in for BluetoothReaderGattCallback of the card-reader maker's Android Bluetooth library
 * (com.acs.bluetooth), which no package registry serves. Written from this project's callers
 * (badger/bluetooth/readers/ACR1255U, badger/bluetooth/acs/CardChannelACS and CardTask): only
 * the members they call. It is not the maker's code and does not speak the maker's protocol;
 * the GATT service and frames it uses are described in BluetoothReader.java.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callback to connect the reader with: it passes connection changes to its listener
 * and the GATT events to the reader manager (service discovery) and to the detected reader.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener onConnectionStateChangeListener;
    private BluetoothReaderManager readerManager;
    private BluetoothReader reader;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    void setReaderManager(BluetoothReaderManager readerManager) {
        this.readerManager = readerManager;
    }

    void setReader(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (onConnectionStateChangeListener != null) {
            onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (readerManager != null) {
            readerManager.onServicesDiscovered(gatt, this, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (reader != null) {
            reader.onDescriptorWrite(descriptor, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.onCharacteristicWrite(characteristic, status);
        }
    }

    /**
     * Notification, before Android 13
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (reader != null) {
            reader.onCharacteristicChanged(characteristic, characteristic.getValue());
        }
    }

    /**
     * Notification, from Android 13
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (reader != null) {
            reader.onCharacteristicChanged(characteristic, value);
        }
    }

}
