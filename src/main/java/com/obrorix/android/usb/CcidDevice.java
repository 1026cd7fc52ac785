package com.obrorix.android.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/**
 * One USB CCID reader (slot 0). While handlers are registered, a thread polls the slot status;
 * when a card comes in it is powered on, its UID is read (APDU_GET_UID) and the Card is sent to
 * every handler with what MSG_CARD_INSERTED. When the reader is unplugged the handlers get
 * MSG_READER_UNPLUGGED.
 *
 * The device is opened only with the USB permission (granted to the app through its
 * USB_DEVICE_ATTACHED filter); without it nothing is read.
 */
public class CcidDevice {

    /**
     * Milliseconds between two slot status polls
     */
    private static final int POLL_INTERVAL = 300;

    /**
     * Milliseconds a CCID message may take
     */
    private static final int TRANSFER_TIMEOUT = 5000;

    private final UsbManager usbManager;
    private final UsbDevice device;

    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
    private boolean polling = false;

    private UsbDeviceConnection connection;
    private UsbInterface ccidInterface;
    private UsbEndpoint bulkOut;
    private UsbRequest bulkInRequest;
    private byte sequence = 0;

    public CcidDevice(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /**
     * Adds a handler to notify of cards (a handler already registered is not added twice) and
     * starts polling the reader.
     *
     * @param handler Handler to notify
     */
    public synchronized void registerCardInserted(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        if (!polling) {
            polling = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "CcidDevice " + device.getDeviceName()).start();
        }
    }

    /**
     * Removes a handler; polling stops after the last one.
     *
     * @param handler Handler to remove
     */
    public synchronized void unregisterCardInserted(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Builds what is sent to the handlers for a card. Subclasses read more of the card here,
     * through transmit, while it is powered.
     *
     * @param atr ATR of the card
     * @param uid UID of the card
     * @return The card to send
     */
    protected Card getCard(byte[] atr, byte[] uid) {
        return new Card(atr, uid);
    }

    /**
     * Sends an APDU to the card in the slot (PC_to_RDR_XfrBlock).
     *
     * @param apdu APDU command
     * @return Response APDU with its status word, or an empty array when none came back
     */
    public byte[] transmit(byte[] apdu) {
        byte[] response = exchange(CcidConstants.PC_TO_RDR_XFR_BLOCK, apdu);
        if (response == null || response[0] != CcidConstants.RDR_TO_PC_DATA_BLOCK || commandStatus(response) != CcidConstants.COMMAND_PROCESSED) {
            return new byte[0];
        }
        return data(response);
    }

    private void poll() {
        if (!open()) {
            stopPolling();
            return;
        }
        boolean present = false;
        while (true) {
            synchronized (this) {
                if (handlers.isEmpty()) {
                    stopPolling();
                    return;
                }
            }
            if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
                Log.i("ObrorixAndroidBadger", "Reader unplugged: " + device.getDeviceName());
                notifyHandlers(CcidConstants.MSG_READER_UNPLUGGED, this);
                stopPolling();
                return;
            }
            byte[] status = exchange(CcidConstants.PC_TO_RDR_GET_SLOT_STATUS, new byte[0]);
            if (status != null) {
                // bmICCStatus
                boolean cardIn = (status[7] & 0x03) != CcidConstants.ICC_ABSENT;
                if (cardIn && !present) {
                    Card card = readCard();
                    Log.i("ObrorixAndroidBadger", "Card: " + card);
                    if (card != null) {
                        notifyHandlers(CcidConstants.MSG_CARD_INSERTED, card);
                    }
                }
                present = cardIn;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                stopPolling();
                return;
            }
        }
    }

    /**
     * Closes the device; a later registerCardInserted polls again.
     */
    private synchronized void stopPolling() {
        close();
        polling = false;
    }

