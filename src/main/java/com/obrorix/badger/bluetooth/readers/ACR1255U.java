/*
 * Drives one ACS ACR1255U reader over Bluetooth LE through the ACS library. start opens a GATT
 * connection; once connected, the manager detects the reader, and listeners then chain
 * notification enabling, authentication and auto polling. Card status changes move the state
 * between CONNECTED and SLEEPING, and when a card is present they launch a CardTask that reads it.
 * ATR and APDU replies from the reader are rebroadcast as CARD intents for that task's receiver,
 * while state changes and read cards go to the handler passed to start.
 */
package com.obrorix.badger.bluetooth.readers;

import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_ACTION_CARD;
import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_CONTENT_APDU;
import static com.obrorix.badger.bluetooth.BLEConstants.INTENT_CONTENT_ATR;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;
import com.obrorix.badger.bluetooth.BLEReader;
import com.obrorix.badger.bluetooth.acs.CardTask;
import com.obrorix.badger.util.Util;

import java.io.UnsupportedEncodingException;

/**
 * ACS ACR1255U implementation
 * 
 */
public class ACR1255U extends BLEReader {
    
    /**
     * BLEController accepts a scanned device as this reader when its name starts with this prefix.
     */
    public static final String BLE_DEVICE_ACR1255U = "ACR1255U";
    
    /**
     * Converted to UTF-8 bytes in authenticate and used as the reader's authentication key.
     */
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";
    
    /**
     * Both escape commands go through transmitEscapeCommand: this one is sent after authentication
     * succeeds, and the STOP one is sent from stop before the GATT is closed.
     */
    private static final byte[] AUTO_POLLING_START = new byte[] {(byte)0xE0, 0x00, 0x00, 0x40, 0x01};
    private static final byte[] AUTO_POLLING_STOP = new byte[] {(byte)0xE0, 0x00, 0x00, 0x40, 0x00};
    
    /**
     * Non-null from start until stop, which makes it the flag stop checks and the object the
     * disconnect branch reconnects with.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Non-null while started, and used by start to refuse a second start; stop clears it so start
     * can run again.
     */
    private BluetoothReaderGattCallback acsGattCallback;
    /**
     * Stays null until the manager detects a supported reader, so refresh, startPolling and
     * stopPolling check it first.
     */
    private Acr1255uj1Reader acsBleReader;
    private BluetoothReaderManager acsBleManager;
    
    // Handler to send cards information
    private Handler readerHandler = null;

    // Context for Intents
    private Context context;

    /**
     * The BLEReader constructor throws on a null device.
     */
    public ACR1255U(BluetoothDevice device) {
        super(device);
        acsBleManager = new BluetoothReaderManager();
    }

