/*
 * Converts between byte arrays and hexadecimal text. Each byte becomes two uppercase hex digits,
 * with an optional prefix, suffix and separator, and even-length hex text parses back to bytes;
 * null signals bad input.
 */
package com.obrorix.smartLib.util;

public class HexString {

    public static String arrayToHexString(byte[] pArray) {
        return arrayToHexString(pArray, null, null, null);
    }

    public static String arrayToHexString(byte[] pArray, String prefix, String suffix, String separator) {

        if (pArray != null) {
            StringBuilder sb = new StringBuilder();
            if (prefix != null) {
                sb.append(prefix);
            }
            for (byte b : pArray) {
                // %02X prints a negative byte as its unsigned value, so (byte) -1 becomes FF.
                sb.append(String.format("%02X", b));
                if (separator != null) {
                    sb.append(separator);
                }
            }
            // A separator was added after every byte, so the last one is cut; for {0x0A, 0xFF}
            // with "[", ":" and "]" the result is [0A:FF].
            if (separator != null && pArray.length > 0) {
                sb.delete(sb.length() - separator.length(), sb.length());
            }
            if (suffix != null) {
                sb.append(suffix);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    public static byte[] hexStringToArray(String pString) {
        if (pString == null || pString.length() % 2 != 0) {
            return null;
        }

        final int arrayLength = pString.length() / 2;
        final byte[] result = new byte[arrayLength];

        for (int i = 0; i < arrayLength; i++) {
            final int startIndex = i * 2;
            final int endIndex = startIndex + 2;
            try {
                short s = Short.parseShort(pString.substring(startIndex, endIndex), 16);
                // Masking keeps the low 8 bits, so "FF" parses as 255 and is stored as (byte) -1.
                result[i] = (byte) (s & 0x00FF);
            } catch (NumberFormatException e){
                return null;
            }
        }
        return result;
    }
}
