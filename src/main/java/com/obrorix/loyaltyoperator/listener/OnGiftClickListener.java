/*
 * Confirms use of a reserved gift (a FidResa) tapped in a list. Yes calls launchThread, which
 * shows DIALOG_USE_GIFT and runs a UseGift task whose result goes to the UseGiftListener from the
 * constructor. The tapped reservation is kept in resa so that launchThread can hand it to the
 * task.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.thread.UseGift;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.FidResa;

import java.util.List;

public class OnGiftClickListener implements AdapterView.OnItemClickListener {

	private ShowMember		parent;
	private UseGiftListener	listener;
	private List<FidResa>	resas;
	private FidResa			resa;

	public OnGiftClickListener(ShowMember parent, UseGiftListener listener,
			List<FidResa> resas) {
		this.parent = parent;
		this.listener = listener;
		this.resas = resas;
	}

	public void onItemClick(AdapterView<?> items, View view, int i, long l) {
		// The position indexes resas directly, so the list must match the adapter's order.
		resa = resas.get(i);

		String msg = parent.getString(R.string.mot_gift_confirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// The dialog cannot be cancelled with the back key; only yes or no closes it.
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
		// DIALOG_USE_GIFT is shown before the UseGift task starts.
		parent.showMyDialog(ObrorixConstants.DIALOG_USE_GIFT);
		UseGift ug = new UseGift(parent, listener);
		ug.execute(resa);
	}

}
