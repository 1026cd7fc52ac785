/*
 * Adds or removes credit when clicked. The amount comes from an EditText and is sent as an
 * "addCredit" event through SaveAdEvent. On success, the member is reloaded with GetFidelityMember
 * and the CityFragment is refreshed. Input errors are shown on the field itself. One
 * ProgressDialog spans both tasks and is closed on failure, after the reload, or in processError.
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

public class RemoveCreditListener implements View.OnClickListener, SaveAdEventListener, GetFidelityMemberListener {

	private static final String	TAG	   = "RemoveCreditListener";

	private final FidelityMember		fm;
	private final CityFragment			parent;
	private final EditText		  		edit;
	private ProgressDialog				progress;

	/**
	 * Sets the sign of the amount sent; see the negation in onClick.
	 */
	private final boolean	  			add;

	public RemoveCreditListener(CityFragment parent, FidelityMember fm, EditText edit, boolean add) {
		this.parent = parent;
		this.fm = fm;
		this.edit = edit;
		this.add = add;
	}

	public void onClick(View v) {
		String input = edit.getText().toString();

		// Empty input sets a field error and returns before the progress dialog opens.
		if (ObrorixUtil.isEmpty(input)) {
			edit.setError(parent.getString(R.string.Param_isMandatory));
			return;
		}
		
		// The dialog opens before parsing, so the parse failure below must close it.
		progress = ProgressDialog.show(parent.getActivity(), "", parent.getString(R.string.mobile_loading));
		
		// Text that is not a number is refused on the field.
		Double value;
		try {
			value = Double.parseDouble(input);
		} catch (NumberFormatException e) {
			progress.dismiss();
			edit.setError(parent.getString(R.string.error_input_value));
			return;
		}

		if(add) {
			// Together with the -value below, this decides the sign. With add true, an input of 5
			// becomes -5 here and is sent as 5. With add false, it is sent as -5.
			value = -value;
		}
		
		try {
			JSONObject json = FidelityMemberController.createAdEvent(fm, -value, "addCredit");
			SaveAdEvent s = new SaveAdEvent(parent.getActivity(), this);
			s.execute(json);
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "Erreur", e);
			progress.dismiss();
			LoUtil.showErrorToast(parent.getActivity(), parent.getString(R.string.LA_error));
		}
	}

	@Override
	public void processSaveAdEvent(ObrorixApiReturn aar) {
		// The field is cleared whatever the result.
		edit.setText("");
		
		// Only the code "OK" counts as success. A null return or any other code shows an error.
		if (aar != null && "OK".equals(aar.getCode())) {
			String msg = aar.getMessage();
			if (!ObrorixUtil.isEmpty(msg)) {
				LoUtil.showInfoToast(parent.getActivity(), msg);
			}
			
			// The progress dialog stays open until processGetFidelityMember closes it.
			GetFidelityMember d = new GetFidelityMember(parent.getActivity(), this);
			d.execute(fm.getId());
		}else {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			
			String errorMsg = parent.getString(R.string.LA_error);
			// A non-empty server message replaces the generic error text.
			if(aar != null && !ObrorixUtil.isEmpty(aar.getMessage())){
				errorMsg = aar.getMessage();
			} 
			
			LoUtil.showErrorToast(parent.getActivity(), errorMsg);
		}
	}
	
	@Override
	public void processGetFidelityMember(FidelityMember member) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// Sets the shared static flag on ShowMember, then hands the reloaded member to the
		// fragment and redraws its fields.
		ShowMember.IS_DIRTY = Boolean.TRUE;
		parent.setMember(member);
		parent.updateFields();
	}

	@Override
	public void processError(ObrorixUnexpectedException ex) {
		if (progress != null && progress.isShowing())
			progress.dismiss();

		DisplayErrorsKt.display(ex, progress);
	}

}
