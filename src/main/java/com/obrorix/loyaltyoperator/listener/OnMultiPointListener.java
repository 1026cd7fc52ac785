/*
 * Records an "addPoint" event for the member when clicked, then reloads the member into the
 * CityFragment. The class is its own callback for both tasks. The order is onClick (SaveAdEvent),
 * then processSaveAdEvent (GetFidelityMember on success), then processGetFidelityMember. One
 * ProgressDialog stays open across both tasks. It is opened in onClick and closed on a failed
 * save, after the reload, or in processError.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.fragments.CityFragment;
import com.obrorix.loyaltyoperator.thread.GetFidelityMember;
import com.obrorix.loyaltyoperator.thread.SaveAdEvent;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import org.json.JSONObject;

public class OnMultiPointListener implements View.OnClickListener, SaveAdEventListener, GetFidelityMemberListener {

	private static final String	TAG			= "OnMultiPointListener";

	private CityFragment			mParent;
	private FidelityMember			mMember;

	/**
	 * The number of points sent with the event. It is 0 when the text could not be parsed or the
	 * Double was null.
	 */
	private double					mValue;
	private ProgressDialog			progress;

	public OnMultiPointListener(CityFragment parent, FidelityMember member, String value) {
		mParent = parent;
		mMember = member;
		
        try {
        	// For example, "2.5" gives 2.5 and "abc" gives 0. A 0 event is still sent on click.
        	mValue = Double.parseDouble(value);
        } catch(NumberFormatException e) {
        	mValue = 0;
        }
	}

	public OnMultiPointListener(CityFragment parent, FidelityMember member, Double value) {
		mParent = parent;
		mMember = member;
		// A null Double would throw when unboxed, so null maps to 0.
		mValue = (value ==null ? 0 : value);
	}

	@Override
	public void onClick(View arg0) {
		progress = ProgressDialog.show(mParent.getActivity(), "", mParent.getString(R.string.mobile_loading));
		try {
			JSONObject json = FidelityMemberController.createAdEvent(mMember, mValue, "addPoint");
			SaveAdEvent s = new SaveAdEvent(mParent.getActivity(), this);
			s.execute(json);
		} catch (ObrorixUnexpectedException e) {
			// A failure to build the event closes the dialog and shows the generic error.
			Log.e(TAG, "Erreur", e);
			// The dialog opened above must be closed here, since no task will close it.
			progress.dismiss();
			LoUtil.showErrorToast(mParent.getActivity(), mParent.getString(R.string.LA_error));
		}
	}

	@Override
	public void processSaveAdEvent(ObrorixApiReturn aar) {
		// Only the code "OK" counts as success. A null return or any other code takes the error
		// branch.
		if (aar != null && "OK".equals(aar.getCode())) {
			String msg = aar.getMessage();
			if (!ObrorixUtil.isEmpty(msg)) {
				LoUtil.showInfoToast(mParent.getActivity(), msg);
			}
			// The progress dialog stays open until processGetFidelityMember closes it.
			GetFidelityMember d = new GetFidelityMember(mParent.getActivity(), this);
			d.execute(mMember.getId());
		} else {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			String errorMsg = mParent.getString(R.string.LA_error);
			// A non-empty server message replaces the generic error text.
			if (aar != null) {
				if (!ObrorixUtil.isEmpty(aar.getMessage())) {
					errorMsg = aar.getMessage();
				}
			}
			LoUtil.showErrorToast(mParent.getActivity(), errorMsg);
		}

	}
	
	@Override
	public void processGetFidelityMember(FidelityMember member) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// Sets the shared static flag on ShowMember before pushing the reloaded member into the
		// fragment.
		ShowMember.IS_DIRTY = Boolean.TRUE;
		mParent.setMember(member);
		mParent.updateFields();
	}

	@Override
	public void processError(ObrorixUnexpectedException ex) {
		if (progress != null && progress.isShowing())
			progress.dismiss();

		DisplayErrorsKt.display(ex, progress);
	}

}