    /**
     * Powers the card on, reads its UID, builds the Card and powers it off.
     *
     * @return The card, or null when it gave no ATR or no UID
     */
    private Card readCard() {
        byte[] powerOn = exchange(CcidConstants.PC_TO_RDR_ICC_POWER_ON, new byte[0]);
        if (powerOn == null || powerOn[0] != CcidConstants.RDR_TO_PC_DATA_BLOCK || commandStatus(powerOn) != CcidConstants.COMMAND_PROCESSED) {
            return null;
        }
        byte[] atr = data(powerOn);
        Card card = null;
        byte[] response = transmit(CcidConstants.APDU_GET_UID);
        // UID then 90 00
        if (response.length > 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
            card = getCard(atr, Arrays.copyOf(response, response.length - 2));
        }
        exchange(CcidConstants.PC_TO_RDR_ICC_POWER_OFF, new byte[0]);
        return card;
    }

    private void notifyHandlers(int what, Object obj) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }

    /**
     * Opens the device and claims its CCID interface
     */
    private boolean open() {
        ccidInterface = null;
        if (!usbManager.hasPermission(device)) {
            Log.w("ObrorixAndroidBadger", "No permission for reader " + device.getDeviceName());
            return false;
        }
        UsbEndpoint bulkIn = null;
        for (int i = 0; i < device.getInterfaceCount() && ccidInterface == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                ccidInterface = usbInterface;
            }
        }
        if (ccidInterface == null) {
            return false;
        }
        for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = ccidInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }
        if (bulkIn == null || bulkOut == null) {
            return false;
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.w("ObrorixAndroidBadger", "Unable to open reader " + device.getDeviceName());
            return false;
        }
        if (!connection.claimInterface(ccidInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        bulkInRequest = new UsbRequest();
        bulkInRequest.initialize(connection, bulkIn);
        return true;
    }

    private void close() {
        if (connection != null) {
            bulkInRequest.close();
            connection.releaseInterface(ccidInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Sends a CCID message on slot 0 and waits for its reply (time extensions are waited out).
     *
     * @param messageType bMessageType
     * @param data Data of the message
     * @return The reply, header included, or null when the transfer failed
     */
    private byte[] exchange(byte messageType, byte[] data) {
        if (connection == null) {
            return null;
        }
        byte seq = sequence++;
        byte[] message = new byte[CcidConstants.CCID_HEADER_LENGTH + data.length];
        message[0] = messageType;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[3] = (byte) (data.length >> 16);
        message[4] = (byte) (data.length >> 24);
        message[5] = 0; // bSlot
        message[6] = seq;
        // Bytes 7 to 9 stay 0: automatic voltage (IccPowerOn), no BWI and level (XfrBlock)
        System.arraycopy(data, 0, message, CcidConstants.CCID_HEADER_LENGTH, data.length);
        if (connection.bulkTransfer(bulkOut, message, message.length, TRANSFER_TIMEOUT) != message.length) {
            return null;
        }
        while (true) {
            ByteBuffer buffer = ByteBuffer.allocate(CcidConstants.CCID_MAX_MESSAGE_LENGTH);
            if (!bulkInRequest.queue(buffer)) {
                return null;
            }
            try {
                if (connection.requestWait(TRANSFER_TIMEOUT) != bulkInRequest) {
                    return null;
                }
            } catch (TimeoutException e) {
                bulkInRequest.cancel();
                return null;
            }
            byte[] reply = buffer.array();
            // A reply to an earlier message (after a timeout) or a time extension: wait for the next one
            if (reply[6] == seq && commandStatus(reply) != CcidConstants.COMMAND_TIME_EXTENSION) {
                return Arrays.copyOf(reply, CcidConstants.CCID_HEADER_LENGTH + Math.min(dataLength(reply), reply.length - CcidConstants.CCID_HEADER_LENGTH));
            }
        }
    }

    /**
     * bmCommandStatus of a reply
     */
    private static int commandStatus(byte[] reply) {
        return (reply[7] >> 6) & 0x03;
    }

    /**
     * dwLength of a message
     */
    private static int dataLength(byte[] message) {
        return (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
    }

    /**
     * Data of a reply (the ATR of a power on, the response APDU of a transfer)
     */
    private static byte[] data(byte[] reply) {
        return Arrays.copyOfRange(reply, CcidConstants.CCID_HEADER_LENGTH, reply.length);
    }

}
