/*
 * Stand-in for BluetoothReaderManager of the card-reader maker's Android Bluetooth library
 * (com.acs.bluetooth), which no package registry serves. Written from this project's callers
 * (badger/bluetooth/readers/ACR1255U, badger/bluetooth/acs/CardChannelACS and CardTask): only
 * the members they call. It is not the maker's code and does not speak the maker's protocol;
 * the GATT service and frames it uses are described in BluetoothReader.java.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

/**
 * Finds the reader behind a connected GATT: detectReader discovers the services and, when the
 * reader's service is there, OnReaderDetectionListener gets the reader.
 */
public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private static final String TAG = "BluetoothReaderManager";

    private static final UUID READER_SERVICE = UUID.fromString("6e3f0a10-7c2b-4e59-9a61-2d8b5c4f1e00");
    private static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("6e3f0a11-7c2b-4e59-9a61-2d8b5c4f1e00");
    private static final UUID RESPONSE_CHARACTERISTIC = UUID.fromString("6e3f0a12-7c2b-4e59-9a61-2d8b5c4f1e00");

    private OnReaderDetectionListener onReaderDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        onReaderDetectionListener = listener;
    }

    /**
     * Starts the detection of the reader on a connected GATT. The callback must be the one the
     * GATT was connected with.
     *
     * @return true when the service discovery started
     */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback) {
        gattCallback.setReaderManager(this);
        return gatt.discoverServices();
    }

    /**
     * Services discovered: builds the reader when its service is there
     */
    void onServicesDiscovered(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Service discovery failed: " + status);
            return;
        }
        BluetoothGattService service = gatt.getService(READER_SERVICE);
        if (service == null) {
            Log.w(TAG, "No reader service on " + gatt.getDevice());
            return;
        }
        BluetoothGattCharacteristic command = service.getCharacteristic(COMMAND_CHARACTERISTIC);
        BluetoothGattCharacteristic response = service.getCharacteristic(RESPONSE_CHARACTERISTIC);
        if (command == null || response == null) {
            Log.w(TAG, "Reader service incomplete on " + gatt.getDevice());
            return;
        }
        BluetoothReader reader = new Acr1255uj1Reader(gatt, command, response);
        gattCallback.setReader(reader);
        if (onReaderDetectionListener != null) {
            onReaderDetectionListener.onReaderDetection(reader);
        }
    }

}
