/*
 * Asks the operator to confirm reserving a tapped gift, then reserves it for the member.
 * onItemClick finds the item by its list position and opens a yes/no dialog. Yes calls
 * launchThread, which shows the reservation progress dialog on the ShowMember activity and runs a
 * ReserveGift task with the item. No only closes the dialog.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.thread.ReserveGift;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;

import java.util.List;

public class OnCityGiftClickListener implements AdapterView.OnItemClickListener {

	private ShowMember							mActivity;
	private List<Item>							mItems;
	private FidelityMember						mMember;

	public OnCityGiftClickListener(Activity activity, FidelityMember member,
			List<Item> pItems) {
		// The Activity passed in must be a ShowMember, or this cast throws a ClassCastException
		// when the listener is built.
		this.mActivity = (ShowMember) activity;
		this.mItems = pItems;
		this.mMember = member;
	}

	public void onItemClick(AdapterView<?> items, View view, int i, long l) {
		// The clicked position indexes mItems directly, so the list must stay in the adapter's
		// order. A null entry opens no dialog.
		final Item item = mItems.get(i);

		if (item != null) {
			String msg = mActivity.getString(R.string.mot_gift_reserve);

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton(mActivity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// item is final so that this anonymous button listener can capture it.
							launchThread(item);
						}

					}).setNegativeButton(mActivity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void launchThread(final Item pItem) {
		// DIALOG_RESERVE_GIFT is shown before the reservation task starts.
		mActivity.showMyDialog(ObrorixConstants.DIALOG_RESERVE_GIFT);

		// The activity is passed as both of the first two constructor arguments.
		ReserveGift rg = new ReserveGift(mActivity, mActivity, mMember);
		rg.execute(pItem);
	}

}
