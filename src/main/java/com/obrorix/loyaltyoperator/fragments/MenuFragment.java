/*
 * Builds the side menu of BadgerActivity and swaps the fragment shown in frameLayout2 according to
 * the item tapped. The item labels come from the menu_items array. The gift card entry is dropped
 * when the connected user lacks the "giftcard.addCard" credential. Adding a member can be switched
 * off by a customization value or by a group parameter. Both flags are computed once, when the
 * view is created, and checked on each click.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obrorix.loyaltyoperator.BadgerActivity;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.adapter.MenuAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CustoController;

import java.util.Arrays;
import java.util.List;

public class MenuFragment extends Fragment {

	private MenuAdapter adapter;
	private BadgerActivity badger;
	private boolean canAddMember = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Group connectedGroup;
		// The badger field is assigned inside this call. The host must be a BadgerActivity for the
		// cast to succeed.
		connectedGroup = LoUtil.getConnectedGroup(badger = (BadgerActivity) getActivity());
		final User connectedUser = LoUtil.getConnectedUser(badger);

		View view = inflater.inflate(R.layout.menu, container, false);
		List<String> values = Arrays.asList(getResources().getStringArray(R.array.menu_items));
		boolean canAddGiftCard = CompParamController.isCredentialUsable(requireContext(), connectedUser, "giftcard.addCard");
		Log.d("MenuFragment", "canAddGiftCard : " + canAddGiftCard);
		if (!canAddGiftCard) {
			// Only the last entry is removed, so the gift card label must stay last in menu_items.
			// With five labels, four remain, at positions 0 to 3.
			values = values.subList(0, values.size() - 1); // Pas de GiftCard
		}
		ListView listView = view.findViewById(R.id.listView1);
		adapter = new MenuAdapter(getActivity(), values);
		listView.setAdapter(adapter);

		Bitmap bitmap = LoUtil.loadBitmap(getActivity(), "IMAGE_PARTNER");
		ImageView imgPartner = view.findViewById(R.id.imgPartner);
		if (bitmap != null)
			imgPartner.setImageBitmap(bitmap);

		// When the customization value for "menu_card.addMember" is set to an empty string, the
		// add-member item is disabled.
		if ("".equals(CustoController.getCustoValue(badger,
				"menu_card.addMember", null))) {
			canAddMember = false;
		} else if (connectedGroup != null
				&& CompParamController.isEditable(getActivity(), connectedGroup.getId(),
						"CREDENTIAL", "Fidelity.newMember")) {
			canAddMember = false;
		}

		listView.setOnItemClickListener((parent, v, position, id) -> {
			Fragment fragment = null;
			// The tapped row is highlighted before the permission checks, so a refused item is
			// still marked as selected.
			adapter.select(position);
			if (position == ObrorixConstants.MENU_ITEM_LIST_MEMBRE) {
				fragment = new MembersFragment();
				// Going back to the member list also clears and collapses the activity's search
				// field.
				badger.getmSearchView().setQuery("", false);
				badger.getmSearchView().setIconified(true);
			} else if (position == ObrorixConstants.MENU_ITEM_NEW_MEMBRE) {
				// Returning here skips the transaction, so the fragment currently shown stays in
				// place.
				if (!canAddMember) {
					return;
				}
				fragment = new CreationFragment();
			} else if (position == ObrorixConstants.MENU_ITEM_ADVANCED_SEARCH) {
				fragment = new AdvanceSearchFragment();
			} else if (position == ObrorixConstants.MENU_ITEM_SCAN_1D2D) {
				fragment = new Scan1D2D();
			} else if (position == ObrorixConstants.MENU_ITEM_CCDX) {
				if (!canAddGiftCard) {
					return;
				}
				fragment =  new CcdxSearchFragment();

			}
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.frameLayout2, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		});
		return view;
	}

}
