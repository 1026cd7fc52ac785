/*
 * Fills a grid or list of stamp slots, one per Integer in the list: positions below checkedItem
 * show the stamp image loaded from urlStamp, and the rest show their own number as text. When the
 * adapter holds exactly 20 items, both views in each slot are shrunk to a square two thirds of
 * stamp_height.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.util.LoadImage;

import java.util.List;

public class StampAdapter extends ArrayAdapter<Integer> {

	private Context context;
	/**
	 * Count of filled slots; with checkedItem 3, positions 0 to 2 show the image and 3 onward show
	 * numbers. It is unboxed in getView, so it must not be null.
	 */
	private Integer checkedItem;
	private String urlStamp;

	public StampAdapter(Context context, int resource, List<Integer> stampNumbers, Integer pCheckedItem, String pUrlStamp) {
		super(context, resource, stampNumbers);
		this.context = context;
		checkedItem = pCheckedItem;
		urlStamp = pUrlStamp;
	}

	@Override
	public View getView(int position, View pView, ViewGroup pParent) {
		View resultatView = pView;
		if (resultatView == null) {
			// Inflates only when there is no recycled view; attachToRoot is false because the
			// parent attaches the row itself.
			resultatView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stamp_item, pParent, false);
		}

		TextView tvNombreStamp = (TextView) resultatView.findViewById(R.id.stamp_number);
		ImageView stampImg = (ImageView) resultatView.findViewById(R.id.stamp_img);

		// With stamp_height resolving to 60 px, each view becomes a 40 by 40 px square; the new
		// LinearLayout params replace those from the layout.
		if (getCount() == 20) {
			Double height = context.getResources().getDimension(R.dimen.stamp_height) / 1.5;
			tvNombreStamp.setLayoutParams(new LinearLayout.LayoutParams(height.intValue(), height.intValue()));
			stampImg.setLayoutParams(new LinearLayout.LayoutParams(height.intValue(), height.intValue()));
		}

		// Both branches set both visibilities because a recycled view may still be in the other
		// state.
		if (position >= checkedItem) {
			tvNombreStamp.setVisibility(View.VISIBLE);
			stampImg.setVisibility(View.GONE);
			tvNombreStamp.setText("" + String.valueOf(getItem(position)));
		} else {
			tvNombreStamp.setVisibility(View.GONE);
			stampImg.setVisibility(View.VISIBLE);

			// Runs on every bind of a filled slot, including recycled views.
			LoadImage.INSTANCE.loadImage(context, stampImg, urlStamp);
		}

		return resultatView;
	}

}
