/*
 * Callback giving a loaded Drawable together with the ImageView it is meant for.
 */
package com.obrorix.loyaltyoperator.listener;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface GetImageListener {

	void processResult(ImageView imgView, Drawable image);
	
}
