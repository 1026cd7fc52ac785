package com.obrorix.loyaltyoperator.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Downloading is disabled. doInBackground returns at once, so the dialog is dismissed and a toast
 * says the apk download is forbidden.
 */
public class DownloadUpdate extends AsyncTask<String, Integer, String> {

	// Context
	private WeakReference<Context> mContext;
	
	// Progress bar to show
	private ProgressDialog mProgress;
	
	/**
	 * Constructor
	 * @param context Current context
	 * @param progress Progress bar to show
	 */
	public DownloadUpdate(Context context, ProgressDialog progress){
		this.mContext = new WeakReference<>(context);
		this.mProgress = progress;
	}
	
	/**
	 * AsyncTask method
	 * @param values Integer progression
	 */
	protected void onProgressUpdate(Integer... values){
		// Only the first value is used as progress.
		mProgress.setProgress(values[0]);
	}
	
	/**
	 * AsyncTask method
	 */
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mProgress.dismiss();
		
		// We display a message
		Toast message = Toast.makeText(mContext.get(), "Forbidden apk download on a Google Play version", Toast.LENGTH_LONG);
		message.show();
	}
	
	/**
	 * AsyncTask method
	 */
	protected String doInBackground(String... arg0) {
		
		// We don't support the apk download for Google Play version
		return "";
	}
}
