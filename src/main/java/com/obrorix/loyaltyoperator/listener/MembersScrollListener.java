/*
 * Loads more members into MembersFragment's list as the user scrolls to the end. When the last row
 * comes into view and fewer rows are shown than the fragment's total, it shows a loading footer
 * and requests the next page from GetLimitedMembers. Further requests are blocked until that page
 * arrives. processLimitedMembers appends the page to the fragment's list and notifies the adapter;
 * a null page leaves an error in the footer and keeps the listener locked.
 */
package com.obrorix.loyaltyoperator.listener;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.adapter.MembersAdapter;
import com.obrorix.loyaltyoperator.fragments.MembersFragment;
import com.obrorix.loyaltyoperator.thread.GetLimitedMembers;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import java.util.List;

public class MembersScrollListener implements AbsListView.OnScrollListener, GetLimitedMembersListener {

	@SuppressWarnings("unused")
	private static final String TAG = "MembersScrollListener";

	/**
	 * The first-visible position that last triggered a load; the same position cannot trigger two
	 * loads in a row.
	 */
	private int firstVisibleItem;
	private int currentPage = 1;
	private GetLimitedMembers exec = null;
	
	// this helps us remember the state
	private boolean loading = false;
	// the parent fragment
	private MembersFragment f = null;
	// button to show loading
	private TextView textFooter = null;
	
	public MembersScrollListener(MembersFragment f) {
		this.f = f;
		
		textFooter = (TextView) f.getFooter().findViewById(R.id.txtFooterMembers);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// loading is cleared only when processLimitedMembers gets a non-null page, so after a null
		// page or an error no more pages are requested.
		if (!loading && totalItemCount > 0) {

			if (firstVisibleItem != this.firstVisibleItem) {
				// Fires only when the last row is visible, e.g. first 5 plus 10 visible reaches a
				// total of 15.
				if (visibleItemCount + firstVisibleItem >= totalItemCount) {
					// total nb members found
					if (totalItemCount < this.f.getTotalMembers()) {
						this.firstVisibleItem = firstVisibleItem;
						
						this.f.getFooter().setVisibility(View.VISIBLE);
						textFooter.setText(this.f.getResources().getString(R.string.mobile_loading) );
						
						// Jumping to the last position keeps the loading footer in view while the
						// page is fetched.
						this.f.getListView().setSelection(this.f.getListView().getCount());
						
						this.loading = true;

						// 15 members per page
						int debut = this.currentPage*ObrorixConstants.LIMIT_ROW_COUNT;
						// Example: with N rows per page, the first scroll load starts at offset N
						// and the next at 2N, since page 1 is the list already shown.
						this.currentPage++;

						
						exec = new GetLimitedMembers(this.f.getActivity(), this);
						exec.setStart(debut);
						if (!exec.getStatus().equals(AsyncTask.Status.RUNNING)) {
							exec.execute(this.f.getCrit());
						}
					}
				}
			}
		}
	}

	@Override
	public void processLimitedMembers(List<FidelityMember> members) {
		if (members != null) {
			this.f.getFooter().setVisibility(View.GONE);
			this.f.getListeMembres().addAll(members);
			
			((MembersAdapter)this.f.getListAdapter()).notifyDataSetChanged();
			
			this.loading = false;
		}
		else {
			textFooter.setText("Erreur de récupération des membres suivants !");
		}
	}
	
	@Override
	public void processError(ObrorixUnexpectedException e) {
		// Errors are shown on the footer text, and loading stays set.
		DisplayErrorsKt.display(e, textFooter);
	}
	
}
