/*
 * Shows a confirmation for a tapped coupon (a Sent), then marks it used. The message is built from
 * the prompt text, the campaign description with value and unit, and the track code. On yes,
 * launchThread shows DIALOG_USE_COUPON and runs UseCoupon, which reports to the listener given to
 * the constructor. The tapped Sent is kept in a field between onItemClick and launchThread, so the
 * task gets whichever coupon was tapped last.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.thread.UseCoupon;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Currency;
import java.util.List;

public class OnCouponClickListener implements AdapterView.OnItemClickListener {

	private ShowMember		parent;
	private UseCouponListener	listener;
	private List<Sent>		sents;
	private Sent			sent;
	private Group			mGroup;

	public OnCouponClickListener(ShowMember parent, UseCouponListener listener,
			List<Sent> sents) {
		this.parent = parent;
		this.listener = listener;
		this.sents = sents;
		// The connected group is read once, at construction, and only its default currency is
		// used, for "addCA" units.
		this.mGroup = LoUtil.getConnectedGroup(parent);
	}

	public void onItemClick(AdapterView<?> items, View view, int i, long l) {
		sent = sents.get(i);

		String usecoupon = parent.getString(R.string.ingenico_useCoupon);
		String msg = usecoupon + "\n\n";

		if(sent.getCampaign() != null) {
			msg = msg + sent.getCampaign().getDescr();
			
			// Opens the value part, for example " (10 ", which the unit and ")" then complete.
			msg = msg + " (" + sent.getFvalue() + " ";
			// An "addCA" unit shows the group's currency symbol. With a value of 10 and EUR as the
			// default currency, the text reads "(10 €)".
			if("addCA".equals(sent.getCampaign().getCouponUnit())) {
	            msg = msg+ Currency.getInstance(mGroup.getDefaultCurrency()).getSymbol();	
			}else {
				// Any other unit is looked up as a string resource named "event." plus the unit,
				// in the app's package. getIdentifier returns 0 when no such resource exists, and
				// then only the number appears, as in "(5 )".
				final int resource_id = parent.getResources().getIdentifier("event."+sent.getCampaign().getCouponUnit(), "string", parent.getApplicationInfo().packageName);
				if(resource_id != 0) {
					msg = msg + parent.getString(resource_id);
				}
			}
        
            msg = msg + ")\n";
		}
		
		// The track code line is added only when the code is not empty.
		if(!ObrorixUtil.isEmpty(sent.getTrackCode())) {
			msg = msg + parent.getString(R.string.mot_trackcode) + " : "
					+ sent.getTrackCode();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// setCancelable(false) means the back key does not close the dialog, so only yes or no
		// dismisses it.
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(parent.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						launchThread();
					}
				}).setNegativeButton(parent.getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void launchThread() {
		parent.showMyDialog(ObrorixConstants.DIALOG_USE_COUPON);
		UseCoupon uc = new UseCoupon(parent, listener);
		uc.execute(sent);
	}

}
