/*
 * Reserves a gift item for one member on a background thread and passes the API return straight to
 * the listener. The connected group is read once, at construction, so a group change afterwards
 * does not affect a task already built.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.ReserveGiftListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.controller.ItemController;

import java.lang.ref.WeakReference;

public class ReserveGift extends AsyncTask<Item, Void, ObrorixApiReturn> {
	
	private ReserveGiftListener mListener;
	private FidelityMember mMember;
	private WeakReference<Context> mContext;
	private Group mGroup;

	/**
	 * Constructor
	 * 
	 * @param application
	 *            The class that will receive callbacks
	 */
	public ReserveGift(Context context, ReserveGiftListener application, FidelityMember member) {
		mContext = new WeakReference<>(context);
		mListener = application;
		mMember = member;
		
		mGroup = LoUtil.getConnectedGroup(context);
	}

	@Override
	protected ObrorixApiReturn doInBackground(Item... params) {
		// Only the first item is reserved, with the quantity fixed at 1. Any further items passed
		// to execute are ignored.
		return ItemController.makeResa(mContext.get(), mGroup, params[0], mMember, 1);
	}

	@Override
	protected void onPostExecute(ObrorixApiReturn apiResult) {
		super.onPostExecute(apiResult);
		mListener.processReserveGift(apiResult);
	}

}
