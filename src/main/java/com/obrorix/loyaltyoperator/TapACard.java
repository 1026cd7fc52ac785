/*
 * Turns an NFC tag in the launching intent into a member check-in. The tag is read with the
 * connected user's group code through NfcTagController. With no connected user, the uid goes into
 * the "connect_uid" preference and the activity closes. With a user and a uid, it goes into
 * "fire_chekin_uid" when "fire_chekin" is "1"; otherwise CheckinMember starts with the upper-cased
 * uid and any card values. While resumed, foreground dispatch sends tags to this activity class.
 */
package com.obrorix.loyaltyoperator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obrorix.badger.NfcTagController;
import com.obrorix.badger.targets.ContentCard;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.ObrorixUtil;

public class TapACard extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tapacard);
		resolveIntent(getIntent());
		Log.d("TapACard", "onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		/**
         * It's important, that the activity is in the foreground (resumed). Otherwise
         * an IllegalStateException is thrown.
         */
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0);
        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Turns off the foreground dispatch that onResume turned on.
        NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }
	
	/**
     * Reads the NFC tag from the intent and starts the member check-in
     */
    void resolveIntent(Intent intent) {
        String action = intent.getAction();
        // Any of the three NFC discovery actions is handled the same way.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
    		Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

    		User u = LoUtil.getConnectedUser(this);
    		
    		// The group code is null when no user is connected or the user has no group.
    		Target target = NfcTagController.readTag(nfcTag, u != null && u.getGroup() != null ? u.getGroup().getCodeGroup() : null);
			String suid = target == null ? null : target.getSuid();
			// Only a ContentCard target carries extra values for check-in.
			ContentCard tc = target instanceof ContentCard ? (ContentCard) target : null;

    		if (u == null) {
    			ObrorixUtil.setPreferences(this, "connect_uid", suid);
    			finish();
    			return;
    		}
    		// A null or empty uid shows a short toast and closes.
    		if (suid != null && !"".equals(suid)) {
    			if ("1".equals(ObrorixUtil.getPreferences(this, "fire_chekin"))) {
    				ObrorixUtil.setPreferences(this, "fire_chekin_uid", suid);
    			} else {
    				Intent checkinActivity = new Intent(this, CheckinMember.class);
    				// The uid is upper-cased, so "04a1" becomes "04A1".
    				checkinActivity.putExtra("uid", suid.toUpperCase());
    				if(tc != null) {
    					checkinActivity.putExtra("extravalues", tc.getValues());
    				}
    				startActivity(checkinActivity);
    			}
			} else {
        	Toast.makeText(getApplicationContext(), "Erreur de lecture de la carte / du mobile. Merci de ré-essayer.", Toast.LENGTH_SHORT).show();
            finish();
        	}
			// Every path through the NFC branch ends by closing the activity.
			finish();
        } else {
            Log.d(getClass().getSimpleName(),"No action found");
        }
    }
}
