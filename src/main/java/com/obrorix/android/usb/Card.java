package com.obrorix.android.usb;

/**
 * What a reader read from a card: its ATR (answer to reset) and its UID.
 */
public class Card {

    protected final byte[] atr;
    protected final byte[] uid;

    /**
     * @param atr ATR of the card, null when the reader gave none
     * @param uid UID of the card
     */
    public Card(byte[] atr, byte[] uid) {
        this.atr = atr;
        this.uid = uid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [atr=" + toHex(atr) + ", uid=" + toHex(uid) + "]";
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

}
