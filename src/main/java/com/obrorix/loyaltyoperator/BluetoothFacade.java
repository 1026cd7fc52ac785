/*
 * Lists what the application object offers activities for the Bluetooth reader service: the
 * service, its connection, the bound flag and listener updates.
 */
package com.obrorix.loyaltyoperator;

import android.content.ServiceConnection;

import com.obrorix.loyaltyoperator.listener.BLEReaderListener;
import com.obrorix.loyaltyoperator.service.BluetoothService;

public interface BluetoothFacade {
    
    public BluetoothService getBluetoothService();
    
    public ServiceConnection getServiceConnection();
    
    public boolean isBluetoothServiceBinded();
    
    public void setBluetoothServiceBinded(boolean bluetoothServiceBinded);
    
    public void updateListener(BLEReaderListener listener);
    
}
