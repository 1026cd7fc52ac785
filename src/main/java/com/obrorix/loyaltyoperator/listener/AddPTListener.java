/*
 * Adds or removes loyalty points for a member shown in a CityFragment. onClick parses the point
 * count from the text field, negates it when built with remove, and saves an addPoint event
 * through SaveAdEvent. An OK reply triggers a GetFidelityMember refresh whose result replaces the
 * fragment's member and redraws it. Every step shares the one progress dialog opened in onClick.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class AddPTListener implements View.OnClickListener, SaveAdEventListener, GetFidelityMemberListener {

	private static final String TAG = "AddPTListener";
	
	private final CityFragment parent;
	private final FidelityMember fm;
	private final EditText edit;
	/**
	 * When true the typed count is sent negated, so typing 5 saves -5.
	 */
	private final boolean remove;
	
	private ProgressDialog progress;
	
	public AddPTListener(CityFragment parent, FidelityMember fm, EditText edit, boolean remove) {
		this.parent = parent;
		this.fm = fm;
		this.edit = edit;
		this.remove = remove;
	}
	
	@Override
	public void onClick(View v) {

		final String text = edit.getText().toString();
		if (ObrorixUtil.isEmpty(text)) {
			edit.setError(parent.getString(R.string.Param_isMandatory));
			return;
		}
				
		// This dialog is dismissed by an unreadable number or event, by processSaveAdEvent on
		// failure, by processGetFidelityMember after the refresh, or by processError.
		progress = ProgressDialog.show(parent.getActivity(), "", parent.getString(R.string.mobile_loading));		

		Double nb;
		try {
			// An unparsable count closes the dialog and shows an input error on the field instead
			// of sending anything.
			nb = Double.valueOf(text);
		} catch (NumberFormatException e) {
			progress.dismiss();
			edit.setError(parent.getString(R.string.error_input_value));
			return;
		}
		if (remove) {
			nb = -nb;
		}

		try {
			// The signed count becomes the event amount; if the event cannot be built, the generic
			// error toast is shown and nothing is saved.
			JSONObject jEvt = FidelityMemberController.createAdEvent(fm, nb, "addPoint");

			SaveAdEvent savEvt = new SaveAdEvent(parent.getActivity(), this);
			savEvt.execute(jEvt);
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "Erreur", e);
			progress.dismiss();
			LoUtil.showErrorToast(parent.getActivity(), parent.getString(R.string.LA_error));
		}
	}

	@Override
	public void processSaveAdEvent(ObrorixApiReturn aar) {
		// The field resets to 1 after every reply, successful or not.
		edit.setText("1");
		
		// A null reply or a non-OK code is failure; a non-empty server message replaces the
		// generic error text.
		if (aar==null || !"OK".equals(aar.getCode())) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			
			String msg = parent.getString(R.string.LA_error);
			
			if (aar != null && !ObrorixUtil.isEmpty(aar.getMessage())) msg = aar.getMessage(); // message du serveur
			
			LoUtil.showErrorToast(parent.getActivity(), msg);
			return;
		} else {
			String msg = aar.getMessage();
			if (!ObrorixUtil.isEmpty(msg)) LoUtil.showInfoToast(parent.getActivity(), msg);
			
			GetFidelityMember refresh = new GetFidelityMember(parent.getActivity(), this);
			// The dialog stays open until this refresh reaches processGetFidelityMember.
			refresh.execute(fm.getId()); // refresh member
		}
		
	}
	

	@Override
	public void processGetFidelityMember(FidelityMember newFidelityMember) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		ShowMember.IS_DIRTY = true; // need sync
		
		parent.setMember(newFidelityMember);
		parent.updateFields();
	}
	
	@Override
	public void processError(ObrorixUnexpectedException e) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		// Errors from either task are shown against the edit field after the dialog is closed.
		DisplayErrorsKt.display(e, edit);
	}
	
}
