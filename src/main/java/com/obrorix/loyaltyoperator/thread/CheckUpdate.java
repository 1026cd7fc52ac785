package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.CheckUpdateListener;
import com.obrorix.loyaltyoperator.util.LoUtil;

import java.util.Properties;

/**
 * Reads version properties off the main thread and passes them unchanged to the listener on the
 * main thread.
 */
public class CheckUpdate extends AsyncTask<Void, Void, Properties>{

	// Listener to the parent activity
	private CheckUpdateListener mListener;
	private final Context mContext;
	
	/**
	 * Constructor
	 * @param listener
	 */
	public CheckUpdate(Context context, CheckUpdateListener listener){
		this.mContext = context.getApplicationContext();
		this.mListener = listener;
	}
	
	/**
	 * AsyncTask method
	 */
	protected Properties doInBackground(Void... arg0) {
		
		// Get the version
		return LoUtil.getVersionProperties(mContext);
	}
	
	/**
	 * AsyncTask method
	 * @param result Properties
	 */
	protected void onPostExecute(Properties result) {
        super.onPostExecute(result);
        mListener.processCheckUpdate(result);
	}
}
