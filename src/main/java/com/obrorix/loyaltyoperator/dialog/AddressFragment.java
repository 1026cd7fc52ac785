/*
 * Dialog for editing a member's postal address. It reads the member from the "fm" argument,
 * prefills the text fields and the country spinner, and records which fields are mandatory. On OK
 * it validates the input, writes the values into the member's Address and hands the member back to
 * the ShowMember activity to save. Without a network connection it closes and shows an error toast
 * instead. The host must be ShowMember, and the arguments must hold a FidelityMember under "fm".
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.CountryAdapter;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

public class AddressFragment extends DialogFragment {
    private ShowMember parent;
    private EditText editLine1;
    private EditText editLine2;
    private EditText editZipCode;
    private EditText editTown;
    private Spinner spinnerCountry;

    private FidelityMember fm;

    public AddressFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        parent = (ShowMember) this.getActivity();
        // Arguments must have been set with a serializable FidelityMember under "fm" before the
        // dialog is shown.
        fm = (FidelityMember) this.getArguments().getSerializable("fm");

        View addressDialog = View.inflate(parent, R.layout.dialog_address, null);
        editLine1 = (EditText) addressDialog.findViewById(R.id.editLine1);
        editLine2 = (EditText) addressDialog.findViewById(R.id.editLine2);
        editZipCode = (EditText) addressDialog.findViewById(R.id.editZipCode);
        editTown = (EditText) addressDialog.findViewById(R.id.editTown);
        spinnerCountry = (Spinner) addressDialog.findViewById(R.id.spinnerCountry);

        // The saved language is passed to the adapter; it is "" when the preference is unset.
        String lang = ObrorixUtil.getPreferences(parent, "default_lang", "");
        CountryAdapter adapter = new CountryAdapter(parent, android.R.layout.simple_spinner_item, lang);
        spinnerCountry.setAdapter(adapter);

        String defaultCountry = "FR";
        // Falls back to "FR" both when the member has no address and, on the next line, when the
        // address has no country. For example, an Address whose country is null selects "FR".
        String selectedCountry = (fm.getAddress() != null) ? fm.getAddress().getCountry() : defaultCountry;
        selectedCountry = selectedCountry != null ? selectedCountry : defaultCountry;
        spinnerCountry.setSelection(adapter.getPosition(selectedCountry));

        if (fm.getAddress() != null) {
            editLine1.setText(fm.getAddress().getLine1());
            editLine2.setText(fm.getAddress().getLine2());
            editZipCode.setText(fm.getAddress().getZip());
            editTown.setText(fm.getAddress().getTown());
        }

        // Each returned flag is captured by the OK handler below. The country check's result is
        // not kept, so it takes no part in validation.
        boolean mandatoryLine1 = LoUtil.checkMandatoryField(parent, "address.line1", editLine1);
        boolean mandatoryLine2 = LoUtil.checkMandatoryField(parent, "address.line2", editLine2);
        boolean mandatoryZip = LoUtil.checkMandatoryField(parent, "address.zip", editZipCode);
        boolean mandatoryTown = LoUtil.checkMandatoryField(parent, "address.town", editTown);
        LoUtil.checkMandatoryField(parent, "address.country", (TextView) addressDialog.findViewById(R.id.txtCountry));

        String title = getString(R.string.mobile_editAddressMember);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(addressDialog)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // When offline, the dialog closes and the edits are discarded without
                        // touching the member.
                        if (NetworkUtil.isNetworkAvailable(parent)) {
                            String line1 = editLine1.getText().toString();
                            String line2 = editLine2.getText().toString();
                            String zip = editZipCode.getText().toString();
                            String town = editTown.getText().toString();

                            // An empty Address is created before validation, so even a rejected
                            // attempt leaves the member with a non-null Address.
                            if (fm.getAddress() == null)
                                fm.setAddress(new Address());

                            // Every field is checked instead of stopping at the first failure, so
                            // all missing mandatory fields show their errors at once.
                            Boolean mandatoryError = false;
                            if (mandatoryLine1 && ObrorixUtil.isEmpty(line1)) {
                                editLine1.setError(getString(R.string.Param_isMandatory));
                                mandatoryError = true;
                            }

                            if (mandatoryLine2 && ObrorixUtil.isEmpty(line2)) {
                                editLine2.setError(getString(R.string.Param_isMandatory));
                                mandatoryError = true;
                            }

                            if (mandatoryZip && ObrorixUtil.isEmpty(zip)) {
                                editZipCode.setError(getString(R.string.Param_isMandatory));
                                mandatoryError = true;
                            }

                            if (mandatoryTown && ObrorixUtil.isEmpty(town)) {
                                editTown.setError(getString(R.string.Param_isMandatory));
                                mandatoryError = true;
                            }

                            if (!mandatoryError) {
                                fm.getAddress().setLine1(line1);
                                fm.getAddress().setLine2(line2);
                                fm.getAddress().setZip(zip);
                                fm.getAddress().setTown(town);
                                // The cast requires the country adapter's items to be Strings.
                                fm.getAddress().setCountry((String) spinnerCountry.getSelectedItem());

                                // The member is replaced on the activity before updateMember runs.
                                // The dialog is dismissed only after both calls.
                                parent.setMember(fm);
                                parent.updateMember();
                                alertDialog.dismiss();
                            }
                        } else {
                            alertDialog.dismiss();
                            LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

}
