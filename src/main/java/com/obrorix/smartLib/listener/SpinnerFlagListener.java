/*
 * Spinner selection listener that looks up the Country at the selected position and hands it to
 * processEdit. The field and parameter names suggest the country list backs the spinner.
 */
package com.obrorix.smartLib.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrorix.smartLib.bean.Country;

import java.util.List;

@Deprecated
public class SpinnerFlagListener implements AdapterView.OnItemSelectedListener {

    private List<Country> countries;
    private EditText editNumber;
    private Spinner spinnerFlag;

    public SpinnerFlagListener(EditText editNumber, Spinner spinnerFlag, List<Country> countries) {
        this.editNumber = editNumber;
        this.countries = countries;
        this.spinnerFlag = spinnerFlag;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes countries directly, so the list must have at least as many entries as
        // the spinner and the same order. A shorter list throws IndexOutOfBoundsException, and a
        // different order selects the wrong country.
        processEdit(countries.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void processEdit(Country country) {

    }
}
