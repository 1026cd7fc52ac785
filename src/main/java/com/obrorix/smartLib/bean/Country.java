package com.obrorix.smartLib.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.hbb20.CCPCountry;

/**
 * A country: its ISO 3166 code (e.g. "FR"), its name in some language and its flag.
 */
public class Country {

	private String countryCode;
	private String countryName;

	public Country(String countryCode, String countryName) {
		this.countryCode = countryCode;
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	/**
	 * The flag drawn by the country code picker library, or null when the code names no country.
	 */
	public Drawable getFlag(Context context) {
		if (countryCode == null) {
			return null;
		}
		for (CCPCountry c : CCPCountry.getLibraryMasterCountriesEnglish()) {
			if (countryCode.equalsIgnoreCase(c.getNameCode())) {
				return ContextCompat.getDrawable(context, c.getFlagID());
			}
		}
		return null;
	}
}
