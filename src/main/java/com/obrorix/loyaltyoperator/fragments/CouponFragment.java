/*
 * Shows a loyalty member's coupons in a list. The fragment's arguments supply the member, an
 * optional associated member and a group. Creating the view starts a GetMemberCoupons task, and
 * its callback fills the adapter, hides the progress bar and updates the count badge. Coupon
 * touches are enabled only outside presentation mode, through an OnCouponClickListener that
 * reports back to this fragment as its UseCouponListener. After a coupon is used, the list is
 * fetched again.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.CouponAdaptater;
import com.obrorix.loyaltyoperator.listener.GetMemberCouponsListener;
import com.obrorix.loyaltyoperator.listener.OnCouponClickListener;
import com.obrorix.loyaltyoperator.listener.UseCouponListener;
import com.obrorix.loyaltyoperator.thread.GetMemberCoupons;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.viewpagerindicator.CountedFragment;

import java.util.List;

public class CouponFragment extends CountedFragment implements GetMemberCouponsListener, UseCouponListener {
	
	private static final String TAG = "CouponFragment";
	private Context mContext;
	private ShowMember mActivity;
	
	private FidelityMember fm;
	private FidelityMember assocFm;
	private Group group; 
	
	private ProgressBar progressCoupons;
	private ListView lvCoupons;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mContext = context;
		// The cast requires the host activity to be a ShowMember, or attaching throws
		// ClassCastException.
		this.mActivity = (ShowMember) getActivity();
	}		
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The arguments must be set, and "fm" must be non-null because its id is read when the
		// view is created; "assocFm" may be absent.
		this.fm    = (FidelityMember) getArguments().getSerializable("fm");
		this.assocFm  = (FidelityMember) getArguments().getSerializable("assocFm");
		this.group = (Group)          getArguments().getSerializable("group");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coupons, container, false);
		this.lvCoupons    		= (ListView)    view.findViewById(R.id.lvCoupons);
		this.progressCoupons    = (ProgressBar) view.findViewById(R.id.progressCoupons);
		lvCoupons.setEmptyView(view.findViewById(R.id.tvListCouponsEmpty));
		// When there is no associated member, null is passed as the second id.
		new GetMemberCoupons(mContext, group, this).execute(fm.getId(), assocFm != null ? assocFm.getId() : null);
		return view;
	}
	
	
	/******************************************************************************
	 * 
	 * Get Coupons 
	 * 
	 ******************************************************************************/
	
	@Override
	public void processMemberCoupons(List<Sent> coupons) {
		// Results can arrive after the fragment is removed, when getString would throw.
		if (!isAdded()) return;
		CouponAdaptater adapter = new CouponAdaptater(mActivity, R.layout.item_coupon, coupons);
		lvCoupons.setAdapter(adapter);
		progressCoupons.setVisibility(View.GONE);
		// On Coupon touch
		if ("PRESENTATION".equals(ObrorixUtil.getPreferences(mContext, "mode", "PRESENTATION"))) {
			lvCoupons.setEnabled(false);
		} else {
			lvCoupons.setEnabled(true);
			lvCoupons.setOnItemClickListener(new OnCouponClickListener(mActivity, this, coupons));
			
		}
		
		// The badge can be null, so it is only touched when present. For example, with 3 coupons
		// it is shown with integer_value formatted from 3, and with 0 coupons it is hidden.
		if (getTvCount() != null) {
			if (coupons.size() > 0) {
				getTvCount().setVisibility(View.VISIBLE);
				getTvCount().setText(getString(R.string.integer_value, coupons.size()));
			} else {
				getTvCount().setVisibility(View.GONE);
			}
		}
	}

	
	/******************************************************************************
	 *
	 * On Error 	
	 * 
	 ******************************************************************************/	
	@Override 
	public void processError(ObrorixUnexpectedException e) {
		progressCoupons.setVisibility(View.GONE);
		// The activity's own progress indicator is also cleared, as it is after a coupon use.
		mActivity.hideProgressIfNeeded();
		DisplayErrorsKt.display(e, mActivity);
	}

	@Override
	public void processUseCouponListener(ObrorixApiReturn aar) {
		mActivity.hideProgressIfNeeded();
		String message = aar.getMessage();
		if (!ObrorixUtil.isEmpty(message)) {
			// After "br /" is removed, each remaining slash becomes a line break, so "A/B" shows
			// on two lines.
			LoUtil.showInfoToast(mActivity, message.replace("br /", "").replace("/", "\n"));
		}
		// We reload coupons
		new GetMemberCoupons(mContext, group, this).execute(fm.getId(), assocFm != null ? assocFm.getId() : null);
	}

	
}
