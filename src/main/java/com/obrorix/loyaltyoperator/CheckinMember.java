/*
 * Resolves a scanned member identifier into the next screen. onCreate reads uid, cardnumber, uuid,
 * chipType, systemType and extravalues from the intent, shows a cancelable progress dialog and
 * runs MakeCheckinMember with the first five. The task reports back through processCheckinMember,
 * which dismisses the dialog and maps the result code to ShowMember, Animations, ImportMember,
 * WelcomeNewMember or Connection. The code paths that open no screen show a toast and call finish.
 */
package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obrorix.loyaltyoperator.listener.MakeCheckinMemberListener;
import com.obrorix.loyaltyoperator.thread.MakeCheckinMember;
import com.obrorix.loyaltyoperator.util.FamocoAdapt;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.HashMap;

public class CheckinMember extends AppCompatActivity implements MakeCheckinMemberListener {

	/**
	 * The only dialog kind showMyDialog handles; any other value shows nothing.
	 */
	private static final int MOBILE_LOADING = 34;

	private ProgressDialog progress;
	private String uid;
	private String cardnumber;
	private String uuid;
	/**
	 * Used only to forward the extras to WelcomeNewMember.
	 */
	private HashMap<String, String> extravalues;

	private void launchIntent(Intent intent) {
		// The transition is set before starting the next screen, and finish removes this one, so
		// back does not return to the loading screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FamocoAdapt.adaptFX100_9(this);
		setContentView(R.layout.checkin_member);

		uid = getIntent().getStringExtra("uid");
		cardnumber = getIntent().getStringExtra("cardnumber");
		uuid = getIntent().getStringExtra("uuid");

		String chipType = getIntent().getStringExtra("chipType");
		String systemType = getIntent().getStringExtra("systemType");

		extravalues = (HashMap<String, String>) getIntent().getSerializableExtra("extravalues");

		showMyDialog(MOBILE_LOADING);
		// Arguments go in the order uid, chipType, systemType, cardnumber, uuid; each is null when
		// its extra is absent.
		new MakeCheckinMember(this, this).execute(uid, chipType, systemType, cardnumber, uuid);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-showing dialog so its window does not outlive the activity.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void showMyDialog(int dialogType) {

		if (dialogType == MOBILE_LOADING) {
			progress = ProgressDialog.show(this, "", this.getString(R.string.mobile_loading), true, true);
			return;
		}
	}

	@Override
	public void processCheckinMember(int res, Object obj, Object objReturn) {

		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		String msg;
		Intent intent = null;
		ObrorixApiReturn aar = null;
		switch (res) {
		case ObrorixConstants.WHAT_MSG_OK:
			// Marks member data as changed so BadgerActivity.onResume refreshes its members
			// fragment.
			ShowMember.IS_DIRTY = true;

			FidelityMember fm = (FidelityMember) obj;
			// A member whose actif value is "0" gets the blocked toast and no next screen.
			if (fm != null && "0".equals(fm.getActif())) {
				Toast.makeText(this, getString(R.string.badgage_alertBlocked), Toast.LENGTH_LONG).show();
				finish();
				return;
			} else {
				aar = (ObrorixApiReturn) objReturn;
				// An ANIM value in the outor selects Animations with the whole outor as text;
				// otherwise ShowMember opens.
				if (aar != null && aar.getOutorValue(ObrorixApiReturn.Outor.ANIM) != null) {
					intent = new Intent(this, Animations.class);
					intent.putExtra("member", (FidelityMember) obj);
					intent.putExtra("outor", aar.getOutor().toString());
				} else {
					intent = new Intent(this, ShowMember.class);

					intent.putExtra("member", (FidelityMember) obj);

					// Get and set message from Outor
					if (aar != null && !ObrorixUtil.isEmpty(aar.getMessage())) {
						// The API message takes precedence over the OUT outor; in either, each
						// occurrence of "br /" becomes a newline.
						intent.putExtra("message", aar.getMessage().replace("br /", "\n"));
					} else if (aar != null && aar.getOutorString(ObrorixApiReturn.Outor.OUT) != null) {
						intent.putExtra("message", aar.getOutorString(ObrorixApiReturn.Outor.OUT).replace("br /", "\n"));
					}
				}
			}

			break;
		case ObrorixConstants.WHAT_MSG_IMPORT_CLIENT:
			FidelityMember member = (FidelityMember) obj;
			intent = new Intent(this, ImportMember.class);
			intent.putExtra("member", member);
			intent.putExtra("alpha", member);
			// Only an AlphaMember keeps the "alpha" extra; other members instead carry the scanned
			// identifiers.
			if (!(member instanceof AlphaMember)) {
				intent.removeExtra("alpha");
				intent.putExtra("uid", uid);
				intent.putExtra("cardnumber", cardnumber);
				intent.putExtra("uuid", uuid);

			}
			break;
		case ObrorixConstants.WHAT_MSG_ERROR_CARD_UNKNOW:
			Toast.makeText(this, getString(R.string.error_card_unknown), Toast.LENGTH_SHORT).show();
			finish();
			break;

		case ObrorixConstants.WHAT_MSG_ERROR_CARD_NOT_ASSOCIATED:
			finish();
			LoUtil.showErrorToast(this, getString(R.string.error_card_notassociated));
			break;

		case ObrorixConstants.WHAT_MSG_ERROR_USER_CARD:
			finish();
			LoUtil.showErrorToast(this, getString(R.string.error_card_alreadyassociated));
			break;

		case ObrorixConstants.WHAT_MSG_ERROR_WRONG_BASIC_AUTH:
			// Connection is opened with FLAG_ACTIVITY_CLEAR_TOP; launchIntent below starts it
			// after this finish.
			intent = new Intent(this, Connection.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			break;

		// Its position in the switch does not matter; it matches only codes no case lists, and obj
		// must then be a String or null.
		default:
			msg = (String) obj;

			if (msg == null) {
				msg = getString(R.string.LA_error);
			}

			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			finish();
			break;

		case ObrorixConstants.WHAT_ERROR:

			finish();
			LoUtil.showErrorToast(this, getString(R.string.LA_error));
			break;

		case ObrorixConstants.WHAT_MSG_ERROR:

			// A member returned with the error still opens ShowMember, with a toast naming the
			// member.
			fm = (FidelityMember) obj;
			if (fm == null) {
				Toast.makeText(this, getString(R.string.LA_error), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				intent = new Intent(this, ShowMember.class);
				intent.putExtra("member", (FidelityMember) obj);
				Toast.makeText(this, "Error while adding Checkin event on " + fm.toString(), Toast.LENGTH_SHORT).show();
			}

			break;
		case ObrorixConstants.WHAT_MSG_NEW_CLIENT:
			intent = new Intent(this, WelcomeNewMember.class);
			intent.putExtra("uid", uid);
			// This screen receives the card number under the key "cardNumber", unlike the
			// "cardnumber" key used elsewhere.
			intent.putExtra("cardNumber", cardnumber);
			intent.putExtra("uuid", uuid);
			intent.putExtra("extravalues", extravalues);
			break;
		}

		// Branches that already called finish leave intent null and start nothing.
		if (intent != null) {
			launchIntent(intent);
		}
	}

}
