/*
 * Validates a gift reservation through CatalogController.validFidResa on a background thread and
 * routes the outcome to the listener. A successful call's return goes to processUseGiftListener
 * whatever code it carries, and an exception becomes an error Resource that goes to processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.UseGiftListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

public class UseGift extends AsyncTask<FidResa, Void, Resource<ObrorixApiReturn>> {
	private WeakReference<Context> context;
	private UseGiftListener listener;

	public UseGift(Context context, UseGiftListener listener) {
		this.context = new WeakReference<Context>(context);
		this.listener = listener;
	}

	@Override
	protected Resource<ObrorixApiReturn> doInBackground(FidResa... params) {
		try {
			// Only params[0] is validated, and any further arguments are ignored.
			return Resource.success(CatalogController.validFidResa(this.context.get(), params[0]));
		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}

	@Override
	protected void onPostExecute(Resource<ObrorixApiReturn> resource) {
		super.onPostExecute(resource);

		// Only ERROR and OK are handled, so any other status calls no listener method.
		switch (resource.status) {
		case ERROR:
			this.listener.processError(resource.e);
			break;
		case OK:
			this.listener.processUseGiftListener(resource.data);
			break;
		}
	}

}
