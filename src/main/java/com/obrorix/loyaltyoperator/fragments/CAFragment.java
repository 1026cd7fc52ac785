/*
 * Shows the CA input for a member inside a ShowMember activity: an amount field, optional spinners
 * filled from company parameters, and a button whose clicks go to AddCAListener. The input is
 * built only when adding is allowed for the member and the stored mode is not PRESENTATION;
 * otherwise the whole section is hidden. getValue and updateMember implement
 * ShowMember.FragmentInteraction, returning the typed amount and clearing it.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.controller.CompParamManager;
import com.obrorix.loyaltyoperator.listener.AddCAListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.List;

/**
 * This fragment is used to manage CA of a member
 */
public class CAFragment extends Fragment implements ShowMember.FragmentInteraction {

    /**
     * Set in onCreateView and used as the context for preferences, parameters and keyboard
     * handling.
     */
    private Activity mActivity;

    /**
     * These views stay null when the input section is not built, so any method that touches them
     * depends on the branch taken in onCreateView.
     */
    private EditText editCA;
    private Button btnCA;
    private Spinner spUnivCA;
    private Spinner spSUnivCA;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ca_fragment, container, false);
        mActivity = getActivity();
        ShowMember showMemberActivity = (ShowMember) getActivity();
        FidelityMember fm = (FidelityMember) getArguments().getSerializable("fm");

        final View layout = view.findViewById(R.id.ca_layout);

        // The mode preference defaults to PRESENTATION, so on a device where it was never set the
        // input section is hidden.
        String mode = ObrorixUtil.getPreferences(mActivity, "mode", "PRESENTATION");

        if (new CompParamManager(requireContext()).manageCA(fm, null).getAjout() && !"PRESENTATION".equals(mode)) {
            TextView titleCA = (TextView) view.findViewById(R.id.titleCA);

            editCA = (EditText) view.findViewById(R.id.editCA);

            btnCA = (Button) view.findViewById(R.id.btnCA);

            spUnivCA = (Spinner) view.findViewById(R.id.spUnivCA);

            spSUnivCA = (Spinner) view.findViewById(R.id.spSUnivCA);

            // Enter is handled on key up only; key down returns false and passes through. When
            // either spinner is visible it opens spUnivCA, otherwise it clicks the add button;
            // then it hides the keyboard and consumes the event.
            editCA.setOnKeyListener((v, keyCode, event) -> {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {

                        // Perform action on key press
                        if ((spUnivCA.getVisibility() == View.VISIBLE) || (spSUnivCA.getVisibility() == View.VISIBLE)) {
                            spUnivCA.performClick();
                        } else btnCA.performClick();

                        LoUtil.hideKeyboard(mActivity, editCA);

                        return true;
                    }
                    return false;
                });

            // Each spinner is made visible and filled only when its MANAGE_ parameter is true,
            // with entries taken from the matching list parameter.
            if (CompParamController.isParamTrue(mActivity, fm, "MANAGE_UNIV_CA")) {
                spUnivCA.setVisibility(View.VISIBLE);
                List<String> listUnivCA = CompParamController.getParamList(mActivity, fm, "UNIV_CA");
                ArrayAdapter<String> dataAdapterUnivCA = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, listUnivCA);
                dataAdapterUnivCA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spUnivCA.setAdapter(dataAdapterUnivCA);
            }

            if (CompParamController.isParamTrue(mActivity, fm, "MANAGE_SSUNIV_CA")) {
                spSUnivCA.setVisibility(View.VISIBLE);

                List<String> listSUnivCA = CompParamController.getParamList(mActivity, fm, "SSUNIV_CA");
                ArrayAdapter<String> dataAdapterSUnivCA = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, listSUnivCA);
                dataAdapterSUnivCA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spSUnivCA.setAdapter(dataAdapterSUnivCA);
            }

            // Network availability is checked once, at creation; nothing here enables the button
            // again if the network returns later.
            if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                btnCA.setEnabled(false);
            }

            // The listener receives the views themselves rather than their current values.
            btnCA.setOnClickListener(new AddCAListener(showMemberActivity, fm, editCA, spUnivCA, spSUnivCA));

            // Uses the custom label for key mot.CA, falling back to the title text from the
            // layout.
            titleCA.setText(CustoController.getCustoValue(mActivity, "mot.CA", titleCA.getText().toString()));
        } else {
            layout.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Returns null for an empty field, otherwise parses the text with Double.valueOf: "12.5" gives
     * 12.5, while text such as "12,5" throws NumberFormatException. It assumes editCA exists, that
     * is, that the input section was built.
     */
    @Override
    public Double getValue() {
        String value = editCA.getText().toString();
        if (!ObrorixUtil.isEmpty(value)) {
            return Double.valueOf(value);
        } else return null;
    }

    @Override
    public void updateMember(FidelityMember fm) {
        // The null check covers the case where the input section was hidden and editCA was never
        // set; the member argument itself is not used.
        if (editCA != null)
            editCA.setText("");
    }
}
