/*
 * Hosts up to three sections for one member: a CA section (CAFragment), a credit section and a
 * points section, each placed only when the matching CompParamManager check reports it as
 * displayed. onAttach keeps the ShowMember host and onCreateView reads the member and the
 * connected group. onViewCreated then decides which sections to place into their zones, and the
 * getters let callers reach the fragments that were created.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.controller.CompParamManager;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.viewpagerindicator.CountedFragment;

public class ActionFragment extends CountedFragment {

    /**
     * Cast in onAttach, so this fragment can only be attached to a ShowMember activity; any other
     * host throws ClassCastException.
     */
    private ShowMember mActivity;
    /**
     * Read from the "fm" argument in onCreateView, so callers must supply that argument.
     */
    private FidelityMember fm;
    /**
     * Each section reference stays null when its section is not displayed, and also before
     * onViewCreated runs, so callers of the getters must handle null.
     */
    private CAFragment caFragment;
    private CreditFragment creditFragment;
    private PointFragment pointFragment;
    private Group group;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (ShowMember) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.action_fragment, container, false);

        fm = (FidelityMember) getArguments().getSerializable("fm");

        // Only the CA section receives this group.
        group = LoUtil.getConnectedGroup(mActivity);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CompParamManager compParamManager = new CompParamManager(requireContext());

        if (compParamManager.manageCA(fm, null).getAffichage()) {
            // getFragmentManager() is the manager this fragment belongs to, so the sections are
            // added there but into containers inside this fragment's layout; this is why it runs
            // in onViewCreated, after those containers exist.
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            caFragment = new CAFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("fm", fm);
            bundle.putSerializable("group", group);
            caFragment.setArguments(bundle);
            // replace means a repeated onViewCreated swaps in a fresh CAFragment rather than
            // adding a second one.
            tran.replace(R.id.fragmentCAZone, caFragment);
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.commit();

        }

        // The three checks are independent, so any combination of sections, including none, can
        // appear, and each uses its own transaction.
        if (compParamManager.manageCredit(fm, null).getAffichage()) {
            FragmentTransaction tran1 = getFragmentManager().beginTransaction();
            creditFragment = new CreditFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("fm", fm);
            creditFragment.setArguments(bundle);
            tran1.replace(R.id.fragmentCreditZone, creditFragment);
            tran1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran1.commit();

        }
        // Logging only: it reads MANAGE_PT through CompParamController, while the decision below
        // comes from CompParamManager.managePt.
        Log.d("ActionFragment", "MANAGE_PT true ? : " + CompParamController.isParamTrue(mActivity, fm, "MANAGE_PT"));

        if (compParamManager.managePt(fm, null).getAffichage()) {
            FragmentTransaction tran2 = getFragmentManager().beginTransaction();
            pointFragment = new PointFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("fm", fm);
            pointFragment.setArguments(bundle);
            tran2.replace(R.id.fragmentPtZone, pointFragment);
            tran2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran2.commit();
        }
    }

    public CAFragment getCaFragment() {
        return caFragment;
    }

    public CreditFragment getCreditFragment() {
        return creditFragment;
    }

    public PointFragment getPointFragment() {
        return pointFragment;
    }
}
