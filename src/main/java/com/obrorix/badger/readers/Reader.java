/*
 * Turns each card the CCID reader reports into a Card by handing its ATR and UID to a new
 * CardController, whose commands go back out through this reader's own transmit.
 */
package com.obrorix.badger.readers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obrorix.android.usb.Card;
import com.obrorix.android.usb.CcidDevice;
import com.obrorix.badger.CardController;
import com.obrorix.badger.comm.CardChannel;

/**
 * A USB CCID reader that sends Targets: the card's content is read for the code group set by
 * setCodeGroup.
 */
public class Reader extends CcidDevice {

    /**
     * volatile, so a group set on one thread is seen by the next getCard call without locking;
     * each card reads it once, so a change applies from the next card.
     */
    private volatile String codeGroup = null;

    public Reader(UsbManager usbManager, UsbDevice device) {
        super(usbManager, device);
    }

    public void setCodeGroup(String codeGroup) {
        this.codeGroup = codeGroup;
    }

    @Override
    protected Card getCard(byte[] atr, byte[] uid) {
        CardController cardController = new CardController(new CardChannel() {
            @Override
            public byte[] transmit(byte[] apduCommand) {
                return Reader.this.transmit(apduCommand);
            }
        });
        return cardController.getCard(atr, uid, codeGroup, null);
    }

}
