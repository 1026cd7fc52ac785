package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.listener.SaveMemberAndCheckinListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

/**
 * Saves a member, adds a checkin event for it, then reloads it. On success the data array is
 * always {ObrorixApiReturn, FidelityMember or null}.
 */
public class SaveMemberAndCheckin extends AsyncTask<FidelityMember, Void, Resource<Object[]>> {
	private Group group;
	private User mUser;
	private WeakReference<Context> mContext;
	private SaveMemberAndCheckinListener mListener;
	
	/**
	 * @param user the user to use for the save action
	 */
	public SaveMemberAndCheckin(Context context, User user, SaveMemberAndCheckinListener listener) {
		this.mContext = new WeakReference<Context>(context);
		this.group = LoUtil.getConnectedGroup(context);
		this.mUser = user;
		this.mListener = listener;
	}
	
	/**
	 * Save the fidelityMember, then add a checkin event and reload the member
	 */
	@Override
	protected Resource<Object[]> doInBackground(FidelityMember... params) {
		FidelityMember fm = params[0];
		try {
			ObrorixApiReturn aar = FidelityMemberController.save(mContext.get(), mUser, fm);
			// A save error still comes back as a success Resource with a null member, so the
			// listener must read the code. The checkin is not attempted.
			if("ERROR".equals(aar.getCode())) return Resource.success(new Object[]{aar, null});
			
			/* Set the DIRTY flag on the ShowMember activity*/
			ShowMember.IS_DIRTY = true;
			
			aar = AdEventController.addCheckinEvent(mContext.get(), mUser, group, fm);
			if("ERROR".equalsIgnoreCase(aar.getCode())) return Resource.success(new Object[]{aar, null});
			
			fm = FidelityMemberController.get(mContext.get(), fm.getId());

			return Resource.success(new Object[]{aar, fm});
		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}

	/**
	 * Forward result to the listener
	 */
	@Override
	protected void onPostExecute(Resource<Object[]> resource) {
		super.onPostExecute(resource);
		
		switch (resource.status) {
		case ERROR:
			this.mListener.processError(resource.e);
			break;
		case OK:
			// data[1] is null whenever the save or the checkin returned ERROR.
			this.mListener.processSaveMember((ObrorixApiReturn)resource.data[0], (FidelityMember) resource.data[1]);
			break;
		}
	}
}
