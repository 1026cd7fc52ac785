package com.obrorix.badger.util;

/**
 * Helpers shared by the card readers
 */
public class Util {

    /**
     * Writes each byte as two upper-case hex digits, with no separator: {0x04, (byte) 0xA1}
     * gives "04A1". This is also the form of a Target's suid.
     *
     * @param bytes Bytes to write, may be null
     * @return Hex string, or null for null
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

}
