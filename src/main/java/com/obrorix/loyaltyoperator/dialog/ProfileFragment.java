/*
 * Edits a member's gender, last name and first name in a dialog hosted by ShowMember, with the
 * member passed in the "fm" argument. genderDef maps the localized labels shown in the spinner to
 * stored gender codes. It is used both to preselect the spinner from the member's code and to turn
 * the chosen label back into a code. Both buttons get their own listeners once the dialog is
 * shown. The positive one validates all fields, writes them to fm and passes it to the parent with
 * setMember, then updateMember.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends DialogFragment {

	private EditText editName, editFirstname;
	private AppCompatSpinner spinnerGender;
	private ShowMember parent;
	/**
	 * Keys are localized labels and values are stored codes; the unknown label maps to an empty
	 * string, which the gender check treats as missing.
	 */
	private Map<String, String> genderDef = new HashMap<>();
	private FidelityMember fm;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		parent = (ShowMember) getActivity();

		fm = (FidelityMember) getArguments().getSerializable("fm");

		View v = View.inflate(parent, R.layout.dialog_profile, null);

		// The spinner's items must be these same label strings, because both lookups below go by
		// item text.
		genderDef.put(parent.getString(R.string.mot_unknown), "");
		genderDef.put(parent.getString(R.string.mot_mister), "M");
		genderDef.put(parent.getString(R.string.mot_madam), "MME");
		genderDef.put(parent.getString(R.string.mot_miss), "MELLE");
		genderDef.put(parent.getString(R.string.mot_company), "COMPANY");

		spinnerGender = v.findViewById(R.id.spinnerGender);
		editName = v.findViewById(R.id.editName);
		editFirstname = v.findViewById(R.id.editFirstname);

		String gender = fm.getGender();
		// A null or empty gender leaves the spinner at its default selection.
		if (gender != null && !"".equals(gender)) {
			for (int i = 0; i < spinnerGender.getAdapter().getCount(); i++) {
				String key = (String) spinnerGender.getAdapter().getItem(i);
				// For example, code MME matches the label of mot_madam and selects that position;
				// the codes are distinct, so at most one item matches.
				if (genderDef.get(key).equals(gender)) {
					spinnerGender.setSelection(i);
				}
			}
		}

		editName.setText(fm.getName());
		editFirstname.setText(fm.getFirstname());

		String title = getString(R.string.mobile_editMember);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				// Both builder listeners are placeholders; the real click handlers are set in
				// onShow and replace the default dismiss-on-click.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setView(v)
			.create();  // don't show it yet, so Button can be modified

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Own listener so the dialog stays open when validation fails
						boolean formatOk = true;

						// The selected label is mapped back to its code, so unknown gives an empty
						// string.
						String genderTmp = genderDef.get(spinnerGender.getSelectedItem().toString());
						String nom = editName.getText().toString().trim();
						String prenom = editFirstname.getText().toString().trim();

						/* Gestion du genre */
						boolean isGenderMandatory = LoUtil.checkMandatoryField(parent, "gender", null);
						// Gender is required only when this check reports the field as mandatory;
						// a failure shows a toast because the spinner has no error slot.
						if (isGenderMandatory && ObrorixUtil.isEmpty(genderTmp)) {
							LoUtil.showErrorToast(parent, getString(R.string.mot_gender) + " - " + getString(R.string.Param_isMandatory));
							formatOk = false;
						}
						/* Nom */
						if (ObrorixUtil.isEmpty(nom)) {
							// All three checks run before anything is decided, so every invalid
							// field shows its error at once.
							editName.setError(getString(R.string.Param_isMandatory));
							formatOk = false;
						}
						/* Prenom */
						if (ObrorixUtil.isEmpty(prenom)) {
							editFirstname.setError(getString(R.string.Param_isMandatory));
							formatOk = false;
						}

						if (formatOk) {
							/* Check du reseau */
							if (NetworkUtil.isNetworkAvailable(parent)) {
								// fm changes only after validation and a network check pass;
								// without a network it is left as it was and the dialog closes
								// with a toast.
								fm.setGender(genderTmp);
								fm.setName(nom);
								fm.setFirstname(prenom);

								parent.setMember(fm);
								parent.updateMember();
								dialog.dismiss();
							} else {
								LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
								dialog.dismiss();
							}
						}
					}
				});
				// The negative button also gets its own listener, which just dismisses.
				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			}
		});

		return dialog;
	}
}
