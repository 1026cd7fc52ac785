/*
 * Shows a fixed array of language codes, each labelled with the display name of Locale(code, code)
 * in the configuration's locale at construction time. Both row methods let the super class build
 * the view, then showDisplayName replaces its text, adjusts the English label and capitalizes the
 * first letter.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

public class LanguageAdapter extends ArrayAdapter<String> {

    private String[] mLanguages;
    private Locale currentLocale;

    public LanguageAdapter(Context context, int resource, String[] languages) {
        super(context, resource);
        mLanguages = languages;
        // The locale is read once from a copy of the configuration, so labels do not follow a
        // locale change while this adapter exists.
        currentLocale = new Configuration(context.getResources().getConfiguration()).locale;
    }

    @Override
    public int getCount() {
        return mLanguages.length;
    }

    @Override
    public String getItem(final int pPosition) {
        return mLanguages[pPosition];
    }

    @Override
    public long getItemId(final int pPosition) {
        return pPosition;
    }

    @Override
    public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        return showDisplayName(super.getView(pPosition, pConvertView, pParent), pPosition);
    }

    @Override
    public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        return showDisplayName(super.getDropDownView(pPosition, pConvertView, pParent), pPosition);
    }

    /**
     * Writes the language's display name, in the current locale, into a row built by the super class.
     */
    private View showDisplayName(final View view, final int pPosition) {
        // The code is used as both language and country, so "fr" in an English UI gives "French
        // (France)", while "en" has no matching country and yields "English (EN)", which
        // toCorrectEnglish rewrites.
        if (view instanceof TextView)
            ((TextView)view).setText(toFirstLetterCap(toCorrectEnglish(new Locale(mLanguages[pPosition], mLanguages[pPosition]).getDisplayName(currentLocale))));
        return view;
    }

    private String toFirstLetterCap(String s) {
        // Requires a non-empty string; substring(0,1) throws on an empty name.
        String firstStr = s.substring(0,1);
        return firstStr.toUpperCase() + s.substring(1);
    }

    private String toCorrectEnglish(String s) {
        // The replacements are case-sensitive and run before capitalization, so they see the name
        // exactly as Locale produced it: "English (EN)" becomes "English (Anglais)" and "Anglais
        // (EN)" becomes "Anglais (English)".
        return s.replace("English (EN)","English (Anglais)").replace("Anglais (EN)","Anglais (English)");
    }
}
