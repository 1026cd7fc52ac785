package com.obrorix.android.usb;

/**
 * Constants of the USB CCID class (USB Device Class Specification for Integrated Circuit(s)
 * Cards Interface Devices) and of the PC/SC pseudo-APDUs sent to contactless cards.
 */
public class CcidConstants {

    //
    // PC/SC pseudo-APDUs (handled by the reader, not by the card)
    //
    /**
     * Get Data, UID of the card in the field. The response is the UID followed by 90 00.
     */
    public static final byte[] APDU_GET_UID = new byte[] {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    //
    // Messages sent to the handlers registered on a CcidDevice
    //
    /**
     * A card was read: obj is the Card (a Target when the device is a Reader).
     */
    public static final int MSG_CARD_INSERTED = 0;
    /**
     * The reader was unplugged: obj is the CcidDevice.
     */
    public static final int MSG_READER_UNPLUGGED = -10;

    //
    // CCID bulk-out messages (PC to reader)
    //
    public static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    public static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    public static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    public static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;

    //
    // CCID bulk-in messages (reader to PC)
    //
    public static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;

    /**
     * Every CCID message starts with a 10-byte header: bMessageType, dwLength (little endian),
     * bSlot, bSeq, then 3 bytes that depend on the message (in replies: bStatus, bError and a
     * third one).
     */
    public static final int CCID_HEADER_LENGTH = 10;
    /**
     * Longest message exchanged: the header and a short APDU or its response.
     */
    public static final int CCID_MAX_MESSAGE_LENGTH = CCID_HEADER_LENGTH + 261;

    /**
     * bmICCStatus (bits 0-1 of bStatus): no card in the slot
     */
    public static final int ICC_ABSENT = 2;

    /**
     * bmCommandStatus (bits 6-7 of bStatus)
     */
    public static final int COMMAND_PROCESSED = 0;
    public static final int COMMAND_TIME_EXTENSION = 2;

}
