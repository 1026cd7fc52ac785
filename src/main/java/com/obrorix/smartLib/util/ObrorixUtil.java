package com.obrorix.smartLib.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the library and the app: the preference store, emptiness tests, date
 * formats, the server address and a few device facts.
 */
public class ObrorixUtil {

	/**
	 * Every preference lives in this one SharedPreferences file.
	 */
	public static final String PREF_FILE = "ObrorixNFC";

	/**
	 * Date shown to and typed by the user, e.g. a birthday.
	 */
	public static final String DISPLAY_DATE_PATTERN = "dd/MM/yyyy";
	public static final String YMDHMS_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String YMD_PATTERN = "yyyy-MM-dd";

	private static String userAgent;

	// ----------------- preferences --------------------

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * An absent key gives "", never null.
	 */
	public static String getPreferences(Context context, String key) {
		return getPreferences(context, key, "");
	}

	/**
	 * An absent key gives defaultValue, which may be null.
	 */
	public static String getPreferences(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void setPreferences(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void removePreference(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	/**
	 * Points a default URL at the configured server. When the preference "scheme" (e.g. "http") is
	 * set it replaces the URL's scheme, and when "serverurl" (host[:port]) is set it replaces the
	 * URL's host and port. Path and query are kept, so "https://asp.vendor.example/apiv1/webapi.do"
	 * with scheme "http" and serverurl "127.0.0.1:8080" gives "http://127.0.0.1:8080/apiv1/webapi.do".
	 * With neither preference set, or a URL without "://", the default comes back unchanged.
	 */
	public static String loadUrlWithPref(Context context, String defaultUrl) {
		String scheme = getPreferences(context, "scheme");
		String serverUrl = getPreferences(context, "serverurl");
		if (isEmpty(defaultUrl) || (isEmpty(scheme) && isEmpty(serverUrl))) {
			return defaultUrl;
		}
		int schemeEnd = defaultUrl.indexOf("://");
		if (schemeEnd < 0) {
			return defaultUrl;
		}
		int authorityStart = schemeEnd + 3;
		int authorityEnd = authorityStart;
		// The authority ends at the first "/", "?" or "#", or at the end of the URL.
		while (authorityEnd < defaultUrl.length() && "/?#".indexOf(defaultUrl.charAt(authorityEnd)) < 0) {
			authorityEnd++;
		}
		String newScheme = isEmpty(scheme) ? defaultUrl.substring(0, schemeEnd) : scheme;
		String newAuthority = isEmpty(serverUrl) ? defaultUrl.substring(authorityStart, authorityEnd) : serverUrl;
		return newScheme + "://" + newAuthority + defaultUrl.substring(authorityEnd);
	}

	// ----------------- tests and conversions --------------------

	/**
	 * True for null, an empty text, an empty collection, map, JSON array or object, an empty
	 * array and JSONObject.NULL. Any other object, a number included, is not empty. Blank text
	 * such as " " is not empty.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null || JSONObject.NULL.equals(o)) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o instanceof JSONArray) {
			return ((JSONArray) o).length() == 0;
		}
		if (o instanceof JSONObject) {
			return ((JSONObject) o).length() == 0;
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	/**
	 * "name" gives "Name", used to build getter and setter names. Null and "" come back as given.
	 */
	public static String upperFirst(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Null, "0", "false" and anything unrecognised give false; "1", "1.0", "true", "vrai", "on",
	 * "yes", "oui", "ok" and "x" (any case, surrounding spaces ignored) give true, and so does any
	 * other positive whole number, such as the level 2 of a MANAGE_* param (shown and editable).
	 */
	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		switch (value.trim().toLowerCase()) {
			case "1":
			case "1.0":
			case "true":
			case "vrai":
			case "on":
			case "yes":
			case "oui":
			case "ok":
			case "x":
				return true;
			default:
				return value.trim().matches("[1-9][0-9]*");
		}
	}

	/**
	 * Converts value to clazz, for the reflective getters and setters of the member criteria
	 * (String, Double, Boolean and Date properties). Null gives null and a value already of the
	 * class is returned as is. A Date becomes "yyyy-MM-dd HH:mm:ss" text; text becomes a Double
	 * (a comma is read as the decimal point), a Boolean (see parseBoolean) or a Date (the
	 * formats yyyy-MM-dd HH:mm:ss, yyyy-MM-dd and dd/MM/yyyy); empty text gives null for those.
	 * Anything that cannot be converted throws IllegalArgumentException (NumberFormatException
	 * for bad numbers).
	 */
	public static <T> T extendedCast(Class<T> clazz, Object value) {
		if (value == null || clazz.isInstance(value)) {
			return clazz.cast(value);
		}
		if (clazz == String.class) {
			if (value instanceof Date) {
				return clazz.cast(formatDateYMDHMS((Date) value));
			}
			return clazz.cast(value.toString());
		}
		if (clazz == Double.class) {
			if (value instanceof Number) {
				return clazz.cast(((Number) value).doubleValue());
			}
			if (value instanceof Boolean) {
				return clazz.cast((Boolean) value ? 1d : 0d);
			}
			String s = value.toString().trim();
			return isEmpty(s) ? null : clazz.cast(Double.valueOf(s.replace(',', '.')));
		}
		if (clazz == Boolean.class) {
			if (value instanceof Number) {
				return clazz.cast(((Number) value).doubleValue() != 0d);
			}
			String s = value.toString().trim();
			return isEmpty(s) ? null : clazz.cast(parseBoolean(s));
		}
		if (clazz == Date.class) {
			if (value instanceof Number) {
				return clazz.cast(new Date(((Number) value).longValue()));
			}
			String s = value.toString().trim();
			if (isEmpty(s)) {
				return null;
			}
			Date date = formatDateYMDHMS(s);
			if (date == null) {
				date = formatDateYMD(s);
			}
			if (date == null) {
				date = formatDate(s);
			}
			if (date == null) {
				throw new IllegalArgumentException("Unparseable date: [" + s + "]");
			}
			return clazz.cast(date);
		}
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
	}

	/**
	 * True when both dates fall on the same calendar day in the default time zone; false when
	 * either is null.
	 */
	public static boolean sameDay(Date d1, Date d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Symbol of an ISO 4217 currency code in the default locale, e.g. "EUR" gives "€" in France.
	 * An unknown code comes back as given, and null gives "".
	 */
	public static String getCurrency(String currencyCode) {
		if (isEmpty(currencyCode)) {
			return "";
		}
		try {
			return Currency.getInstance(currencyCode).getSymbol();
		} catch (IllegalArgumentException e) {
			return currencyCode;
		}
	}

	// ----------------- dates --------------------

	/**
	 * Null gives null.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Strict parse of text written with pattern. Unlike the other parsers this throws on null or
	 * unparseable text (IllegalArgumentException), so DAO readers can tell a bad column.
	 */
	public static Date formatDate(String date, String pattern) {
		if (date == null) {
			throw new IllegalArgumentException("Null date for pattern " + pattern);
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			return sdf.parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Unparseable date: [" + date + "] for pattern " + pattern, e);
		}
	}

	/**
	 * User-facing format dd/MM/yyyy. Null gives null.
	 */
	public static String formatDate(Date date) {
		return formatDate(date, DISPLAY_DATE_PATTERN);
	}

	/**
	 * Parses dd/MM/yyyy; null, empty or unparseable text gives null.
	 */
	public static Date formatDate(String date) {
		return parseOrNull(date, DISPLAY_DATE_PATTERN);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", the format of the web API. Null gives null.
	 */
	public static String formatDateYMDHMS(Date date) {
		return formatDate(date, YMDHMS_PATTERN);
	}

	/**
	 * Null, empty or unparseable text gives null.
	 */
	public static Date formatDateYMDHMS(String date) {
		return parseOrNull(date, YMDHMS_PATTERN);
	}

	public static String formatDateYMD(Date date) {
		return formatDate(date, YMD_PATTERN);
	}

	/**
	 * Null, empty or unparseable text gives null.
	 */
	public static Date formatDateYMD(String date) {
		return parseOrNull(date, YMD_PATTERN);
	}

	private static Date parseOrNull(String date, String pattern) {
		if (isEmpty(date)) {
			return null;
		}
		try {
			return formatDate(date, pattern);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// ----------------- device --------------------

	/**
	 * A new random key on each call; the caller stores it (preference "mobile_key").
	 */
	public static String generateMobileKey() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Builds the User-Agent sent on every web API call from the app's package and version name,
	 * e.g. "com.example.app/1.2 (Android 14; Google Pixel 7)".
	 */
	public static void createUserAgent(Activity activity) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keeps the empty version
		}
		userAgent = buildUserAgent(activity.getPackageName() + "/" + version);
	}

	/**
	 * The User-Agent made by createUserAgent, or, before it ran, one naming the library instead
	 * of the app.
	 */
	public static String getUserAgent() {
		if (userAgent == null) {
			userAgent = buildUserAgent("smartLib");
		}
		return userAgent;
	}

	private static String buildUserAgent(String product) {
		return product + " (Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + ")";
	}

	/**
	 * "Manufacturer Model", e.g. "Samsung SM-T580"; a model that already starts with the
	 * manufacturer is used alone.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model != null && manufacturer != null && model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return upperFirst(model);
		}
		return upperFirst(manufacturer) + " " + model;
	}

	/**
	 * First IPv4 address of an interface that is up and not loopback, e.g. "192.168.1.20", or null
	 * when there is none.
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return null;
			}
			for (NetworkInterface networkInterface : Collections.list(interfaces)) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no address can be read
		}
		return null;
	}
}
