package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetAssoMemberListener;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

/**
 * Fetches the top member for an idAlpha within one group.
 */
public class GetAssoMember extends AsyncTask<Integer, Void, Resource<FidelityMember>>{
	
	private static final String TAG = "GetAssoMember";
	
	private WeakReference<Context> contextWeakReference;
	
	// Listener to the parent activity
	private GetAssoMemberListener mListener;
	
	// Currently connected group
	private Group mGroup;
	
	/**
	 * Constructor
	 * @param context Current context
	 * @param group Currently connected group
	 * @param listener GetAssoMemberListener
	 */
	public GetAssoMember(Context context, Group group, GetAssoMemberListener listener){
		this.contextWeakReference = new WeakReference<>(context);
		this.mGroup = group;
		this.mListener = listener;
	}
	
	/**
	 * Constructor
	 * @param context Current context
	 * @param groupId Group ID for which we want to get the assoMember
	 * @param listener GetAssoMemberListener
	 */
	public GetAssoMember(Context context, Integer groupId, GetAssoMemberListener listener){
		this.contextWeakReference = new WeakReference<>(context);
		// Only the id is set, since doInBackground reads nothing else from the group.
		this.mGroup = new Group();
		this.mGroup.setId(groupId);
		this.mListener = listener;
	}
	
	/**
	 * AsyncTask method
	 */
	protected Resource<FidelityMember> doInBackground(Integer... idAlphaMember) {

		// A null idAlpha skips the call, and the listener gets a success with null data.
		if (idAlphaMember[0] == null){
			return Resource.successNullable(null);
		}

		try {
			// Only the first argument is used.
			FidelityMember member = FidelityMemberController.getTopMemberFromAlpha(contextWeakReference.get(), idAlphaMember[0], mGroup.getId());
			return Resource.successNullable(member);

		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}
	
	/**
	 * AsyncTask method
	 */
	protected void onPostExecute(Resource<FidelityMember> member) {
        super.onPostExecute(member);
        switch (member.status) {
		case OK:
			mListener.processAssoMember(member.data);
			break;
		case ERROR:
			mListener.processError(member.e);
			break;
		default:
			// Do nothing
			break;
		}
	}
}
