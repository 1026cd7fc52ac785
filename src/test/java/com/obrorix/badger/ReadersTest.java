/*
 * These tests drive three reader paths: the phone's NFC stack, a USB CCID reader and an ACR1255U
 * Bluetooth reader. Each path faces a simulated card whose only useful answer is UID to GET UID,
 * and each test checks the reported uid against SUID. The USB and Bluetooth results arrive
 * asynchronously as handler messages, which are gathered in received and polled by awaitCard
 * through waitUntil. Hardware is replaced on both asynchronous paths. For USB, a thread answers
 * CCID messages over the shadowed connection, and for Bluetooth, SimulatedBleReader hands each
 * frame to a lambda.
 */
package com.obrorix.badger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.obrorix.android.usb.CcidConstants;
import com.obrorix.android.usb.CcidDevice;
import com.obrorix.badger.bluetooth.readers.ACR1255U;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.AppTest;
import com.obrorix.loyaltyoperator.SimulatedBleReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A card presented to each kind of reader comes out as a Target with its uid. */
public class ReadersTest extends AppTest {

	private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
	private static final String SUID = "04A1B2C3D4E5F6";
	/** PC/SC ATR of a MIFARE Ultralight */
	private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0, 0, 3, 6, 3, 0, 3, 0, 0, 0, 0, 0x68};

	/** The card: answers GET UID; holds no content. */
	private static byte[] cardAnswer(byte[] apdu) {
		// Arrays.copyOf pads two zero bytes after UID, so the response ends in 0x90 0x00, the ISO
		// 7816 success status word.
		if (apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA) {
			byte[] response = Arrays.copyOf(UID, UID.length + 2);
			response[UID.length] = (byte) 0x90;
			return response;
		}
		// Any other command gets a non-success status word, so the card holds nothing else.
		return new byte[] {0x6A, (byte) 0x82};
	}

	/**
	 * Copy-on-write, so the streams in awaitCard and the later test can iterate while the handler
	 * keeps adding messages.
	 */
	private final List<Message> received = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			// The Looper recycles a message once handleMessage returns, so a copy is kept instead
			// of the original.
			received.add(Message.obtain(message));
		}
	};

	private Target awaitCard() {
		Message[] card = new Message[1];
		// The map step stores the first Target message in card[0] as a side effect of the poll.
		waitUntil(() -> received.stream().filter(m -> m.obj instanceof Target).findFirst().map(m -> card[0] = m).isPresent());
		// what 0 is the code the readers use to report a card.
		assertEquals(0, card[0].what);
		return (Target) card[0].obj;
	}

	@Test
	public void aTagReadByThePhoneComesOutWithItsUid() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] {0x44, 0});
		// The NFC_A extras give the mock tag the sak and atqa that tag technology expects.
		Tag tag = Tag.createMockTag(UID, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 0L);

		assertEquals(SUID, NfcTagController.readTag(tag, "BAKERY").getSuid());
		// With no tag, no Target is built.
		assertNull(NfcTagController.readTag(null, null));
	}

	@Test
	public void aCardInAUsbReaderComesOutWithItsUid() throws Exception {
		UsbManager usb = (UsbManager) context().getSystemService(Context.USB_SERVICE);
		// A single CCID-class interface with one bulk IN endpoint (0x81) and one bulk OUT endpoint
		// (0x02).
		UsbInterface ccid = new UsbInterface(0, 0, "ccid", UsbConstants.USB_CLASS_CSCID, 0, 0);
		ccid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
		configuration.setInterfaces(new Parcelable[] {ccid});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x72f, 0x90cc, 0, 0, 0, "m", "p", "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
				.build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
						new Class[] {IUsbSerialReader.class}, (proxy, method, args) -> null));
		// The true flag grants permission, so the controller can open the device without a prompt.
		shadowOf(usb).addOrUpdateUsbDevice(device, true);

		// Exactly one CcidDevice is expected, built from the device registered above.
		List<CcidDevice> readers = ReadersController.getInstance().getDevicesList(usb);
		assertEquals(1, readers.size());
		CcidDevice reader = readers.get(0);
		reader.registerCardInserted(handler);

		// the reader: answers each CCID message with the card present
		Field opened = CcidDevice.class.getDeclaredField("connection");
		opened.setAccessible(true);
		waitUntil(() -> getQuietly(opened, reader) != null);
		ShadowUsbDeviceConnection connection = shadowOf((UsbDeviceConnection) getQuietly(opened, reader));
		Thread simulated = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(connection.getOutgoingDataStream());
				while (true) {
					byte[] header = new byte[CcidConstants.CCID_HEADER_LENGTH];
					in.readFully(header);
					// The data length is read little-endian from header bytes 1 and 2. For
					// example, header[1]=0x0A and header[2]=0 gives 10 bytes.
					byte[] data = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8];
					in.readFully(data);
					byte[] payload = header[0] == CcidConstants.PC_TO_RDR_ICC_POWER_ON ? ATR
							: header[0] == CcidConstants.PC_TO_RDR_XFR_BLOCK ? cardAnswer(data) : new byte[0];
					byte[] reply = new byte[CcidConstants.CCID_MAX_MESSAGE_LENGTH];
					reply[0] = payload.length > 0 ? CcidConstants.RDR_TO_PC_DATA_BLOCK : (byte) 0x81;
					reply[1] = (byte) payload.length;
					// Echoes the CCID sequence number (bSeq, offset 6) so the reader pairs this
					// reply with its request.
					reply[6] = header[6];
					System.arraycopy(payload, 0, reply, CcidConstants.CCID_HEADER_LENGTH, payload.length);
					connection.writeIncomingData(reply);
				}
			} catch (Exception closed) {
				// the reader was closed
			}
		});
		// As a daemon, the thread blocked in readFully cannot keep the JVM alive after the test
		// ends.
		simulated.setDaemon(true);
		simulated.start();

		try {
			assertEquals(SUID, awaitCard().getSuid());
		} finally {
			// Unregistering in finally stops later tests from receiving this reader's messages
			// even when the assertion fails.
			reader.unregisterCardInserted(handler);
		}
	}

	private static Object getQuietly(Field field, Object of) {
		try {
			return field.get(of);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aCardOnABluetoothReaderComesOutWithItsUid() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("ACR1255U-J1-123");
		// The device name has the form the ACR1255U driver is given, and start wires its output to
		// the shared handler.
		new ACR1255U(device).start(context(), handler);

		// the reader: answers each command frame
		SimulatedBleReader reader = new SimulatedBleReader(device, frame -> {
			// Bytes from offset 3 onward carry the command, which goes to cardAnswer.
			byte[] data = Arrays.copyOfRange(frame, 3, frame.length);
			byte[] out = frame[0] == 3 ? ATR : frame[0] == 5 ? cardAnswer(data) : new byte[0];
			byte[] answer = new byte[4 + out.length];
			// Each answer echoes the frame's first byte, puts the payload length at index 3, and
			// places the payload from offset 4.
			answer[0] = frame[0];
			answer[3] = (byte) out.length;
			System.arraycopy(out, 0, answer, 4, out.length);
			return answer;
		});

		// a card is laid on the reader: it reports the card present
		reader.send(new byte[] {6, 0, 0, 1, 2});
		assertEquals(SUID, awaitCard().getSuid());
	}

	@Test
	public void aCardWhoseUidComesTooLateOnABluetoothReaderComesOutAsNoCard() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("ACR1255U-J1-123");
		new ACR1255U(device).start(context(), handler);

		// the reader: answers the power on with the ATR; the card's answer to GET UID is late
		SimulatedBleReader reader = new SimulatedBleReader(device, frame -> {
			// Only frames starting with 3 get the ATR; every other frame gets an empty payload.
			byte[] out = frame[0] == 3 ? ATR : new byte[0];
			byte[] answer = new byte[4 + out.length];
			answer[0] = frame[0];
			answer[3] = (byte) out.length;
			System.arraycopy(out, 0, answer, 4, out.length);
			// Frames starting with 5, which carry cardAnswer's command in the previous test, get
			// no bytes at all, so the uid never arrives.
			return frame[0] == 5 ? new byte[0] : answer;
		});

		reader.send(new byte[] {6, 0, 0, 1, 2});
		// Waits for any card report rather than a Target, since none is expected here.
		waitUntil(() -> received.stream().anyMatch(m -> m.what == 0));
		// The first report must carry no Target: a card was seen but no uid was read.
		assertNull(received.stream().filter(m -> m.what == 0).findFirst().get().obj);
	}
}
