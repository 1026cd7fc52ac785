package com.obrorix.badger;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;
import android.util.SparseArray;

import com.obrorix.badger.comm.CardChannel;
import com.obrorix.badger.targets.ClessCard;
import com.obrorix.badger.targets.ContentCard;
import com.obrorix.badger.targets.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Builds the Target of a card from its ATR and UID, reading its content through a CardChannel.
 *
 * Content: on a chip with NFC Forum Type 2 memory (MIFARE Ultralight family: 4-byte blocks,
 * capability container in block 3, data from block 4), the NDEF message TLV holds a record of
 * MIME type application/x-www-form-urlencoded whose payload is the card's key/values
 * ("firstname=...&name=...&cardnumber=..."). Key "group" is the code group the content was
 * written for, key "cardnumber" the card number. A card with such a record gives a
 * ContentCard, any other card a ClessCard.
 */
public class CardController {

    //
    // Chip types (chipType of the Target)
    //
    public static final String CHIP_MIFARE_CLASSIC_1K = "MIFARE_CLASSIC_1K";
    public static final String CHIP_MIFARE_CLASSIC_4K = "MIFARE_CLASSIC_4K";
    public static final String CHIP_MIFARE_MINI = "MIFARE_MINI";
    public static final String CHIP_MIFARE_ULTRALIGHT = "MIFARE_ULTRALIGHT";
    public static final String CHIP_ISO14443_4 = "ISO14443_4";
    public static final String CHIP_UNKNOWN = "UNKNOWN";

    //
    // Systems (systemType of the Target)
    //
    public static final String SYSTEM_ISO14443A = "ISO14443A";
    public static final String SYSTEM_ISO14443_4 = "ISO14443_4";
    public static final String SYSTEM_UNKNOWN = "UNKNOWN";

    /**
     * PC/SC Read Binary: FF B0 00 [block] [number of bytes]
     */
    protected static final byte[] APDU_READ = new byte[] {(byte) 0xFF, (byte) 0xB0, 0x00, 0x00, 0x00};

    /**
     * Bytes in a memory block
     */
    protected static final int BLOCK_SIZE = 4;

    /**
     * Blocks asked for by each read; the others go to the block cache.
     */
    private static final int BLOCKS_PER_READ = 4;

    /**
     * Start of the PC/SC ATR of a contactless storage card: 3B 8F 80 01 80 4F 0C, RID A0 00 00
     * 03 06, then SS (standard) and C0 C1 (card name).
     */
    private static final byte[] ATR_STORAGE_CARD = new byte[] {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x06};

    /**
     * Type 2 memory: capability container block, first data block and TLV tags.
     */
    private static final int CC_BLOCK = 3;
    private static final int FIRST_DATA_BLOCK = 4;
    private static final byte CC_MAGIC = (byte) 0xE1;
    private static final int TLV_NULL = 0x00;
    private static final int TLV_NDEF_MESSAGE = 0x03;
    private static final int TLV_TERMINATOR = 0xFE;

    private static final String CONTENT_MIME_TYPE = "application/x-www-form-urlencoded";
    private static final String CONTENT_GROUP = "group";
    private static final String CONTENT_CARDNUMBER = "cardnumber";

    protected CardChannel channel;

    /**
     * Memory blocks already read, by block address
     */
    protected SparseArray<byte[]> blockCache = new SparseArray<byte[]>();

    public CardController(CardChannel channel) {
        this.channel = channel;
    }

    /**
     * Builds the Target of the card in the channel.
     *
     * @param atr ATR of the card (null for a phone NFC tag)
     * @param uid UID of the card
     * @param codeGroup Code group of the connected group: content written for another group is
     *            not used. null uses any content
     * @param chipType Chip type when the caller knows it (phone NFC), null to tell it from the ATR
     * @return A ContentCard when the content could be read, a ClessCard otherwise
     */
    public Target getCard(byte[] atr, byte[] uid, String codeGroup, String chipType) {
        if (chipType == null) {
            chipType = getChipType(atr);
        }
        String systemType = getSystemType(chipType);

        HashMap<String, String> values = null;
        if (CHIP_MIFARE_ULTRALIGHT.equals(chipType)) {
            try {
                values = readContent();
            } catch (Exception e) {
                // Badly written content: the card is still identified by its uid
                Log.w("ObrorixAndroidBadger", "Error reading card content", e);
            }
            if (values != null && codeGroup != null && values.get(CONTENT_GROUP) != null && !codeGroup.equals(values.get(CONTENT_GROUP))) {
                Log.i("ObrorixAndroidBadger", "Card content of group " + values.get(CONTENT_GROUP) + " ignored");
                values = null;
            }
        }

        if (values != null) {
            return new ContentCard(atr, uid, chipType, systemType, values.get(CONTENT_CARDNUMBER), values);
        }
        return new ClessCard(atr, uid, chipType, systemType, null);
    }

    /**
     * Reads a memory block, from the block cache when it was already read.
     *
     * @param blockAddress Block address
     * @return The block's bytes, or null when it could not be read
     */
    protected byte[] readMemoryBlock(byte blockAddress) {
        byte[] block = blockCache.get(blockAddress);
        if (block == null) {
            block = doReadMemoryBlock(blockAddress, BLOCKS_PER_READ);
        }
        return block;
    }

