/*
 * Loads a member's catalog items in the background, shows them in a list and shows their count on
 * the pager tab. updateMember starts GetMemberItems, and processGetItems fills the list, sends
 * item clicks to OnCityGiftClickListener and then starts GetMemberGifts, whose result
 * processMemberGifts only logs. Errors from the loaders go to processError, which displays them.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.adapter.ItemAdapter;
import com.obrorix.loyaltyoperator.listener.GetMemberGiftsListener;
import com.obrorix.loyaltyoperator.listener.GetMemberItemsListener;
import com.obrorix.loyaltyoperator.listener.OnCityGiftClickListener;
import com.obrorix.loyaltyoperator.thread.GetMemberGifts;
import com.obrorix.loyaltyoperator.thread.GetMemberItems;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.viewpagerindicator.CountedFragment;

import java.util.List;

/**
 * Lists the catalog items available to a member.
 */
public class CatalogFragment extends CountedFragment implements GetMemberItemsListener, GetMemberGiftsListener {

    /**
     * Null until onCreateView runs; updateMember checks it so no load starts before the views
     * exist.
     */
    private Activity mActivity;

    private ListView lv;
    private ProgressBar progress;
    /**
     * Read once from the "fm" argument; the click listener and the gift lookup use this field, not
     * the member later passed to updateMember.
     */
    private FidelityMember fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        mActivity = getActivity();
        progress = (ProgressBar) view.findViewById(R.id.progressItems);
        // Get ListView object from xml
        lv = (ListView) view.findViewById(R.id.lvCatalog);
        // The ListView shows this empty view by itself whenever the adapter has no items.
        lv.setEmptyView(view.findViewById(R.id.emptyList));
        fm = (FidelityMember) getArguments().getSerializable("fm");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load happens here, after every view from onCreateView is in place.
        updateMember(fm);
    }

    /**
     * Update member catalog
     *
     * @param fm - updated FidelityMember
     */
    public void updateMember(FidelityMember fm) {
        // do nothing if fragment is not attached
        if (mActivity == null) return;

        if (progress != null)
            progress.setVisibility(View.VISIBLE);

        // The member passed in is used only for this item request.
        GetMemberItems getItems = new GetMemberItems(mActivity, this);
        getItems.execute(fm);
    }

    @Override
    public void processGetItems(List<Item> items) {
        if (progress != null)
            progress.setVisibility(View.GONE);

        // A new adapter replaces the previous one on each load, so a reload shows only the latest
        // items.
        ItemAdapter adapter = new ItemAdapter(mActivity, R.layout.item_gift, items);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new OnCityGiftClickListener(mActivity, fm, items));

        // getTvCount may be null when no count view is provided. With items, for example 3, the
        // count is shown through the integer_value string; with none it is hidden.
        if (getTvCount() != null) {
            if (items.size() > 0) {
                getTvCount().setVisibility(View.VISIBLE);
                getTvCount().setText(getString(R.string.integer_value, items.size()));
            } else {
                getTvCount().setVisibility(View.GONE);
            }
        }

        // Gifts are requested only from here, after items arrive, and the connected group is read
        // again for each request.
        GetMemberGifts getMemberGifts = new GetMemberGifts(mActivity, this, fm, LoUtil.getConnectedGroup(mActivity));
        getMemberGifts.execute();
    }

    @Override
    public void processError(ObrorixUnexpectedException e) {
        DisplayErrorsKt.display(e, mActivity);
    }

    @Override
    public void processMemberGifts(List<FidResa> gifts) {

        // The gifts are only counted in the log; nothing is displayed.
        Log.d("-=-=-=-=-=-=-=-=-=-", "Resa count : " + gifts.size());

    }
}
