/*
 * Stand-in for com.viewpagerindicator.CountedFragment (a customised ViewPagerIndicator), written
 * from this project's callers: a tab fragment that is handed the count label of its tab.
 */
package com.viewpagerindicator;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A pager fragment holding the count label of its tab in an IconPageIndicator. The label is null
 * until the indicator has built the tabs.
 */
public class CountedFragment extends Fragment {

    private TextView tvCount;

    public TextView getTvCount() {
        return tvCount;
    }

    public void setTvCount(TextView tvCount) {
        this.tvCount = tvCount;
    }
}
