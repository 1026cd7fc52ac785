package com.obrorix.badger.targets;

import com.obrorix.android.usb.Card;
import com.obrorix.badger.util.Util;

/**
 * A card identified by a reader: its UID as a string (suid), the type of its chip and the
 * system (contactless standard) it answers on. chipType and systemType are sent as they are
 * in the badge URL, so they hold no space or reserved character.
 */
public abstract class Target extends Card {

    private final String suid;
    private final String chipType;
    private final String systemType;

    /**
     * @param atr ATR of the card, null when there is none (phone NFC)
     * @param uid UID of the card
     * @param chipType Type of chip (see CardController.CHIP_*)
     * @param systemType Contactless standard (see CardController.SYSTEM_*)
     */
    protected Target(byte[] atr, byte[] uid, String chipType, String systemType) {
        super(atr, uid);
        this.suid = Util.byteArrayToString(uid);
        this.chipType = chipType;
        this.systemType = systemType;
    }

    /**
     * @return UID in upper-case hex, 2 digits a byte (14 digits for a 7-byte UID)
     */
    public String getSuid() {
        return suid;
    }

    public String getChipType() {
        return chipType;
    }

    public String getSystemType() {
        return systemType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [suid=" + suid + ", chipType=" + chipType + ", systemType=" + systemType + "]";
    }

}
