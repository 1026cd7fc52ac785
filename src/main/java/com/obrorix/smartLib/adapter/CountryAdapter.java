/*
 * Adapter for a country picker: the selected view shows only a flag, and each drop-down row shows
 * the country name with its flag at the start. Counts, items and positions come from the countries
 * field, filled by its own call to CountryUtil.getAllCountries rather than from the list handed to
 * the ArrayAdapter superclass.
 */
package com.obrorix.smartLib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrorix.smartLib.bean.Country;
import com.obrorix.smartLib.util.CountryUtil;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
    private List<Country> countries = CountryUtil.getAllCountries();

    public CountryAdapter(Context context, int resource) {
        super(context, resource, CountryUtil.getAllCountries());
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    public List<Country> getItems() {
        return countries;
    }

    /**
     * Overloads ArrayAdapter.getPosition with a lookup by country code: an exact, case-sensitive
     * match gives the index of that country, and no match, including a null code, gives -1.
     */
    public int getPosition(String countryCode) {
        for (Country item: countries) {
            if (item.getCountryCode().equals(countryCode)) {
                return countries.indexOf(item);
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = super.getView(position, convertView, parent);
        if(returnView instanceof TextView) {
            TextView tv = (TextView) returnView;
            // super.getView has already bound the item's text; clearing it leaves only the flag
            // drawable visible.
            tv.setText("");
            tv.setCompoundDrawablesWithIntrinsicBounds(countries.get(position).getFlag(getContext()),null,null,null);
        }
        return returnView;
    }

    @Override
    public View getDropDownView(int position,  View convertView, ViewGroup parent) {
        View returnView = super.getDropDownView(position, convertView, parent);
        if(returnView instanceof TextView) {
            TextView tv = (TextView) returnView;
            tv.setText(countries.get(position).getCountryName());
            tv.setCompoundDrawablesWithIntrinsicBounds(countries.get(position).getFlag(getContext()),null,null,null);
        }
        return returnView;
    }
}
