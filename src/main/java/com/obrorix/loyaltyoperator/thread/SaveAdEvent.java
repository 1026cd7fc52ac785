/*
 * Saves one ad event given as JSON on a background thread and reports the API return or the error
 * to the listener on the main thread. The SYS parameter CASCADE_EVT_ON_COUNTER of the connected
 * group sets the flag passed along with the save.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.listener.SaveAdEventListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SaveAdEvent extends AsyncTask<JSONObject, Void, Resource<ObrorixApiReturn>> {
	
	private SaveAdEventListener listener;
	private WeakReference<Context> mContext;

	public SaveAdEvent(Context context, SaveAdEventListener listener) {
		mContext = new WeakReference<>(context);
		this.listener = listener;
	}

	@Override
	protected Resource<ObrorixApiReturn> doInBackground(JSONObject... params) {
		JSONObject jsonAdEvt = params[0];
		
		Integer connectedGroupId = LoUtil.getConnectedGroupId(mContext.get());
		// The flag defaults to true. It is turned off only when a group is connected, the
		// parameter exists, and isParamTrue says it is not true. With no connected group or no
		// parameter set, it stays true.
		boolean exploseProgramFid = true;

		if (connectedGroupId != null) {
			String exploseVal = CompParamController.getParamValue(mContext.get(), connectedGroupId, "SYS", "CASCADE_EVT_ON_COUNTER");
			// Reading the raw value first separates an unset parameter, which keeps the default,
			// from a set one, whose truth then decides.
			if (exploseVal != null) {
				exploseProgramFid = CompParamController.isParamTrue(mContext.get(), connectedGroupId, "SYS", "CASCADE_EVT_ON_COUNTER");
			}
		}

		try {
			return Resource.success(AdEventController.save(mContext.get(), jsonAdEvt, exploseProgramFid));
		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}

	@Override
	protected void onPostExecute(Resource<ObrorixApiReturn> result) {
		super.onPostExecute(result);

		switch (result.status) {

			case ERROR:
				listener.processError(result.e);
				break;

			case OK:
				listener.processSaveAdEvent(result.data);
				break;
		}
	}

}