    @Override
    public void start(final Context context, Handler readerHandler) {
        // A second start before stop does nothing, so listeners and the GATT connection are never
        // set up twice.
        if (acsGattCallback != null) return;
        Log.d("ObrorixAndroidBadger", "Starting BLEReader");
        
        // Both values must be set before connectGatt, because the callbacks below use them as soon
        // as the connection comes up.
        this.readerHandler = readerHandler;
        this.context = context;
        
        acsGattCallback = new BluetoothReaderGattCallback();

        acsGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.d("ObrorixAndroidBadger", "Connected to GATT server");
                    // Reader detection runs on every connect, so after a reconnect the reader is
                    // detected again and its listeners are set again.
                    acsBleManager.detectReader(gatt, acsGattCallback);
                    changeReaderState(READER_STATE.CONNECTED);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.d("ObrorixAndroidBadger", "Disconnected from GATT server");
                    // The handler gets a message only when the state really changes, because
                    // changeReaderState skips repeats.
                    changeReaderState(READER_STATE.DISCONNECTED);
                    // After stop, bluetoothGatt is null, so a disconnect that follows close does
                    // not reconnect.
                    if (bluetoothGatt != null) bluetoothGatt.connect(); // Reconnect
                } else {
                    Log.d("ObrorixAndroidBadger", "Unknown connection state: " + newState);
                }
            }
        });

        acsBleManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
            @Override
            public void onReaderDetection(final BluetoothReader reader) {
                // Only the J1 reader type is supported; any other detected type ends the session
                // through stop.
                if (reader instanceof Acr1255uj1Reader) {
                    Log.d("ObrorixAndroidBadger", "ACS BLE Manager reader Acr1255uj1Reader OK");
                    acsBleReader = (Acr1255uj1Reader) reader;
                    // The listeners are attached before notifications are enabled, so the
                    // completion callback that starts authentication is already in place.
                    setListeners();
                    reader.enableNotification(true);
                } else {
                    Log.e("ObrorixAndroidBadger", "ACS BLE Manager Acr1255uj1Reader not recognized");
                    ACR1255U.this.stop(); // When an unrecognized reader is detected, stop reader
                }
            }
        });

        // autoConnect is false, so the connection is attempted directly; the returned GATT is what
        // stop later closes.
        bluetoothGatt = device.connectGatt(context, false, acsGattCallback);
    }
    
    @Override
    public void refresh() {
        // Before the reader is detected there is nothing to ask, and the call does nothing.
        if (acsBleReader  != null) {
            Log.i("ObrorixAndroidBadger", "Refresh Acr1255uj1Reader.");
            acsBleReader.getCardStatus();
        }
    }

    @Override
    public void stop() {
        Log.i("ObrorixAndroidBadger", "Stop Acr1255uj1Reader.");
        // Guarding on bluetoothGatt makes repeated stop calls harmless. Polling is stopped while
        // the link is still open, and the state is set through setState, so no STOPPED message is
        // sent to the handler.
        if (bluetoothGatt != null) {
            stopPolling();
            acsGattCallback = null;
            bluetoothGatt.close();
            bluetoothGatt = null;
            setState(READER_STATE.STOPPED);
        }
    }

    /**
     * Sets the listeners of the reader ACSBLE:
     * 
     *  - setOnEnableNotificationCompleteListener starts auth on finish
     *  - setOnAuthenticationCompleteListener starts polling on finish
     *  - setOnCardStatusChangeListener reads card when card appears (see status == 2)
     *  - setOnAtrAvailableListener receives ATR from card, sends any result
     *    through a broadcast
     *  - setOnResponseApduAvailableListener receives the APDU commands send from the card channel.
     *    sends any result through a broadcast
     */
    private void setListeners() {
        // On enabled notifications we proceed with authentication for the reader
        acsBleReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(final BluetoothReader reader, final int result) {
                // A failure ends the session; on success the battery level is only logged and
                // authentication starts, which leads to polling once it completes.
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("ObrorixAndroidBadger", "The device is unable to set notifications, we stop...");
                    ACR1255U.this.stop();
                } else {
                    Log.d("ObrorixAndroidBadger", "BLE notifications activated");
                    Log.v("ObrorixAndroidBadger", "Get battery level: " + ((Acr1255uj1Reader) reader).getBatteryLevel());
                    if (!authenticate()) {
                        ACR1255U.this.stop();
                    }
                }
            }
        });
        
        // Only logs by default; getBatteryLevel replaces this listener with one that reports to a
        // handler.
        acsBleReader.setOnBatteryLevelAvailableListener(new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {
            @Override
            public void onBatteryLevelAvailable(final BluetoothReader reader, final int batteryLevel, final int status) {
                Log.i("ObrorixAndroidBadger", "Battery level: " + batteryLevel);
            }
        });

        // On authenticated we start polling
        acsBleReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
            @Override
            public void onAuthenticationComplete(final BluetoothReader reader, final int result) {
                if (result == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("ObrorixAndroidBadger", "Authentication Success!");
                    boolean started = startPolling();
                    Log.v("ObrorixAndroidBadger", "Start auto polling: " + started);
                } else {
                    Log.e("ObrorixAndroidBadger", "Unable to authenticate to the reader, we stop...");
                    ACR1255U.this.stop();
                }
            }
        });

        // Card status changed: track power saving mode and read a present card
        acsBleReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
            @Override
            public void onCardStatusChange(final BluetoothReader reader, final int status) {
                Log.i("ObrorixAndroidBadger", "Card status: " + getCardStatusString(status));
                // Status 255 is the power saving mode (see getCardStatusString). Any other status
                // while SLEEPING counts as wake-up, so the handler sees CONNECTED again.
                if (status == 255) {
                    changeReaderState(READER_STATE.SLEEPING);
                } else if (ACR1255U.this.getState() == READER_STATE.SLEEPING) {
                    changeReaderState(READER_STATE.CONNECTED);
                }
                // Status 2 means a card is present. Each such event starts a new CardTask, which
                // registers its own receiver and sends the read card, or null, to the same
                // readerHandler.
                if (status == 2) {
                    // Wait and send the card associated
                    CardTask cardTask = new CardTask(ACR1255U.this.context, reader, ACR1255U.this.readerHandler);
                    cardTask.execute();
                }
            }
        });

        // ATR received, broadcast it to the running CardTask
        acsBleReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
            @Override
            public void onAtrAvailable(final BluetoothReader reader, final byte[] atr, final int status) {
                Log.i("ObrorixAndroidBadger", "ATR: " + Util.byteArrayToString(atr));
                // Limiting the broadcast to this app's package keeps it inside the app; the
                // CardTask receiver hands the bytes to its channel, which wakes the thread waiting
                // for the ATR.
                Intent intent = new Intent(INTENT_ACTION_CARD);
                intent.setPackage(context.getPackageName());
                intent.putExtra(INTENT_CONTENT_ATR, atr);
                context.sendBroadcast(intent);
            }
        });

        // APDU response received, broadcast it to the running CardTask
        acsBleReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(final BluetoothReader reader, final byte[] apdu, final int errorCode) {
                Log.i("ObrorixAndroidBadger", "APDU Response: " + Util.byteArrayToString(apdu));
                // The same action carries APDU replies; the receiver checks the APDU extra before
                // the ATR extra.
                Intent intent = new Intent(INTENT_ACTION_CARD);
                intent.setPackage(context.getPackageName());
                intent.putExtra(INTENT_CONTENT_APDU, apdu);
                context.sendBroadcast(intent);
            }
        });

        acsBleReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {
            @Override
            public void onCardPowerOffComplete(final BluetoothReader reader, final int result) {
                Log.d("ObrorixAndroidBadger", "Card powered off: " + result);
            }
        });
    }
    
    /**
     * Sets the reader state and sends the corresponding
     * Handler message to the readerHandler.
     * 
     * @param state New reader state
     */
    private void changeReaderState(READER_STATE state) {
        // Skips duplicates, so repeated status events send one message. readerHandler is set in
        // start before any callback can call this.
        if (getState() != state) {
            setState(state);
            final Message message = Message.obtain();
            message.what = state.getHandlerMsgWhat(); 
            message.obj = this;
            readerHandler.sendMessage(message);
        }
    }

    /**
     * Authenticates the reader with it's default key
     * 
     * @return Authenticating
     */
    private boolean authenticate(){
        boolean resp = false;
        try {
            // Returning true only means the request was sent; the outcome arrives in the
            // authentication complete listener. UTF-8 is always supported in Java, so the catch is
            // not expected to run.
            resp = acsBleReader.authenticate(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"));
            Log.v("ObrorixAndroidBadger", "Ask authentification: " + resp);
        } catch (UnsupportedEncodingException e) {}
        return resp;
    }

    /**
     * Starts the polling in the ACR1255, until a card is detected
     * 
     * @return Polling started
     */
    private boolean startPolling() {
        Log.d("ObrorixAndroidBadger", "Start polling");
        // stop can run before the reader is detected, so both polling methods return false instead
        // of failing.
        if (acsBleReader == null) {
            return false;
        }
        return acsBleReader.transmitEscapeCommand(AUTO_POLLING_START);
    }

    /**
     * Stops the polling of the card
     * 
     * @return Polling stopping
     */
    private boolean stopPolling() {
        Log.d("ObrorixAndroidBadger", "Stop polling");
        if (acsBleReader == null) {
            return false;
        }
        return acsBleReader.transmitEscapeCommand(AUTO_POLLING_STOP);
    }
    
    /**
     * Gets the battery level sending the result to the handler
     * 
     * @param handler Handler to send battery level
     */
    @Override
    public void getBatteryLevel(final Handler handler) {
        // The reader must already be detected, because acsBleReader is used without a check. The
        // new listener stays in place, so later battery results also go to this handler. The
        // message leaves what at 0 and carries the level as an Integer in obj.
        acsBleReader.setOnBatteryLevelAvailableListener(new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {
            @Override
            public void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int result) {
                final Message message = Message.obtain();
                message.obj = batteryLevel; 
                handler.sendMessage(message);
            }
            
        });
        acsBleReader.getBatteryLevel();
    }

    /**
     * Return the string verbose of an status
     * 
     * @param cardStatus Card status reported by the reader
     * @return Readable status
     */
    private String getCardStatusString(int cardStatus) {
        // Codes not listed here, such as 0, come out as Unknown; the text is used only for
        // logging.
        String status = "Unknown";
        if (cardStatus == 1) {
            status = "Absent";
        } else if (cardStatus == 2) {
            status = "Present";
        } else if (cardStatus == 3) {
            status = "Powered";
        } else if (cardStatus == 255) {
            status = "Reader power saving mode";
        }
        return status;
    }
    
}
