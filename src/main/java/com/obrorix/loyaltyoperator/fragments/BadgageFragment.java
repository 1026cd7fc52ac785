/*
 * Displays the static tapacard layout and has no behaviour of its own; unlike the other fragments
 * here it extends the platform android.app.Fragment, so it must be managed by the platform
 * fragment manager.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrorix.loyaltyoperator.R;

public class BadgageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tapacard, container, false);
    }
}
