/*
 * Pager adapter for icon tabs: the icon list sets the page count, titles and icons are looked up
 * by position, and fragments fill slots registered through addTab. It also hands each tab's count
 * TextView to that tab's fragment.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obrorix.loyaltyoperator.R;
import com.viewpagerindicator.CountedFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MyIconPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	private List<String> mTitles;
	private List<Integer> mDrawables;
	/**
	 * One slot per icon; a slot stays null until addTab fills it.
	 */
	private CountedFragment[] fragments;

	public MyIconPagerAdapter(FragmentManager fm, List<String> pTitles, List<Integer> pDraw) {
		super(fm);
		fragments = new CountedFragment[pDraw.size()];
		this.mTitles = pTitles;
		this.mDrawables = pDraw;
	}

	@Override
	public int getIconResId(int pPos) {
		return mDrawables.get(pPos);
	}

	@Override
	public int getCount() {
		return mDrawables.size();
	}

	public void addTab(CountedFragment pFrag, int pIndex){
		// The index must be below the number of icons, or the array store throws.
		fragments[pIndex] = pFrag;
	}

	public void clearTabs(){
		// Replaces every slot with null. FragmentPagerAdapter calls getItem only for pages it has
		// not already created, so fragments it already holds are not replaced by this.
		fragments = new CountedFragment[mDrawables.size()];
	}

	@Override
	public Fragment getItem(int pPos) {
		// Positions past the array return null instead of throwing.
		return pPos < fragments.length ? fragments[pPos] : null;
	}

	@Override
	public CharSequence getPageTitle (int pPos) {
		return mTitles.get(pPos);
	}

	@Override
	public void setCountTextView(int i, TextView tv) {
		// Only the bounds are checked, so the slot must already hold a fragment through addTab.
		if(i < fragments.length)
			fragments[i].setTvCount(tv);
	}

	@Override
	public int getBorderBottomColor() {
		// Returns a color resource id, not a resolved color value.
		return R.color.card_app_color;
	}
}
