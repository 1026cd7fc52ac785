/*
 * Signs the operator into the web portal inside a WebView and reports the outcome to the caller
 * through the activity result. The first request goes to processChangeParam.jsp with the device
 * country as lang and the first-mobile-connect page, URL-encoded, as gotoUrl. It carries an HTTP
 * Basic Authorization header built from the "login" and "password" intent extras. Each finished
 * page is checked: a URL ending in firstMobileConnect.jsp?done=done returns RESULT_OK, any other
 * non-empty URL not ending in firstMobileConnect.jsp returns RESULT_CANCELED, and both close the
 * activity.
 */
package com.obrorix.loyaltyoperator;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FirstMobileConnect extends ObrorixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_mobile_connect);

		// force orientation from config
		if (getRequestedOrientation() != getResources().getInteger(R.integer.screen_orientation)) {
			setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
		}
		
		WebView wv = (WebView) findViewById(R.id.webview);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The done=done test comes first because that URL does not end in
				// firstMobileConnect.jsp, so the cancel branch below would otherwise catch it.
				if (!ObrorixUtil.isEmpty(url) && url.endsWith("/loyaltyoperator/firstMobileConnect.jsp?done=done")) {
					setResult(RESULT_OK);
					finish();
				} else if (!ObrorixUtil.isEmpty(url) && !url.endsWith("/loyaltyoperator/firstMobileConnect.jsp")) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		// Cookies stay on so the portal session survives from page to page.
		CookieManager.getInstance().setAcceptCookie(true);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setDomStorageEnabled(true);
		
		String username = getIntent().getStringExtra("login");
		String password = getIntent().getStringExtra("password");
		// A missing extra is concatenated as the text "null"; for example login "alice" and
		// password "x" give "alice:x".
		String userpass = username + ":" + password;
		
		try {
	      Map<String, String> reqParam = new HashMap<String, String>();
	      // NO_WRAP keeps the Base64 value on one line, so no line break ends up inside the
	      // header.
	      String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
	      reqParam.put("Authorization", basicAuth );
				// A device country of "FR" gives lang=fr; gotoUrl is URL-encoded so that its own
				// query characters do not split the outer query string.
				wv.loadUrl(ObrorixUtil.loadUrlWithPref(this, "https://portal.example/loyaltyoperator/processChangeParam.jsp?lang=") + getResources().getConfiguration().locale.getCountry().toLowerCase()	+ 
						"&gotoUrl=" + URLEncoder.encode(ObrorixUtil.loadUrlWithPref(this, ObrorixConstants.FIRST_MOBILE_CONNECT), "UTF-8"),
						reqParam);
		} catch (Exception e) {
		}
		
	}

}
