/*
 * Downloads the client customisation resource using the user's credentials. It also resolves
 * customisation values from properties text held in the GROUP_CUSTO preference, preferring an
 * entry for the device language.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.UrlUtil;

import java.io.StringReader;
import java.util.Properties;

public class CustoController {
	
	public static String getCusto(Context context, User user) throws ObrorixUnexpectedException {
		final String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.fidelity-service.example/loyaltyoperator/ImageProducer.do?filename=CLIENT_CUSTO");
		return getCusto(user, url);
	}
	/**
	 * The basic-auth credentials combine the user's login and password with the api key set on the
	 * line below.
	 */
	public static String getCusto(User user, String url) throws ObrorixUnexpectedException {
		final String apiKey = "MOCK";
		final String login = user.getLogin();
		final String pwd = user.getPassword();
		BasicAuth auth = new BasicAuth(apiKey, login, pwd);
		return UrlUtil.getUrlContentWithBasicAuth(auth, url);
	}
	
	public static String getCustoValue(Context context, String key) {
		return getCustoValue(context, key, "");
	}
	/**
	 * Looks up key.lang first and then key; for example, a French locale tries title.fr and then
	 * title. The default is returned when the preference is empty, when neither key exists, or
	 * when parsing fails, in which case the error is logged.
	 */
	public static String getCustoValue(Context context, String key, String defaultValue) {
		// The language comes from the locale of a copy of the current resource configuration.
		String lang = new Configuration(context.getResources().getConfiguration()).locale.getLanguage();
		String custoProperties = ObrorixUtil.getPreferences(context, "GROUP_CUSTO");
		if(!ObrorixUtil.isEmpty(custoProperties)) {
			try {
				Properties props = new Properties();
				props.load(new StringReader(custoProperties));
				if(props.containsKey(key+"."+lang)) {
					return props.getProperty(key+"."+lang);
				} else if(props.containsKey(key)) {
					return props.getProperty(key);
				}
			} catch(Exception e) {
				Log.e("SMART_LIB", e.getMessage());
			}
		}
		return defaultValue;
	}
}
