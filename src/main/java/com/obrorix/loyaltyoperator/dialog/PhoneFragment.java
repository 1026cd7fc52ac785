/*
 * Edits a loyalty member's mobile number and SMS opt-in in a dialog hosted by ShowMember, with the
 * member passed in the "fm" argument. A CountryCodePicker bound to the phone field builds the full
 * number and validates it. The positive button gets its own listener once the dialog is shown, so
 * a failed check keeps the dialog open. On success the member is changed in place, checked against
 * linked fields, handed to the parent with setMember and saved with updateMember.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.hbb20.CountryCodePicker;

public class PhoneFragment extends DialogFragment {

	private CountryCodePicker ccp;
	private EditText editPhone;
    private CheckBox chkOptinSms;
	private ShowMember parent;
	private FidelityMember fm;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be a ShowMember, because setMember and updateMember are called on it
		// later.
		parent = (ShowMember) getActivity();

        // The arguments must hold the member under "fm"; this object is edited directly.
        fm = (FidelityMember) getArguments().getSerializable("fm");

		Group group = LoUtil.getConnectedGroup(parent);

		View v = View.inflate(parent, R.layout.dialog_phone, null);

		if (group.getAddress() != null) {
			group.getAddress().getCountry();
		}

		editPhone = v.findViewById(R.id.editPhone);

		ccp = v.findViewById(R.id.ccp);
		// Binding the field lets getFullNumber and isValidFullNumber read the digits typed
		// together with the selected country code.
		ccp.registerCarrierNumberEditText(editPhone);
		// A null or empty mobile is passed as an empty string.
		ccp.setFullNumber(fm.getMobile() != null && !fm.getMobile().equals("") ? fm.getMobile() : "");
		chkOptinSms = v.findViewById(R.id.chkOptinSms);
		editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Next on the keyboard hides it and moves focus to the opt-in box; returning true
				// consumes the action, and any other action falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT && editPhone.getVisibility() == View.VISIBLE) {
					LoUtil.hideKeyboard(getActivity(), editPhone);
					chkOptinSms.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		chkOptinSms.setChecked(fm.getSmsoptin());

		String title = getString(R.string.mobile_editPhone);

		// The positive listener is null here because AlertDialog's own handler would dismiss on
		// every click; the real handler is attached in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				})
				.setView(v)
				.create();  // don't show it yet, so Button can be modified

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton only returns the button once the dialog is shown, which is why this
				// runs in the show listener.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Own listener so the dialog stays open when validation fails
						String mobile = "";

						//GERE LE CAS DU TEL SELECTAIT MAIS PAS SAISI
						if (!ccp.getFullNumber().equals(ccp.getSelectedCountryCode())) {
							// Reached only when digits follow the country code. With code 33 and
							// an empty field, getFullNumber is just 33, so mobile stays empty
							// instead of saving a bare prefix.
							mobile = ccp.getFullNumber();
						}

						Log.d("PhoneFragment", mobile);
						//check format du mobile
						boolean formatOk = true;
						String mandatory = CustoController.getCustoValue(parent, "fidelityFidelityMember.#{memb.mobile}.mandatory");
						// Only the exact custom value "true" makes the mobile required; a missing
						// or other value leaves it optional.
						boolean isMandatory = "true".equals(mandatory);
						if (isMandatory && ObrorixUtil.isEmpty(mobile)) {
							editPhone.setError(getString(R.string.Param_isMandatory));
							formatOk = false;
							// Each failed check also unchecks the SMS opt-in box.
							chkOptinSms.setChecked(false);
						} else if ((isMandatory && !ccp.isValidFullNumber()) || (!ObrorixUtil.isEmpty(mobile) && !ccp.isValidFullNumber())) {
							// Reached when a required number is invalid, or an optional number was
							// typed but is invalid. An empty optional number passes and clears the
							// member's mobile.
							editPhone.setError(getString(R.string.error_input_value));
							formatOk = false;
							chkOptinSms.setChecked(false);
						}

						if (formatOk) {
							/* Check du reseau */
							if (NetworkUtil.isNetworkAvailable(parent)) {
								// The old mobile is kept so it can be put back if the linked-field
								// check rejects the member; only the mobile is restored, and the
								// opt-in set next stays on fm.
								String oritel = fm.getMobile();
								fm.setMobile(mobile);
								fm.setSmsoptin(chkOptinSms.isChecked());

								/* on check les champs  liés */
								boolean linkedFieldOk = CompParamController.checkMemberWithLinkedField(parent, LoUtil.getConnectedUser(parent), fm);
								if (!linkedFieldOk) {
									fm.setMobile(oritel); /* on repasse ancien phone */
									// On rejection the dialog stays open with the error on the
									// phone field.
									editPhone.setError(getString(R.string.beanform_noLinkedData));
								} else {
									// The edited member is handed to the activity before
									// updateMember runs, then the dialog closes.
									parent.setMember(fm);
									parent.updateMember();
									dialog.dismiss();
								}
							} else {
								// Without a network the dialog closes with a toast and fm is left
								// untouched.
								LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
								dialog.dismiss();
							}
						}

					}
				});
			}
		});

		return dialog;
	}
}
