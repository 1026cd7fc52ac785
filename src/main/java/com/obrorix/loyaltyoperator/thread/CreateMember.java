/*
 * Saves one fidelity member to the remote loyalty service off the main thread and reports the
 * outcome to a listener. The background step builds basic credentials from the stored api key and
 * the logged-in user's login and password, then resolves the server address. It passes the first
 * member to the controller's save. A controller exception comes back as an error resource, and
 * onPostExecute routes success or error to the matching listener callback.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.CreateMemberListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

public class CreateMember extends AsyncTask<FidelityMember, Void, Resource<ObrorixApiReturn>>{
	
	private static final String TAG = "CreateMember";
	
	// Context
	private WeakReference<Context> mContext;
	
	// Logged in user
	private User mUser;
	
	// Listener to the parent activity
	private CreateMemberListener mListener;
	
	/**
	 * Constructor
	 * @param context Current context
	 * @param user Logged in user
	 * @param listener Parent activity
	 */
	public CreateMember(Context context, User user, CreateMemberListener listener){
		// Held weakly so the pending task does not keep the context reachable, so mContext.get()
		// can return null once it is collected.
		this.mContext = new WeakReference<>(context);
		this.mUser = user;
		this.mListener = listener;
	}
	
	/**
	 * AsyncTask method
	 */
	protected Resource<ObrorixApiReturn> doInBackground(FidelityMember... fidelityMembers) {
		
		// Falls back to the placeholder key when no api key preference has been stored yet.
		String apiKey = ObrorixUtil.getPreferences(mContext.get(), "apikey", "YOUR_API_KEY");
		String login = mUser.getLogin();
		String pass = mUser.getPassword();
		BasicAuth auth = new BasicAuth(apiKey, login, pass);
		
		String serverAdress = ObrorixUtil.loadUrlWithPref(mContext.get(), "https://loyalty.example/apiv1/webapi.do");
		
		try {
			return Resource.success(FidelityMemberController.save(mContext.get() ,auth, fidelityMembers[0], serverAdress));
		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}
	
	/**
	 * AsyncTask method
	 */
	protected void onPostExecute(Resource<ObrorixApiReturn> apiReturn) {
        super.onPostExecute(apiReturn);
        switch (apiReturn.status) {
		case OK:
			// We send the message success
			mListener.processCreateMember(apiReturn.data);
			break;
		case ERROR:
			mListener.processError(apiReturn.e);
			break;
		default:
			// Do nothing
			break;
		}	
	}
}
