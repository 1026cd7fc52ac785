/*
 * Pager adapter whose page count and titles come from a list or array of titles, with fragments
 * registered per index through addTab. getItem returns whatever fragment was registered at the
 * position, or null.
 */
package com.obrorix.loyaltyoperator.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
	private Fragment[] fragments;
	private String[] titles;

	public SectionsPagerAdapter(FragmentManager fm, String...pTitles) {
		super(fm);
		this.titles = pTitles;
		// One fragment slot per title, all null until addTab fills them.
		fragments = new Fragment[pTitles.length];
	}

	public SectionsPagerAdapter(FragmentManager fm, List<String> pTitles) {
		super(fm);
		titles = pTitles.toArray(new String[pTitles.size()]);
		fragments = new Fragment[pTitles.size()];
	}

	public void addTab(Fragment pFrag, int pIndex){
		fragments[pIndex] = pFrag;
	}

	public void clearTabs(){
		// Empties every slot while keeping the same titles and count.
		fragments = new Fragment[titles.length];
	}

	@Override
	public Fragment getItem(int position) {
		// Positions past the array return null instead of throwing.
		return position < fragments.length ? fragments[position] : null;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions past the titles return null instead of throwing.
		return position < titles.length ? titles[position] : null;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller change the titles the pager
	 * shows.
	 */
	public String[] getTitles(){ return titles;}

}
