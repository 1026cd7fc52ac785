package com.obrorix.badger.bluetooth.acs;

import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_ACTION_CARD;
import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_CONTENT_APDU;
import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_CONTENT_ATR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.acs.bluetooth.BluetoothReader;
import com.obrorix.android.usb.Card;
import com.obrorix.android.usb.CcidConstants;
import com.obrorix.badger.CardController;
import com.obrorix.badger.comm.CardChannel;

import java.util.Arrays;

/**
 * Task that checks a card (reads its ATR and UID)
 *
 * On complete sends the card to the handler associated
 */
public class CardTask extends AsyncTask<Void, Void, Card> {

    private CardChannelACS channel;
    private BluetoothReader reader;
    private Context context;
    private Handler cardHandler;

    /**
     * The receiver is registered here and unregistered at the end of doInBackground, so build a
     * task only to execute it.
     */
    public CardTask(Context context, BluetoothReader reader, Handler handler) {
        this.context = context;
        this.reader = reader;
        this.cardHandler = handler;
        
        IntentFilter filter = new IntentFilter(INTENT_ACTION_CARD);
        // From Android 13 an export flag is required. NOT_EXPORTED matches ACR1255U, which
        // addresses its broadcasts with setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, filter);
        }
    }

    @Override
    protected Card doInBackground(Void... voids) {
        // The receiver forwards every reply into this channel.
        channel = new CardChannelACS(reader);
        CardController cardController = new ACSCardController(channel);
        byte[] atr = channel.getATR();

        byte[] uid = null;

        if (atr != null) {
            // GET UID is sent only when an ATR came back. Otherwise uid stays null and no card is
            // built.
            byte[] response = channel.transmit(CcidConstants.APDU_GET_UID);
            // Strip the status word; an empty response means no answer from the card
            if (response.length >= 2) {
                // Example: a 9-byte response gives a 7-byte UID once the 2 status bytes are
                // dropped.
                uid = Arrays.copyOfRange(response, 0, response.length - 2);
            }
        }

        Card card = null;
        if (uid != null && uid.length > 0) {
            card = cardController.getCard(atr, uid, null, null);
        }
        Log.i("ObrorixAndroidBadger", "Card: " + card);
        // Unregistered before returning, so a reply arriving after this point is not delivered.
        context.unregisterReceiver(this.receiver);

        return card;
    }

    //
    // When the card is retrieved send the card to the CardTask sender
    //
    @Override
    protected void onPostExecute(Card card) {
        // message.what is 0, not a READER_STATE code. card is null when nothing could be read.
        if (cardHandler != null) {
            final Message message = Message.obtain();
            message.what = 0;
            message.obj = card;
            cardHandler.sendMessage(message);
        }
    }
 
    //
    // Broadcast receiver that receives the APDU from the ACS Card Channel through ACS Bluetooth Reader
    //
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The APDU extra takes priority. Both kinds go into the same slot in the channel.
            if (intent.getByteArrayExtra(INTENT_CONTENT_APDU) != null) {
                channel.setAPDUResponse(intent.getByteArrayExtra(INTENT_CONTENT_APDU));
            } else if (intent.getByteArrayExtra(INTENT_CONTENT_ATR) != null ){
                channel.setAPDUResponse(intent.getByteArrayExtra(INTENT_CONTENT_ATR));
            }
        }
    };
    
    private static class ACSCardController extends CardController {
        
        public ACSCardController(CardChannel channel) {
            super(channel);
        }

        /**
         * Reads the memory block at the given address. The reader returns blocksToRead blocks
         * (four when out of range) starting at the aligned address, which are all stored in the
         * block cache.
         * 
         * @see CardController#doReadMemoryBlock(byte, int)
         */
        @Override
        protected byte[] doReadMemoryBlock(byte blockAddress, int blocksToRead) {
            // Example: blocksToRead 4 gives bytesToRead 16, split into four cache entries of
            // BLOCK_SIZE (4) bytes. The one-byte length of the APDU carries at most 256 bytes, 64
            // blocks.
            int blocks = 4;
            if (blocksToRead > 0 && blocksToRead <= 64) { 
                blocks = blocksToRead;
            }
            int bytesToRead = blocks * BLOCK_SIZE;
            byte[] result = null;
            try {
                // Rounds down to a multiple of the block count: address 6 gives startBlock 4, so
                // blocks 4 to 7 are requested.
                byte startBlock = (byte)(blockAddress - blockAddress % blocks);
                byte[] apdu = Arrays.copyOf(APDU_READ, APDU_READ.length);
                apdu[3] = startBlock;
                apdu[4] = (byte) bytesToRead;
                byte[] returnedBytes = channel.transmit(apdu);

                // A response of 2 bytes or fewer holds at most the status word and leaves result
                // null.
                if (returnedBytes != null && returnedBytes.length > 2) {
                    // The last 2 bytes are the status word and are excluded.
                    int read = Math.min(returnedBytes.length - 2, bytesToRead);
                    result = Arrays.copyOfRange(returnedBytes, 0, read);
                    // Only a full read fills the cache and returns the requested block. A short
                    // read returns the raw bytes from startBlock.
                    if (bytesToRead == read) {
                        for (int i = 0; i < blocks; i++) {
                            blockCache.put(startBlock + i, Arrays.copyOfRange(result, BLOCK_SIZE * i, BLOCK_SIZE * (i + 1)));
                        }
                        result = blockCache.get(blockAddress);
                    }
                }
            } catch (Exception e) {
                Log.w("ObrorixAndroidBadger", "Error in readMemoryBlock", e);
            }
            return result;
        }
    }
}
