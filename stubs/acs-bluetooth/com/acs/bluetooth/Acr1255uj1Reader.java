/*
 * Stand-in for Acr1255uj1Reader of the card-reader maker's Android Bluetooth library
 * (com.acs.bluetooth), which no package registry serves. Written from this project's callers
 * (badger/bluetooth/readers/ACR1255U, badger/bluetooth/acs/CardChannelACS and CardTask): only
 * the members they call. It is not the maker's code and does not speak the maker's protocol;
 * the GATT service and frames it uses are described in BluetoothReader.java.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The reader model that BluetoothReaderManager detects: a BluetoothReader that also reports
 * its battery level.
 */
public class Acr1255uj1Reader extends BluetoothReader {

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    private OnBatteryLevelAvailableListener onBatteryLevelAvailableListener;

    Acr1255uj1Reader(BluetoothGatt gatt, BluetoothGattCharacteristic commandCharacteristic, BluetoothGattCharacteristic responseCharacteristic) {
        super(gatt, commandCharacteristic, responseCharacteristic);
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        onBatteryLevelAvailableListener = listener;
    }

    /**
     * Asks the battery level; it comes back through OnBatteryLevelAvailableListener.
     */
    public boolean getBatteryLevel() {
        return sendCommand(CODE_BATTERY_LEVEL, new byte[0]);
    }

    @Override
    void onResponse(int code, int status, byte[] data) {
        if (code == CODE_BATTERY_LEVEL) {
            if (onBatteryLevelAvailableListener != null && data.length > 0) {
                onBatteryLevelAvailableListener.onBatteryLevelAvailable(this, data[0] & 0xFF, status);
            }
        } else {
            super.onResponse(code, status, data);
        }
    }

}
