/*
 * Looks up the fidelity card whose cardnumber field equals the given string within the connected
 * group, on a background thread, and gives that card's RFID to the ShowMember screen.
 * onPostExecute first hides the progress indicator, then calls updateFmUid with the RFID or with
 * null.
 */
package com.obrorix.loyaltyoperator.thread;

import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityCard;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.FidelityCardController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class SaveMemberCardnumber extends AsyncTask<String, Void, FidelityCard> {
	private ShowMember mParent;
	private User mUser;
	
	public SaveMemberCardnumber(ShowMember parent) {
		this.mParent = parent;
		this.mUser = LoUtil.getConnectedUser(parent);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected FidelityCard doInBackground(String... params) {
		String cardnumber = params[0];
		List<FidelityCard> fcList = null;
		try {
			fcList = FidelityCardController.INSTANCE.get(mParent, LoUtil.getConnectedGroup(mParent), "cardnumber", cardnumber);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();
		}
		
		/* Error case*/
		if(fcList == null){
			return new FidelityCard();
		}else if(ObrorixUtil.isEmpty(fcList)){
			Log.i("LOTablet", "No Cards");
			return null;
		}else if(fcList.size() > 1){
			Log.i("LOTablet", "Too much Cards");
			return null;
		}else{
			Log.i("LOTablet", "Found a card : "+fcList.get(0).getRfid());
			return fcList.get(0);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(FidelityCard result) {
		super.onPostExecute(result);
		mParent.hideProgressIfNeeded();
		if(result == null){
			mParent.updateFmUid(null);
		}else{
			mParent.updateFmUid(result.getRfid());
		}
	}
}
