/*
 * Tracks the USB card readers for one screen and the card-inserted handlers attached to them. The
 * constructor gets the system USB service and listens for device-detach broadcasts. connectReaders
 * asks ReadersController for the current reader list, reports it with a toast and keeps it in the
 * devices field. setHandler and removeHandler then act on every reader in that stored list. The
 * detach receiver also rewrites that list. finish unregisters the receiver when the owner is done.
 */
package com.obrorix.loyaltyoperator.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.obrorix.android.usb.CcidDevice;
import com.obrorix.badger.ReadersController;
import com.obrorix.badger.readers.Reader;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;

import java.util.List;

public class USBController {
	private Context context;

	private UsbManager mUsbManager;
	private List<CcidDevice> devices = null;

	public USBController(Context context) {
		this.context = context;
		// initialise usb connection
		mUsbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);

		try {
			// Listen to usb device detach
			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// Field initializers run before the constructor body, so mUsbReceiver already exists
			// here; if registration fails it is only logged, and later detaches will not refresh
			// the list.
			context.registerReceiver(mUsbReceiver, filter);
		} catch (Exception e) {
			Log.w(ObrorixConstants.LOG_TAG, "Error in USBController", e);
		}
	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(ObrorixConstants.LOG_TAG, "USBController " + action);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					// Any detach carrying a device extra reloads the whole list from
					// ReadersController, whichever device left, so the stored list matches what is
					// still plugged in.
					devices = ReadersController.getInstance().getDevicesList(mUsbManager);
				}
			}
		}
	};

	// ================ [public methods ] ================

	/**
	 * Detect connected readers and show their count
	 */
	public void connectReaders() {
		List<CcidDevice> devices = ReadersController.getInstance().getDevicesList(mUsbManager);
		// With two readers the toast shows the usb_nbreaders text followed by 2; with none, a
		// toast appears only when the device has no NFC adapter, otherwise nothing is shown.
		if (devices.size() > 0) {
			Toast.makeText(context, context.getString(R.string.usb_nbreaders) + devices.size(), Toast.LENGTH_SHORT).show();
		} else if (NfcAdapter.getDefaultAdapter(context) == null) {
			Toast.makeText(context, context.getString(R.string.usb_noreader), Toast.LENGTH_SHORT).show();
		}
		// The list is kept even when empty, so later setHandler calls simply loop over nothing.
		this.devices = devices;
	}

	public List<CcidDevice> getDevices() {
		return devices;
	}

	/**
	 * Set handler when card is inserted
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler, String codeGroup) {
		// Does nothing until devices has been filled by connectReaders or a detach, so
		// connectReaders must run first; every device gets the handler, but only Reader instances
		// receive the code group.
		if (devices != null && handler != null) {
			for (CcidDevice device : devices) {
				device.registerCardInserted(handler);
				if (device instanceof Reader) {
					((Reader) device).setCodeGroup(codeGroup);
				}
			}
		}
	}

	public void clearHandlers() {

	}

	public void removeHandler(Handler handler) {
		// Acts on the current list, so the handler is removed only from readers that are still in
		// it.
		if (devices != null && handler != null) {
			for (CcidDevice device : devices) {
				device.unregisterCardInserted(handler);
			}
		}
	}

	public void finish() {
		try {
			// Nulling the receiver makes a repeated finish skip unregistering; if registration had
			// failed, the exception from unregisterReceiver is caught and logged.
			if (mUsbReceiver != null) {
				context.unregisterReceiver(mUsbReceiver);
				mUsbReceiver = null;
			}
		} catch (Exception e) {
			Log.w(ObrorixConstants.LOG_TAG, "Error in finish", e);
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
