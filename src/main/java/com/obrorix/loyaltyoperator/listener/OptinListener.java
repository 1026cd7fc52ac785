/*
 * Switches a member's SMS or email opt-in when the matching checkbox is tapped, then saves the
 * member with SaveMember. The channel is chosen by comparing the checkbox hint with the mot_sms
 * and mot_email strings. onClick keeps the checkbox and the previous opt-in value in fields.
 * processSaveMember uses them to restore both when the save returns no member.
 */
package com.obrorix.loyaltyoperator.listener;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.thread.SaveMember;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

public class OptinListener implements View.OnClickListener, SaveMemberListener {

	private static final String	TAG	= "OptinListener";

	private FidelityMember		fm;
	private User				u;
	private Context				context;
	/**
	 * Holds the opt-in value from before the last click. It is null until the first click.
	 */
	private Boolean				old	= null;
	private CheckBox			c;

	public OptinListener(Context context, User u, FidelityMember fm) {
		this.context = context;
		this.u = u;
		this.fm = fm;
	}

	public void onClick(View v) {
		String msg = "";
		Boolean missingContact = Boolean.FALSE;

		c = (CheckBox) v;

		// The hint text picks the channel. If the hint matches neither string, missingContact
		// stays false and the member is saved unchanged.
		if (context.getString(R.string.mot_sms).equals(c.getHint())) {
			old = fm.getSmsoptin();
			// Opt-in needs a mobile number. Without one, the box is unchecked, a toast is shown
			// and nothing is saved.
			if (ObrorixUtil.isEmpty(fm.getMobile())) {
				msg = context.getString(R.string.status_mobile);
				missingContact = Boolean.TRUE;
			} else {
				// Flips the flag, so true becomes false and false becomes true. The getter's value
				// is unboxed.
				fm.setSmsoptin(fm.getSmsoptin() ? Boolean.FALSE : Boolean.TRUE);
			}
		} else if (context.getString(R.string.mot_email)
				.equals(c.getHint())) {
			old = fm.getEmailoptin();
			if (ObrorixUtil.isEmpty(fm.getEmail())) {
				msg = context.getString(R.string.status_email);
				missingContact = Boolean.TRUE;
			} else {
				fm.setEmailoptin(fm.getEmailoptin() ? Boolean.FALSE : Boolean.TRUE);
			}
		}

		if (missingContact) {
			c.setChecked(false);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			new SaveMember(context, u, this).execute(fm);
		}
	}

	public void processSaveMember(FidelityMember mb, ObrorixApiReturn aar) {
		// A non-null member means the save worked.
		if (mb != null)
			ShowMember.IS_DIRTY = Boolean.TRUE;
		else {
			Toast.makeText(context, context.getString(R.string.LA_error), Toast.LENGTH_SHORT).show();
			// Puts the checkbox back to its value before the click.
			c.setChecked(old);
			// The channel is chosen again by the hint. Anything that is not the SMS hint restores
			// the email flag.
			if (context.getString(R.string.mot_sms).equals(c.getHint())) {
				fm.setSmsoptin(old);
			} else {
				fm.setEmailoptin(old);
			}
		}
	}
	
	@Override
	public void processError(ObrorixUnexpectedException ex) {
		DisplayErrorsKt.display(ex, context);
	}

}
