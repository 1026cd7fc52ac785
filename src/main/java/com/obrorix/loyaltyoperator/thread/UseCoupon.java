/*
 * Validates a sent coupon on a background thread: validAdEvent runs first, then validCoupon, whose
 * return is wrapped as a success for processUseCouponListener. If either call throws, the wrapped
 * error goes to processError instead. An exception from the first call means validCoupon never
 * runs.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.UseCouponListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

public class UseCoupon extends AsyncTask<Sent, Void, Resource<ObrorixApiReturn>> {

	private WeakReference<Context> context;
	private UseCouponListener listener;

	public UseCoupon(Context context, UseCouponListener listener) {
		this.context = new WeakReference<Context>(context);
		this.listener = listener;
	}

	@Override
	protected Resource<ObrorixApiReturn> doInBackground(Sent... params) {
		try {
			// The return value of validAdEvent is not used; only its exception changes the
			// outcome.
			AdEventController.validAdEvent(this.context.get(), params[0]);
			return Resource.success(AdEventController.validCoupon(this.context.get(), params[0]));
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
			this.listener.processUseCouponListener(resource.data);
			break;
		}
	}
}
