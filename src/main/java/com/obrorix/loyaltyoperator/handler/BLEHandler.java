/*
 * Passes Bluetooth reader messages to the BluetoothService's BLE listener on the handler's thread.
 * A card message forwards a Target to onBLECard, while a Card object only shows a toast. Reader
 * state codes swap the Bluetooth menu icon, and a disconnect also clears the service's reader. Any
 * exception is logged rather than thrown out of handleMessage.
 */
package com.obrorix.loyaltyoperator.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obrorix.android.usb.Card;
import com.obrorix.badger.targets.Target;
import com.obrorix.badger.bluetooth.BLEConstants;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.service.BluetoothService;

public class BLEHandler extends Handler {

	/**
	 * Treated as a card message just like what 0; both codes go through the same Target/Card test.
	 */
	private static final int MSG_NFC_CARD = 51287;
	
	private BluetoothService mService = null;
	
	public BLEHandler(BluetoothService mService) {
		this.mService = mService;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		try {
			
			/**
			 * Card in field
			 */
			if (msg.what==0 ||  msg.what==MSG_NFC_CARD) {
				Log.i("LOTablet", "Handler card: "+msg.obj);
				// An obj that is neither a Target nor a Card is logged above and otherwise
				// ignored.
				if (msg.obj instanceof Target){
					Target card = (Target) msg.obj;
					mService.getBLEListener().onBLECard(card);
				}else if (msg.obj instanceof Card) {
					Toast.makeText(mService.getActivity(), "Card!!", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what==BLEConstants.MSG_READER_SLEEPING) {
				mService.getBLEListener().changeBluetoothState(R.drawable.menu_bluetooth_sleeping);
	        
			} else if (msg.what==BLEConstants.MSG_READER_CONNECTED) {
				mService.getBLEListener().changeBluetoothState(R.drawable.menu_bluetooth);
	        
			} else if (msg.what==BLEConstants.MSG_READER_DISCONNECTED) {
				mService.getBLEListener().changeBluetoothState(R.drawable.menu_bluetooth_disabled);
				// Runs after the disabled icon is set, so the service holds no reader once the
				// listener shows the disconnected state.
				mService.setBleReader(null);
			}
		
		} catch (Exception e) {
			Log.e("LOTablet", "Unexpected exception in handler", e);
		}
		
	}
	
}
