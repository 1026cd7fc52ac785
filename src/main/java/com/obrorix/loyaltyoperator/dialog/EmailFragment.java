/*
 * Lets the user edit a member's email address and email opt-in from a ShowMember screen. The
 * positive button gets its listener in onShow, which keeps the dialog open while there are input
 * errors. A click first checks that a mandatory email is present and then that the format is
 * valid. It then checks the network and the linked-field rule. Only after all of these pass does
 * the host get setMember and updateMember.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

public class EmailFragment extends DialogFragment {
	// parametres de la fenetre
	private FidelityMember fm;
	private EditText editEmail;
	private CheckBox chkOptinEmail;
	private ShowMember parent;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The host must be a ShowMember and the arguments must hold "fm", or the cast or
		// getSerializable fails here.
		parent = (ShowMember) getActivity();
		
		Bundle args = getArguments();
		fm = (FidelityMember) args.getSerializable("fm");
		
		View textEntryView = View.inflate(parent, R.layout.dialog_email, null);
		editEmail = (EditText) textEntryView.findViewById(R.id.editEmail);
		editEmail.setText(fm.getEmail());
		chkOptinEmail = (CheckBox) textEntryView.findViewById(R.id.chkOptinEmail);
		chkOptinEmail.setChecked(fm.getEmailoptin());
		
		editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next key hides the keyboard and moves focus to the opt-in box,
				// and returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_NEXT && editEmail.getVisibility() == View.VISIBLE) {
					LoUtil.hideKeyboard(getActivity(), editEmail);
					chkOptinEmail.requestFocus();
					return true;
				}
				return false;
			}
		});
		
		String option = getString(R.string.mobile_editEmail);
		// The mandatory flag is worked out once, when the dialog is built, not on each click.
		final boolean emailMandatory = LoUtil.checkMandatoryField(parent, "email", editEmail);

		final AlertDialog d = new AlertDialog.Builder(getActivity())
		.setTitle(option)
		.setPositiveButton(android.R.string.yes, null)
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
        .setView(textEntryView)
        .create();
		       
        // Default AlertDialog buttons dismiss on click, so the real handler is set on the shown
        // button instead of through the builder.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {
		    	d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View view) {
		                	String newEmail = editEmail.getText().toString().trim();
		
							if (emailMandatory && ObrorixUtil.isEmpty(newEmail)) {
								editEmail.setError(getString(R.string.Param_isMandatory));
								// Any rejected input also clears the opt-in box, so opt-in is
								// never kept without a valid address.
								chkOptinEmail.setChecked(false);
								return;
							} else if (!ObrorixUtil.isEmpty(newEmail)
									&& !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()
									&& !"-".equals(newEmail) && !"@".equals(newEmail)) {
								editEmail.setError(getString(R.string.error_input_value));
								chkOptinEmail.setChecked(false);
								return;
							} else if (NetworkUtil.isNetworkAvailable(parent)) {
								String oldEmail = fm.getEmail();
								fm.setEmail(newEmail);
								fm.setEmailoptin(chkOptinEmail.isChecked());
								// On failure only the email is put back and the dialog stays open
								// with the error shown.
								if (!CompParamController.checkMemberWithLinkedField(parent,
										LoUtil.getConnectedUser(parent), fm)) {
									fm.setEmail(oldEmail);
									editEmail.setError(getString(R.string.beanform_noLinkedData));
									return;
								}
								parent.setMember(fm);
								parent.updateMember();
							} else {
								LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
							}
		                	d.dismiss();
		                }
		            });
		    }
		});
        return d;
    }
}