    /**
     * Reads blocksToRead blocks from blockAddress with APDU_READ, stores them in the block cache
     * and returns the first one.
     *
     * @param blockAddress Address of the first block
     * @param blocksToRead Number of blocks to read
     * @return The block at blockAddress, or null when the read failed
     */
    protected byte[] doReadMemoryBlock(byte blockAddress, int blocksToRead) {
        int bytesToRead = blocksToRead * BLOCK_SIZE;
        byte[] apdu = Arrays.copyOf(APDU_READ, APDU_READ.length);
        apdu[3] = blockAddress;
        apdu[4] = (byte) bytesToRead;
        byte[] response = channel.transmit(apdu);
        // Data then status word 90 00
        if (response == null || response.length < bytesToRead + 2
                || response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0x00) {
            return null;
        }
        for (int i = 0; i < blocksToRead; i++) {
            blockCache.put(blockAddress + i, Arrays.copyOfRange(response, i * BLOCK_SIZE, (i + 1) * BLOCK_SIZE));
        }
        return blockCache.get(blockAddress);
    }

    /**
     * Chip type from a PC/SC contactless ATR
     */
    private static String getChipType(byte[] atr) {
        if (atr != null && atr.length >= ATR_STORAGE_CARD.length + 3
                && Arrays.equals(Arrays.copyOf(atr, ATR_STORAGE_CARD.length), ATR_STORAGE_CARD)) {
            int cardName = ((atr[ATR_STORAGE_CARD.length + 1] & 0xFF) << 8) | (atr[ATR_STORAGE_CARD.length + 2] & 0xFF);
            switch (cardName) {
                case 0x0001:
                    return CHIP_MIFARE_CLASSIC_1K;
                case 0x0002:
                    return CHIP_MIFARE_CLASSIC_4K;
                case 0x0003:
                    return CHIP_MIFARE_ULTRALIGHT;
                case 0x0026:
                    return CHIP_MIFARE_MINI;
                default:
                    return CHIP_UNKNOWN;
            }
        }
        // 3B 8n 80 01 followed by the historical bytes: an ISO 14443-4 card
        if (atr != null && atr.length >= 4 && atr[0] == 0x3B && (atr[1] & 0xF0) == 0x80 && atr[2] == (byte) 0x80 && atr[3] == 0x01) {
            return CHIP_ISO14443_4;
        }
        return CHIP_UNKNOWN;
    }

    /**
     * System a chip type answers on
     */
    private static String getSystemType(String chipType) {
        switch (chipType) {
            case CHIP_MIFARE_CLASSIC_1K:
            case CHIP_MIFARE_CLASSIC_4K:
            case CHIP_MIFARE_MINI:
            case CHIP_MIFARE_ULTRALIGHT:
                return SYSTEM_ISO14443A;
            case CHIP_ISO14443_4:
                return SYSTEM_ISO14443_4;
            default:
                return SYSTEM_UNKNOWN;
        }
    }

    /**
     * Reads the Type 2 memory up to the NDEF message TLV and decodes it.
     *
     * @return The content's key/values, or null when the card has none
     */
    private HashMap<String, String> readContent() throws UnsupportedEncodingException {
        byte[] cc = readMemoryBlock((byte) CC_BLOCK);
        if (cc == null || cc.length < BLOCK_SIZE || cc[0] != CC_MAGIC) {
            return null;
        }
        // Size of the data area, in units of 8 bytes
        int dataSize = (cc[2] & 0xFF) * 8;

        int pos = 0;
        while (pos < dataSize) {
            int tag = readDataByte(pos);
            if (tag < 0 || tag == TLV_TERMINATOR) {
                return null;
            }
            if (tag == TLV_NULL) {
                pos++;
                continue;
            }
            // Length on one byte, or FF and two bytes
            int length = readDataByte(pos + 1);
            pos += 2;
            if (length == 0xFF) {
                int high = readDataByte(pos);
                int low = readDataByte(pos + 1);
                if (high < 0 || low < 0) {
                    return null;
                }
                length = (high << 8) | low;
                pos += 2;
            } else if (length < 0) {
                return null;
            }
            if (tag == TLV_NDEF_MESSAGE) {
                byte[] message = new byte[length];
                for (int i = 0; i < length; i++) {
                    int b = readDataByte(pos + i);
                    if (b < 0) {
                        return null;
                    }
                    message[i] = (byte) b;
                }
                return decodeNdefMessage(message);
            }
            pos += length;
        }
        return null;
    }

    /**
     * @param pos Position in the data area
     * @return The byte, or -1 when its block could not be read
     */
    private int readDataByte(int pos) {
        byte[] block = readMemoryBlock((byte) (FIRST_DATA_BLOCK + pos / BLOCK_SIZE));
        if (block == null || block.length < BLOCK_SIZE) {
            return -1;
        }
        return block[pos % BLOCK_SIZE] & 0xFF;
    }

    private static HashMap<String, String> decodeNdefMessage(byte[] bytes) throws UnsupportedEncodingException {
        NdefMessage message;
        try {
            message = new NdefMessage(bytes);
        } catch (FormatException e) {
            Log.w("ObrorixAndroidBadger", "Card content is not an NDEF message", e);
            return null;
        }
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
                    && CONTENT_MIME_TYPE.equalsIgnoreCase(new String(record.getType(), StandardCharsets.US_ASCII))) {
                HashMap<String, String> values = new HashMap<String, String>();
                for (String pair : new String(record.getPayload(), StandardCharsets.UTF_8).split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    }
                }
                return values;
            }
        }
        return null;
    }

}
