/*
 * Stand-in for com.viewpagerindicator.IconPageIndicator (a customised ViewPagerIndicator), written
 * from this project's callers, on androidx ViewPager.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of icon tabs for a ViewPager whose adapter is an IconPagerAdapter. Each tab shows the
 * page icon and a count label (hidden until its page fills it); the selected tab is underlined in
 * the adapter's border colour. A tap on a tab shows its page. Page changes are passed on to the
 * listener given to setOnPageChangeListener.
 */
public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private static final int ICON_PADDING_DP = 8;
    private static final int BORDER_HEIGHT_DP = 3;

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter, which must be an IconPagerAdapter. Calling it
     * again (for a new adapter) rebuilds the tabs.
     */
    public void setViewPager(ViewPager view) {
        // Unlike ViewPagerIndicator's IconPageIndicator, which returns early when it is given the
        // pager it already holds and throws IllegalStateException when the pager has no adapter,
        // this stub always re-registers itself and rebuilds the tabs, and a pager with no adapter
        // fails later in notifyDataSetChanged with a NullPointerException.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        int borderColor = ContextCompat.getColor(getContext(), adapter.getBorderBottomColor());
        int padding = dp(ICON_PADDING_DP);

        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());

            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            icon.setPadding(padding, padding, padding, padding);
            tab.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            TextView count = new TextView(getContext());
            count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            count.setTextColor(Color.WHITE);
            count.setGravity(Gravity.CENTER);
            count.setMinWidth(dp(18));
            count.setPadding(dp(4), 0, dp(4), 0);
            GradientDrawable badge = new GradientDrawable();
            badge.setCornerRadius(dp(9));
            badge.setColor(borderColor);
            count.setBackground(badge);
            count.setVisibility(View.GONE);
            tab.addView(count, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            View border = new View(getContext());
            border.setBackgroundColor(borderColor);
            tab.addView(border, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(BORDER_HEIGHT_DP), Gravity.BOTTOM));
            tab.setTag(border);

            tab.setOnClickListener(v -> mViewPager.setCurrentItem(index));
            adapter.setCountTextView(i, count);
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(mViewPager.getCurrentItem());
        requestLayout();
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View tab = mTabLayout.getChildAt(i);
            tab.setSelected(i == position);
            ((View) tab.getTag()).setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
        }
        if (position < mTabLayout.getChildCount()) {
            final View selected = mTabLayout.getChildAt(position);
            post(() -> smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
