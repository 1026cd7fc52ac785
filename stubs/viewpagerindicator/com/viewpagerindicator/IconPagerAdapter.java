/*
 * Stand-in for com.viewpagerindicator.IconPagerAdapter (a customised ViewPagerIndicator), written
 * from this project's callers: what an IconPageIndicator asks of the pager's adapter.
 */
package com.viewpagerindicator;

import android.widget.TextView;

public interface IconPagerAdapter {

    /** Drawable resource id of the icon of page index. */
    int getIconResId(int index);

    /** Number of pages. */
    int getCount();

    /** Hands the count label of tab index to its page. */
    void setCountTextView(int index, TextView tv);

    /** Colour resource id of the line under the selected tab. */
    int getBorderBottomColor();
}
