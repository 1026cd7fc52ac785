/*
 * Turns USB card-reader messages into screens. An inserted card with a usable UID opens
 * CheckinMember with the UID, chip type and system type, plus the card's values when it is a
 * ContentCard. Every other message code shows the reader-unplugged toast.
 */
package com.obrorix.loyaltyoperator.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obrorix.badger.targets.ContentCard;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.CheckinMember;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.android.usb.CcidConstants;

public class UsbHandler extends Handler {

	private Activity mActivity = null;
	
	public UsbHandler(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {

		String uid = null;
			
		// only handled while the "fire_chekin" preference is empty
		if (!"".equals(ObrorixUtil.getPreferences(mActivity, "fire_chekin"))) return;

		if (msg.what==CcidConstants.MSG_CARD_INSERTED) {
			
			// The cast is unchecked, so a card-inserted message must carry a Target; anything else
			// throws out of handleMessage.
			Target card = (Target) msg.obj;
			uid = card.getSuid();
				
			// A null UID, one shorter than 14 chars, or one ending in eight zeros is logged and
			// dropped. A 14-char UID such as 04A1B2C3D4E5F6 passes and becomes the 16-char
			// 04A1B2C3D4E5F600 below.
			if (uid == null || uid.length()<14 || uid.endsWith("00000000")) {
				Log.w("LOTablet", "UID ignored: "+uid);
			} else {					
				Log.d("LOTablet", uid);

				// 14-char uid: pad with 00
				if (uid.length()==14) uid = uid + "00";
				
				Intent it = new Intent(mActivity, CheckinMember.class);
				it.putExtra("uid", uid);
				it.putExtra("chipType", card.getChipType());
				it.putExtra("systemType", card.getSystemType());
				// Only a ContentCard adds the extravalues extra; a plain Target sends the three
				// base extras alone.
				if (msg.obj instanceof ContentCard) {
					it.putExtra("extravalues", ((ContentCard)msg.obj).getValues());
				}
				
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(it);
				mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			
		} else if (msg.what==CcidConstants.MSG_READER_UNPLUGGED) {
			Toast.makeText(mActivity, mActivity.getString(R.string.usb_readerunplugged), Toast.LENGTH_SHORT).show();
		} else {
			// Any code other than card-inserted, not only unplugged, ends here with the same
			// unplugged toast.
			Toast.makeText(mActivity, mActivity.getString(R.string.usb_readerunplugged), Toast.LENGTH_SHORT).show();
		}
	}
	
}
