package com.obrorix.badger.targets;

/**
 * A contactless card. Its card number is the one written in its content, null when the card
 * carries none.
 */
public class ClessCard extends Target {

    private final String cardNumber;

    public ClessCard(byte[] atr, byte[] uid, String chipType, String systemType, String cardNumber) {
        super(atr, uid, chipType, systemType);
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

}
