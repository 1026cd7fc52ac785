/*
 * Collects a card number, name and first name for a member search, checks their lengths and, on
 * lookup, places a MembersFragment carrying the search criteria in frameLayout2. Validation stops
 * at the first field that fails, in the order card number, name, first name, and shows the error
 * on that field.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.util.ObrorixUtil;

public class AdvanceSearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the advance_search layout
        View view = inflater.inflate(R.layout.advance_search, container, false);

        final EditText editCardNumber = (EditText) view.findViewById(R.id.editCardNumber);

        final EditText editName = (EditText) view.findViewById(R.id.editName);

        final EditText editFirstname = (EditText) view.findViewById(R.id.editFirstname);

        Button buttonLookUp = (Button) view.findViewById(R.id.button_lookup);

        buttonLookUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is accepted, but a non-empty one must meet a minimum length: 5
                // characters for the card number and 3 for name and first name. For example, card
                // number "AB12" has 4 characters, so it sets an error on that field and no search
                // is started.
                String name = editName.getText().toString();
                String firstname = editFirstname.getText().toString();
                String cardNumber = editCardNumber.getText().toString();

                if (ObrorixUtil.isEmpty(cardNumber)) {

                } else if (cardNumber.length() < 5) {
                    editCardNumber.setError(getString(R.string.badgage_errorCaract));
                    return;
                }

                if (ObrorixUtil.isEmpty(name)) {

                } else if (name.length() < 3) {
                    editName.setError(getString(R.string.badgage_errorCaract));
                    return;
                }

                if (ObrorixUtil.isEmpty(firstname)) {

                } else if (firstname.length() < 3) {
                    editFirstname.setError(getString(R.string.badgage_errorCaract));
                    return;
                }

                FragmentTransaction tran = getFragmentManager().beginTransaction();
                MembersFragment membersFragment = new MembersFragment();

                Bundle bundle = new Bundle();
                // All three criteria are always sent, even for empty fields. The card number is
                // upper-cased and compared for equality, while name and first name match by
                // prefix.
                Criteria[] crit = new Criteria[]{
                        new Criteria("cardnumber", cardNumber.toUpperCase(), Criteria.OP_EQ),
                        new Criteria("name", name, Criteria.OP_STARTS_WITH),
                        new Criteria("firstname", firstname, Criteria.OP_STARTS_WITH)};

                bundle.putSerializable("crit", crit);
                // Both flags tell MembersFragment that the criteria come from this advanced
                // search.
                bundle.putBoolean("fromSearch", true);
                bundle.putBoolean("fromAdvancedSearch", true);

                membersFragment.setArguments(bundle);
                // frameLayout2 must exist in the view hierarchy served by the manager this
                // fragment belongs to.
                tran.replace(R.id.frameLayout2, membersFragment);
                tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tran.commit();

            }
        });

        return view;
    }
}
