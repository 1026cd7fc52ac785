/*
 * Reacts to a tap on a stamp cell whose number view is visible. It stores that number's text in
 * newNbPoints and calls parent.addPoints(null). A cell with a hidden number is ignored and keeps
 * the earlier value.
 */
package com.obrorix.loyaltyoperator.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;

public class StampListener implements AdapterView.OnItemClickListener {

	private ShowMember	parent;
	private String		newNbPoints;

	public StampListener(ShowMember parent) {
		this.parent = parent;
	}

	public void onItemClick(AdapterView<?> stamps, View view, int position, long id) {
		final TextView tv = (TextView) view.findViewById(R.id.stamp_number);
		if (tv.getVisibility() == View.VISIBLE) {
			newNbPoints = tv.getText().toString();
			parent.addPoints(null);
		}
	}

	/**
	 * Returns null until a visible stamp has been tapped.
	 */
	public String getNewNbPoints() {
		return newNbPoints;
	}
}
