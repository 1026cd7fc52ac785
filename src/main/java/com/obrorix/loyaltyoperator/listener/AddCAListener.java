/*
 * Records a sales-amount (addCA) event for a member from a text field. onClick validates and
 * parses the amount, and asks for confirmation when it exceeds eight times the AVG_SALES_AMOUNT
 * parameter. processClick then builds the event, optionally tagged with the visible universe
 * spinners, and saves it asynchronously through SaveAdEvent. An OK reply starts a
 * GetFidelityMember refresh whose result replaces the parent's member and redraws its fields. The
 * progress dialog field is shared across these callbacks: shown in processClick and dismissed on
 * failure or after the refresh.
 */
package com.obrorix.loyaltyoperator.listener;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.thread.GetFidelityMember;
import com.obrorix.loyaltyoperator.thread.SaveAdEvent;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.view.IShowMember;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCAListener implements View.OnClickListener, SaveAdEventListener, GetFidelityMemberListener {

	private static final String TAG = "AddCAListener";
	
	private IShowMember parent = null;
	private FidelityMember fm = null;
	private EditText edit = null;
	
	private Spinner univ = null;
	private Spinner ssUniv = null;
	
	private ProgressDialog progress = null;
	
	/**
	 * Without spinners, the saved event never carries a univers or sparam key.
	 */
	public AddCAListener(IShowMember parent, FidelityMember fm, EditText edit) {
		this(parent, fm, edit, null, null);
	}
	
	public AddCAListener(IShowMember parent, FidelityMember fm, EditText edit, 
			Spinner univ, Spinner ssUniv) {
		this.parent = parent;
		this.fm = fm;
		this.edit = edit;
		
		this.univ = univ;
		this.ssUniv = ssUniv;
	}
	
	@Override
	public void onClick(View v) {

		final String text = edit.getText().toString();
		// Empty input marks the field as mandatory and stops before any dialog or request.
		if (ObrorixUtil.isEmpty(text)) {
			edit.setError(parent.getMContext().getString(R.string.Param_isMandatory));
			return;
		}

		// ctrl CA
		final Double montantCA;
		// A non-numeric amount is only logged; the field gets no error and nothing is sent.
		try {
			montantCA = Double.valueOf(text);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Erreur", e);
			return;
		}
						
		String avgSale = CompParamController.getParamValue(this.parent.getMContext(), this.fm, "AVG_SALES_AMOUNT");
		if (!ObrorixUtil.isEmpty(avgSale)) {

			Double dCoef = 8d;
			// Example: AVG_SALES_AMOUNT of 25 gives a threshold of 200, so 200 is saved at once
			// and 200.01 asks for confirmation first.
			Double valMin = Double.valueOf(avgSale) * dCoef;
			if (montantCA > valMin) {
				new AlertDialog.Builder(this.parent.getMContext())
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle("")
					.setMessage(R.string.badgage_controleCAavg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Confirming saves the same parsed amount; the No button just
									// closes the dialog and nothing is saved.
									processClick(montantCA);
									
								}
							}).setNegativeButton(android.R.string.no, null).show();
				
				// Returning here keeps the amount from being saved before the user answers the
				// dialog.
				return;
			}
		}
		
		// no blocage
		processClick(montantCA);
	}
	
	private void processClick(Double montantCA) {
		
		// Opened before the event is built so every failure path below can close it through
		// processSaveAdEvent.
		progress = ProgressDialog.show(parent.getMContext(), "", parent.getMContext().getText(R.string.mobile_loading));

		try {
			JSONObject jEvt = FidelityMemberController.createAdEvent(fm, montantCA, "addCA");

			// A spinner's value is added only when the spinner exists and is visible; hidden ones
			// add nothing to the event.
			if (univ!= null && univ.getVisibility() == View.VISIBLE) {
				jEvt.put("univers", univ.getSelectedItem().toString());
			}
			if (ssUniv!= null && ssUniv.getVisibility() == View.VISIBLE) {
				jEvt.put("sparam", ssUniv.getSelectedItem().toString());
			}

			SaveAdEvent savEvt = new SaveAdEvent(parent.getMContext(), this);
			savEvt.execute(jEvt);
		} catch (JSONException e) {
			// Build failures reuse the failure branch of processSaveAdEvent, which closes the
			// dialog and shows the generic error toast.
			processSaveAdEvent(null);
			Log.e(TAG, "Erreur JSON", e);
		} catch (ObrorixUnexpectedException e) {
			processSaveAdEvent(null);
			Log.e(TAG, "Erreur", e);
		}
		
	}
	
	@Override
	public void processSaveAdEvent(ObrorixApiReturn aar) {
		// The field is cleared after every reply, successful or not.
		edit.setText("");
		
		// A null reply or any code other than OK counts as failure; a non-empty server message
		// replaces the generic error text.
		if (aar==null || !"OK".equals(aar.getCode())) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			
			String msg = parent.getMContext().getString(R.string.LA_error);
			
			if (aar != null && !ObrorixUtil.isEmpty(aar.getMessage())) msg = aar.getMessage(); // message du serveur
			
			LoUtil.showErrorToast(parent.getMContext(), msg);
			return;
		} else {
			String msg = aar.getMessage();
			if (!ObrorixUtil.isEmpty(msg)) LoUtil.showInfoToast(parent.getMContext(), msg);
			
			GetFidelityMember refresh = new GetFidelityMember(parent.getMContext(), this);
			// The progress dialog stays open until this refresh reports back to
			// processGetFidelityMember.
			refresh.execute(fm.getId()); // refresh member
		}
		
	}
	

	@Override
	public void processGetFidelityMember(FidelityMember newFidelityMember) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		ShowMember.IS_DIRTY = true; // need sync
		
		// The refreshed member is set before updateFields so the redraw reads the new values.
		parent.setMember(newFidelityMember);
		parent.updateFields();
	}
	
	@Override
	public void processError(ObrorixUnexpectedException e) {
		// The progress dialog is handed to DisplayErrorsKt.display instead of being closed here.
		DisplayErrorsKt.display(e, progress);
	}
	
}
