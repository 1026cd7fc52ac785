/*
 * Shared codes: Handler message what values for reader events, each tied to a READER_STATE except
 * MSG_READER_FOUND, plus the intent action and extra keys that carry card replies.
 */
package com.obrorix.badger.bluetooth;

public class BLEConstants {
    
    //
    // Messages sent from BLE components
    //
    public static final int MSG_READER_FOUND = 88117;
    public static final int MSG_READER_CONNECTED = 88237;
    public static final int MSG_READER_DISCONNECTED = 88357;
    public static final int MSG_READER_SLEEPING = 88577;
    public static final int MSG_READER_STOPPED = 88697;

    //
    // Intent action and contents
    //
    public static final String INTENT_ACTION_CARD = "CARD";
    public static final String INTENT_CONTENT_APDU = "APDU";
    public static final String INTENT_CONTENT_ATR = "ATR";
    

}
