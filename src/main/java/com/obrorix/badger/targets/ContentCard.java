package com.obrorix.badger.targets;

import java.util.HashMap;

/**
 * A contactless card whose content was read and decoded into key/values (firstname, name,
 * email, mobile, gender, birthday, adressStreet, zip, town, country, cardnumber...).
 */
public class ContentCard extends ClessCard {

    private final HashMap<String, String> values;

    public ContentCard(byte[] atr, byte[] uid, String chipType, String systemType, String cardNumber, HashMap<String, String> values) {
        super(atr, uid, chipType, systemType, cardNumber);
        this.values = values;
    }

    /**
     * @return The decoded key/values, as a HashMap so that it goes into an Intent as it is
     */
    public HashMap<String, String> getValues() {
        return values;
    }

}
