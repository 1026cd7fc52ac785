/*
 * Shows every ISO country code in a list or spinner, sorted by the country's name in a chosen
 * language, or in the device default locale when none is given. The constructor sorts isoCodes
 * once and also hands it to the super class. getCount and getItem read isoCodes directly, and both
 * row methods replace the code the super class writes with the localized country name.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<String> {

    /**
     * Locale used both to sort the codes and to display the names, so the order matches what the
     * user reads.
     */
    private Locale mLocale;
    private List<String> isoCodes = Arrays.asList(Locale.getISOCountries());

    public CountryAdapter(Context context, int resource) {
        this(context, resource, null);
    }

    public CountryAdapter(Context context, int resource, String language) {
        super(context, resource);

        // The two-argument constructor passes null here; any language that ObrorixUtil.isEmpty
        // rejects falls back to Locale.getDefault().
        if (!ObrorixUtil.isEmpty(language)) {
            mLocale = new Locale(language);
        } else {
            mLocale = Locale.getDefault();
        }

        // Codes are compared by display name, not by code, using plain String.compareTo, which
        // orders by character value, so an accented first letter such as "É" sorts after "Z".
        Collections.sort(isoCodes, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                Locale aLocale = new Locale(mLocale.getLanguage(), s);
                Locale bLocale = new Locale(mLocale.getLanguage(), t1);
                return aLocale.getDisplayCountry(mLocale).compareTo(bLocale.getDisplayCountry(mLocale));
            }

        });

        this.addAll(isoCodes);
    }

    @Override
    public int getCount() {
        // Count and items come from the sorted isoCodes list, so positions always match the order
        // produced in the constructor.
        return isoCodes.size();
    }

    @Override
    public String getItem(final int pPosition) {
        return isoCodes.get(pPosition);
    }

    @Override
    public long getItemId(final int pPosition) {
        return pPosition;
    }

    @Override
    public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        // The super class builds the row and fills it with the raw code, and the next line
        // overwrites the text with the localized name; only TextView rows are relabelled.
        final View view = super.getView(pPosition, pConvertView, pParent);
        if (view instanceof TextView)
            ((TextView)view).setText(new Locale(mLocale.getLanguage(), isoCodes.get(pPosition)).getDisplayCountry(mLocale));
        return view;
    }

    @Override
    public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        // Drop-down rows are built with super.getView, so they use the same layout as the closed
        // spinner.
        final View view = super.getView(pPosition, pConvertView, pParent);
        if (view instanceof TextView)
            ((TextView)view).setText(new Locale(mLocale.getLanguage(), isoCodes.get(pPosition)).getDisplayCountry(mLocale));
        return view;
    }
}
