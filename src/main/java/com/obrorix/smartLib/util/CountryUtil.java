package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryUtil {

	/**
	 * Every ISO 3166 country, in code order, named in the default locale's language.
	 */
	public static List<Country> getAllCountries() {
		List<Country> countries = new ArrayList<Country>();
		for (String code : Locale.getISOCountries()) {
			countries.add(getCountry(Locale.getDefault(), code));
		}
		return countries;
	}

	/**
	 * The country with this upper-case code, named in displayLocale's language, e.g. (FRENCH, "DE")
	 * gives "Allemagne". A code that is no country but a language, such as "EN", is named after the
	 * language ("English").
	 */
	public static Country getCountry(Locale displayLocale, String countryCode) {
		String name = new Locale("", countryCode).getDisplayCountry(displayLocale);
		if (name.isEmpty() || name.equalsIgnoreCase(countryCode)) {
			String language = new Locale(countryCode.toLowerCase()).getDisplayLanguage(displayLocale);
			if (!language.isEmpty() && !language.equalsIgnoreCase(countryCode)) {
				name = language;
			}
		}
		return new Country(countryCode, name);
	}
}
