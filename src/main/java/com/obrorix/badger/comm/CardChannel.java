package com.obrorix.badger.comm;

/**
 * A channel to the card in a reader (USB CCID, ACS BLE, phone NFC). CardController talks to
 * the card only through it.
 */
public abstract class CardChannel {

    /**
     * Sends an APDU to the card and returns its response, status word (SW1 SW2) included.
     *
     * @param apduCommand APDU command
     * @return The response, or an empty array when no response came back
     */
    public abstract byte[] transmit(byte[] apduCommand);

}
