package com.obrorix.badger;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.obrorix.badger.comm.CardChannel;
import com.obrorix.badger.targets.Target;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a tag seen by the phone's NFC
 */
public class NfcTagController {

    /**
     * Builds the Target of a tag: its UID, its chip type from the tag's technologies and, on a
     * Type 2 tag, its content for the code group (see CardController).
     *
     * @param tag Tag discovered
     * @param codeGroup Code group of the connected group, null when none
     * @return The Target, or null when the tag could not be read
     */
    public static Target readTag(Tag tag, String codeGroup) {
        if (tag == null) {
            return null;
        }
        NfcTagChannel channel = null;
        try {
            channel = new NfcTagChannel(tag);
            return new CardController(channel).getCard(null, tag.getId(), codeGroup, getChipType(tag));
        } catch (Exception e) {
            Log.w("ObrorixAndroidBadger", "Error reading tag", e);
            return null;
        } finally {
            if (channel != null) {
                channel.close();
            }
        }
    }

    private static String getChipType(Tag tag) {
        List<String> techList = Arrays.asList(tag.getTechList());
        if (techList.contains(MifareUltralight.class.getName())) {
            return CardController.CHIP_MIFARE_ULTRALIGHT;
        }
        if (techList.contains(MifareClassic.class.getName())) {
            switch (MifareClassic.get(tag).getSize()) {
                case MifareClassic.SIZE_1K:
                    return CardController.CHIP_MIFARE_CLASSIC_1K;
                case MifareClassic.SIZE_4K:
                    return CardController.CHIP_MIFARE_CLASSIC_4K;
                case MifareClassic.SIZE_MINI:
                    return CardController.CHIP_MIFARE_MINI;
                default:
                    return CardController.CHIP_UNKNOWN;
            }
        }
        if (techList.contains(IsoDep.class.getName())) {
            return CardController.CHIP_ISO14443_4;
        }
        // SAK 00: a Type 2 tag, on phones that do not report MifareUltralight
        if (techList.contains(NfcA.class.getName()) && NfcA.get(tag).getSak() == 0x00) {
            return CardController.CHIP_MIFARE_ULTRALIGHT;
        }
        return CardController.CHIP_UNKNOWN;
    }

    /**
     * Card channel over NfcA. It answers only the PC/SC Read Binary of CardController, with the
     * Type 2 READ command (4 blocks from the given one).
     */
    private static class NfcTagChannel extends CardChannel {

        private static final byte TYPE2_READ = 0x30;

        private final NfcA nfcA;

        NfcTagChannel(Tag tag) {
            nfcA = NfcA.get(tag);
        }

        @Override
        public byte[] transmit(byte[] apduCommand) {
            if (nfcA == null || apduCommand.length < 5 || apduCommand[0] != (byte) 0xFF || apduCommand[1] != (byte) 0xB0) {
                // Function not supported
                return new byte[] {0x6A, (byte) 0x81};
            }
            try {
                if (!nfcA.isConnected()) {
                    nfcA.connect();
                }
                byte[] data = nfcA.transceive(new byte[] {TYPE2_READ, apduCommand[3]});
                int length = Math.min(data.length, apduCommand[4] & 0xFF);
                byte[] response = Arrays.copyOf(data, length + 2);
                response[length] = (byte) 0x90;
                response[length + 1] = 0x00;
                return response;
            } catch (IOException e) {
                Log.w("ObrorixAndroidBadger", "Tag read failed", e);
                return new byte[0];
            }
        }

        void close() {
            try {
                if (nfcA != null && nfcA.isConnected()) {
                    nfcA.close();
                }
            } catch (IOException e) {
                // Nothing to do, the tag is gone
            }
        }
    }

}
