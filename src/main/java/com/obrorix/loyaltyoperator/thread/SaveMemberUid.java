/*
 * Assigns an RFID uid to a member, saves it, reloads the member and passes it with the save result
 * to the listener. Unless the group's MANAGE_CARD_MULTI parameter is MULTI, the uid is refused in
 * two cases: another member already holds it, or it maps to no card number and fails the validity
 * check.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.listener.SaveMemberListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.CardUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class SaveMemberUid extends AsyncTask<String, Void, FidelityMember> {
	private WeakReference<Context> mContext;
	private User mUser;
	private FidelityMember fm;
	private ObrorixApiReturn mReturn;
	private SaveMemberListener mListener;
	
	public SaveMemberUid(Context context, User user, FidelityMember fm, SaveMemberListener listener) {
		this.mContext = new WeakReference<Context>(context);
		this.mUser = user;
		this.fm = fm;
		this.mListener = listener;
	}
	
	@Override
	protected FidelityMember doInBackground(String... params) {
		String pUid = params[0];
		
		String cardMulti = CompParamController.getParamValue(mContext.get(), mUser.getGroup().getId(), "SYS", "MANAGE_CARD_MULTI");
		
		// The comparison ignores case, so MULTI in any case skips every check, and a null or other
		// value enforces them.
		if(!"MULTI".equalsIgnoreCase(cardMulti)){
			try {
				List<FidelityMember> lFmAssociated = FidelityMemberController.loadFromUid(mContext.get(), pUid, mUser.getGroup(), false);
				
				if(!ObrorixUtil.isEmpty(lFmAssociated)){
					// The listener then receives a null member and a null mReturn, because the
					// save is never reached.
					return null;
				}else if(CardUtil.getCardNumber(mContext.get(), pUid, null, mUser.getGroup().getId(), null, null) == null && !CardUtil.checkCardValidity(pUid, null, CompParamController.getParamValue(mContext.get(), mUser.getGroup().getId(), "SYS", "MANAGE_CARD_OPEN"))){
					return null;
				}
			} catch (ObrorixUnexpectedException e) {
				return null;
			}
		}
		
		fm.setUid(pUid);
		// The card number is cleared, so the member is identified by the new uid alone.
		fm.setCardnumber("");
		try {
			mReturn = FidelityMemberController.save(mContext.get(), mUser, fm);
			// Reloading after the save returns the server's stored state rather than the locally
			// edited object.
			fm = FidelityMemberController.get(mContext.get(), fm.getId());
		} catch (ObrorixUnexpectedException e) {
			return null;
		}
		
		return fm;
	}

	@Override
	protected void onPostExecute(FidelityMember result) {
		super.onPostExecute(result);
		mListener.processSaveMember(result, mReturn);
	}
}
