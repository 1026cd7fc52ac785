package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.ConnectUserListener;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.obrorix.smartLib.util.Resource;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Connects either with login and password (two arguments) or with only a uid (one argument). It
 * then resolves the API key of the user's group and tells the listener what to do next.
 */
public class ConnectUser extends AsyncTask<String, Void, Resource<User>> {
	
	private static final String TAG = "ConnectUser";
	
	// Listener to notify parent fragment
	private final ConnectUserListener mListener;
	
	// If true, we have to launch confirm member activity. Else, we can sync the folders.
	private boolean haveToConfirm = false;

	// Entered password
	private String enteredPassword;
	/**
	 * Weak so the task does not keep the context alive; get() can return null once it is
	 * collected.
	 */
	private final WeakReference<Context> contextReference;

	/**
	 * Constructor
	 */
	public ConnectUser(Context context, ConnectUserListener listener) {
		this.mListener = listener;
		this.contextReference = new WeakReference<>(context);
	}

	/**
	 * AsyncTask method
	 */
	@Override
	protected Resource<User> doInBackground(String... keys) {

		// keys must hold at least one element.
		String login = keys[0];
		if(keys.length > 1) {
			enteredPassword = keys[1];
		}
		
		// We prepare the basic request
		ObrorixApiBuilder apiCaller = new ObrorixApiBuilder<>(User.class, contextReference.get());

		try {

			// The mobile key is generated once and stored, so later connections reuse it.
			String mobileKey = ObrorixUtil.getPreferences(contextReference.get(), "mobile_key", "");
			if("".equals(mobileKey)) {
				mobileKey = ObrorixUtil.generateMobileKey();
				ObrorixUtil.setPreferences(contextReference.get(), "mobile_key", mobileKey);
			}

			// We have a login and password
			if(keys.length > 1) {
				apiCaller.setBasicAuth("YOUR_API_KEY", login, enteredPassword);
				apiCaller.addParam("login", login);
			}
			// We only have a uid
			else {
				// A uid-only login uses the fixed credentials "MOCK"/"MOCK".
				apiCaller.setBasicAuth("YOUR_API_KEY", "MOCK", "MOCK");
				apiCaller.addParam("uid", login);
			}

			// Connecting the user
			ObrorixApiReturn apiReturn = apiCaller.connect(mobileKey);

			// Check the code
			if("OK".equals(apiReturn.getCode())) {

				// We store the returned token as the user password
				String token = apiReturn.getToken();
				String jsonUser = apiReturn.getData().getString("User");

				ObjectMapper om = new ObjectMapper();
				User user = om.readValue(jsonUser, User.class);
				// The token replaces the password, and later calls such as CreateMember build
				// BasicAuth from getPassword.
				user.setPassword(token);

				return Resource.success(checkUser(user));
			}
			else {
				// Error code "3002" becomes exception code 1001 with the translated message. Any
				// other code becomes 1002 with the code in the text.
				if(apiReturn.getErrorCode().equals("3002")) {
					throw new ObrorixUnexpectedException(ErrorCodes.API_RETURN_WRONG_LOGIN_PWD, TAG, apiReturn.getTradMessage());
				}
				else {
					throw new ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, TAG, "API error code : ["+apiReturn.getErrorCode()+"] -> "+apiReturn.getTradMessage());
				}
			}
		} catch (JSONException e) {
			return Resource.error(new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e));
		} catch (IOException e) {
			return Resource.error(new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e));
		} catch (ObrorixUnexpectedException e) {
			return Resource.error(e);
		}
	}

	/**
	 * Only confirmed users go through the key lookup. Unconfirmed users are flagged haveToConfirm.
	 */
	private User checkUser(User user) throws ObrorixUnexpectedException {

		if(user == null) return null;

		if(user.getConfirmed()) {

			Integer id = user.getGroup().getId();
			String apiKey = "";
			// Walks from the user's group to its global group, then to its association group,
			// until one has a non-empty api key. The default key ends the loop when no group is
			// found or no other group is left to try.
			while("".equals(apiKey)) {

				// We try to get the group
				Group groupBean = GroupController.getFullGroup(contextReference.get(), id);

				// We add the codeGroup
				if(groupBean != null && groupBean.getId().equals(user.getGroup().getId())) {
					// codeGroup and connected_group are set only when the fetched group is the
					// user's own group, not a parent it fell back to.
					user.getGroup().setCodeGroup(groupBean.getCodeGroup());
					ObrorixUtil.setPreferences(contextReference.get(), "connected_group", groupBean.toJSON());
				}

				// We have a group
				if(groupBean != null) {

					// We search if the group has an api key
					if(!ObrorixUtil.isEmpty(groupBean.getApikey())) {
						apiKey = groupBean.getApikey();
					}
					// We try the global group
					else if(id.intValue() != groupBean.getGlobalGroup().intValue()) {
						id = groupBean.getGlobalGroup();
					}
					// We try the association group
					else if(groupBean.getAssociationGroup() != null && id.intValue() != groupBean.getAssociationGroup().intValue()) {
						id = groupBean.getAssociationGroup();
					}
					// There is no api key for it
					else {
						apiKey = "YOUR_API_KEY";
					}
				}
				// No group found
				else {
					apiKey = "YOUR_API_KEY";
				}
			}

			// No specific api key found, the user has to be confirmed
			if("YOUR_API_KEY".equals(apiKey)) {
				haveToConfirm = true;
				return user;
			}
			else {
				ObrorixUtil.setPreferences(contextReference.get(), "apikey", apiKey);
				AdEventController.connectEvent(contextReference.get(), user);
				return user;
			}
		}
		else {
			haveToConfirm = true;
			return user;
		}
	}

	/**
	 * AsyncTask method
	 */
	@Override
	protected void onPostExecute(Resource<User> user) {
		super.onPostExecute(user);

		switch (user.status) {
		case OK:
			if (user.data == null) return;

			// The user can't be created so we stop here
			if(user.data.getConfirmed() && !"ADMIN".equals(user.data.getRole()) && haveToConfirm) {
				mListener.processError(contextReference.get().getString(R.string.error_cant_create), false);
			}
			// The user is inactive
			else if(user.data.getActif() == 2 || user.data.getActif() == 0 || user.data.getActif() == -1) {
				mListener.processError(contextReference.get().getString(R.string.login_error5), false);
			}
			else if(haveToConfirm) {
				mListener.processConfirmUser(user.data.getLogin(), enteredPassword, false);
			}
			else if (user.data.getActif() == 3) {
				mListener.processConfirmUser(user.data.getLogin(), enteredPassword, true);
			}
			else{
				mListener.processConnectUser(user.data);
			}
			break;
		case ERROR:
			String messageError = DisplayErrorsKt.errorMessage(user.e, contextReference.get());
			// Only exception code 1000 offers a retry.
			boolean retry = user.e.getErrorCode() == ErrorCodes.API_CONNECTION_ERROR;
			mListener.processError(messageError, retry);
			break;
		default:
			// Do nothing
			break;
		}
	}
}
