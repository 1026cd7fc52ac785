/*
 * Sends a lost-password request for one login on a background thread, posting it form-encoded to a
 * URL resolved through preferences. Success or a wrapped error then goes to the listener on the
 * main thread. Success only means the post threw nothing, since the response is not read.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.ProcessLostPasswordListener;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.Resource;
import com.obrorix.smartLib.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProcessLostPassword extends AsyncTask<String, Void, Resource<Boolean>> {
	
	private ProcessLostPasswordListener mListener;
	private final Context mContext;

	/**
	 * Constructor
	 * 
	 * @param application
	 *            The class that will receive callbacks
	 */
	public ProcessLostPassword(Context context, ProcessLostPasswordListener application) {
		// Keeps the application context instead of the caller's, so a running task holds no
		// reference to an activity that may be destroyed.
		mContext = context.getApplicationContext();
		mListener = application;
	}

	@Override
	protected Resource<Boolean> doInBackground(String... input) {
		try {
			String user = input[0];
			
			String apiUrl = ObrorixUtil.loadUrlWithPref(mContext, "https://loyalty.example/loyaltyoperator/processLostMDP.jsp");
			String postData = "emailLogin=" + URLEncoder.encode(user, "UTF-8");
			UrlUtil.post(apiUrl, postData);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();

			return Resource.error(e);
		} catch (UnsupportedEncodingException e) {
			return Resource.error(new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_UNSUPPORTED_ENCODING, "ProcessLostPassword", e));
		}

		return Resource.success(true);
	}

	@Override
	protected void onPostExecute(Resource<Boolean> apiReturn) {
		super.onPostExecute(apiReturn);

		switch (apiReturn.status) {

			case ERROR:
				mListener.processError(apiReturn.e);
				break;

			case OK:
				mListener.onProcessFinished(apiReturn.data);
				break;
		}
	}

}
