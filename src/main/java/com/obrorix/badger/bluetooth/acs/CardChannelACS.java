package com.obrorix.badger.bluetooth.acs;

import android.util.Log;

import com.acs.bluetooth.BluetoothReader;
import com.obrorix.badger.comm.CardChannel;
import com.obrorix.badger.util.Util;

/**
 * A card channel interface that communicate with a ACS reader.
 * 
 */
public class CardChannelACS extends CardChannel {
    
    /**
     * Milliseconds each call waits for the reader's asynchronous reply.
     */
    private static final int RESPONSE_TIMEOUT = 500;

    private BluetoothReader reader;
    
    private byte[] apduResponse = null;

    public CardChannelACS(BluetoothReader reader) {
        this.reader = reader;
    }

    /**
     * Gets the ATR of the card waiting RESPONSE_TIMEOUT to notify the response.
     * If timeout does not respond.
     */
    public byte[] getATR() {
        // The ATR arrives later through setAPDUResponse. apduResponse is returned and cleared, so
        // a later transmit does not take the ATR for its own reply; null if none arrived.
        reader.powerOnCard();
        try {
            synchronized (this) {
                // The wait ends on notify, after 500 ms or on interrupt. An interrupt is
                // swallowed.
                this.wait(RESPONSE_TIMEOUT);
            }
        } catch (InterruptedException e) {
        }
        byte[] atr = apduResponse;
        apduResponse = null;
        return atr;
    }

    /**
     * Transmits a APDU waiting RESPONSE_TIMEOUT to notify the response.
     * If timeout does not return empty byte array.
     * 
     * @param apduCommand APDU command
     * 
     * @see com.obrorix.badger.comm.CardChannel#transmit(byte[]) 
     */
    @Override
    public byte[] transmit(byte[] apduCommand) {
        if (reader.transmitApdu(apduCommand)) {
            try {
                synchronized (this) {
                    this.wait(RESPONSE_TIMEOUT);
                }
            } catch (InterruptedException e) {
            }

            Log.d("ObrorixAndroidBadger", "APDU --> " + Util.byteArrayToString(apduCommand));
            // Clearing after reading lets the next transmit tell a missing reply from the previous
            // one.
            byte[] response = apduResponse;
            if (response != null) {
                apduResponse = null;
                Log.d("ObrorixAndroidBadger", "APDU <-- " + Util.byteArrayToString(response));
            } else {
                Log.d("ObrorixAndroidBadger", "APDU <-- no response");
                // Callers get an empty array, not null, on timeout or send failure.
                response = new byte[0];
            }
            return response;
        }
        
        Log.w("ObrorixAndroidBadger", "Failed to transmit APDU " + Util.byteArrayToString(apduCommand));
        return new byte[0];
    }

    /**
     * Disconnect the card from the reader (turns off card)
     */
    public byte[] disconnect() {
        reader.powerOffCard();
        try {
            synchronized (this) {
                this.wait(RESPONSE_TIMEOUT);
            }
        } catch (InterruptedException e) {
        }
        return apduResponse;
    }
    
    /**
     * Sets the latest response and notifies waiting threads
     * 
     * @param response APDU response
     */
    protected void setAPDUResponse(byte[] response) {
        Log.v("ObrorixAndroidBadger", "setAPDUResponse " + Util.byteArrayToString(response));
        // The field is written before the lock is taken, then waiting threads are woken.
        this.apduResponse = response;
        synchronized (this) {
            this.notifyAll();
        }
    }

}
