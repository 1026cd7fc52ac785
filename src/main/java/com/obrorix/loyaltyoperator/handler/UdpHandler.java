package com.obrorix.loyaltyoperator.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.CheckinMember;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.targets.Mobile;

/**
 * Opens CheckinMember for a card or mobile UID sent with what 0; other codes are ignored.
 */
public class UdpHandler extends Handler {

	private Activity mActivity = null;
	
	public UdpHandler(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {

		if (msg.what==0) {
			
			String uid = "";
			if (msg.obj instanceof Target) {
				Target card = (Target) msg.obj;
				uid = card.getSuid();
			} else {
				// Anything that is not a Target is cast to Mobile.
				Mobile mob = (Mobile) msg.obj;
				uid = mob.getUid();
			}
				
			// Missing UIDs, UIDs shorter than 14 chars, or ending in eight zeros, are logged and dropped.
			if (uid == null || uid.length()<14 || uid.endsWith("00000000")) {
				Log.w("LOTablet", "UID ignored: "+uid);
			} else {
					
				Log.d("LOTablet", uid);
				Intent it = new Intent(mActivity, CheckinMember.class);
				it.putExtra("uid", uid);
		
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(it);
				mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			
			
		}
	}
	
}
