/*
 * Checks on a background thread whether a host answers a single ping by running the system ping
 * command. The result is then handed to the listener on the main thread.
 */
package com.obrorix.loyaltyoperator.thread;

import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyoperator.listener.PingHostListener;

import java.io.IOException;

public class PingHost extends AsyncTask<String, Void, Boolean> {
	
	private PingHostListener mListener;

	/**
	 * Constructor
	 * 
	 * @param application
	 *            The class that will receive callbacks
	 */
	public PingHost(PingHostListener application) {
		mListener = application;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		Boolean reachable = false;

		String host = params[0];
		// A null, empty or dash-leading host returns false without running anything, because a
		// leading dash would be read by ping as an option.
		if (host == null || host.isEmpty() || host.startsWith("-")) {
			return reachable;
		}

		Runtime runtime = Runtime.getRuntime();
		try {
			Process ping = runtime.exec(new String[]{"ping", "-c", "1", host});
			int result = ping.waitFor();

			// Exit code 0 means a reply came back. Any other code, or an exception, leaves false.
			if (result == 0) {
				reachable = true;
			}
		} catch (IOException | InterruptedException e) {
			Log.e("LOTablet", e.getMessage());
		}

		return reachable;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		mListener.onPingHostResponse(result);
	}

}
