/*
 * Plays a BLE card reader over a Robolectric GATT link: it builds a service with one write
 * characteristic for commands and one notify characteristic for responses, and wraps the app's
 * GATT callback. Every command the app writes is forwarded to the app's own callback, then
 * answered by the caller's function through send(), which splits the answer into notifications.
 * The device must already have an open GATT connection when the constructor runs.
 */
package com.obrorix.loyaltyoperator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** The reader on the other side of the GATT link, as the reader SDK's stand-in speaks to it. */
public class SimulatedBleReader {

	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic response;
	private final BluetoothGattCallback app;

	/** Connects the device's GATT link; each command frame written is answered with answer(frame). */
	public SimulatedBleReader(BluetoothDevice device, UnaryOperator<byte[]> answer) {
		// The first GATT connection the app opened on this device; the constructor therefore
		// requires the app to have connected already.
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt link = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		response = new BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// This is the standard client characteristic configuration descriptor, which the app
		// writes to turn notifications on.
		response.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(1), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(response);
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(response);
		// The app's callback is kept so the wrapper can forward every event to it.
		app = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic command, int status) {
				// The frame is copied before the app's callback runs, so the answer is computed
				// from the bytes as written even if that callback changes the characteristic's
				// value.
				byte[] frame = command.getValue().clone();
				app.onCharacteristicWrite(g, command, status);
				send(answer.apply(frame));
			}
		});
		link.notifyConnection(device.getAddress());
		// Idling lets the connection and discovery callbacks run before the constructor returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reader sends a frame to the app, in 20-byte notifications. */
	public void send(byte[] frame) {
		// A 45-byte frame goes out as notifications of 20, 20 and 5 bytes; an empty frame sends
		// nothing.
		for (int i = 0; i < frame.length; i += 20) {
			app.onCharacteristicChanged(gatt, response, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
		}
	}

	private static UUID uuid(int n) {
		// Only n from 0 to 9 keeps the first group at eight hex digits; uuid(1) gives
		// "6e3f0a11-7c2b-4e59-9a61-2d8b5c4f1e00".
		return UUID.fromString("6e3f0a1" + n + "-7c2b-4e59-9a61-2d8b5c4f1e00");
	}
}
