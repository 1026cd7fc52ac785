/*
 * NFC reader-mode callback that reads each discovered tag with the connected user's group code and
 * passes the resulting Target to the callback's onBLECard. Context and callback are held weakly,
 * so the reader keeps neither one alive.
 */
package com.obrorix.loyaltyoperator;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.obrorix.badger.NfcTagController;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.User;

import java.lang.ref.WeakReference;

public class TestReader implements NfcAdapter.ReaderCallback {

	public interface CallBack {
		void onBLECard(Target card);
	}
	
	private WeakReference<Context> context;
	private WeakReference<CallBack> callBack;
	
	public TestReader(Context context, CallBack callback) {
		this.context = new WeakReference<Context>(context);
		this.callBack = new WeakReference<CallBack>(callback);
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		User u = LoUtil.getConnectedUser(context.get());
		// Null user or group gives a null group code.
		Target target = NfcTagController.readTag(tag, u != null && u.getGroup() != null ? u.getGroup().getCodeGroup() : null);
		callBack.get().onBLECard(target);
	}
}
