/*
 * Sends a support ticket built from a user message to a remote task endpoint and reports OK or
 * ERROR to the listener. The user and group come either from the connected session or from the
 * caller. doInBackground rejects an empty message and builds an HTML detail line with the sender,
 * app name and version. It then picks the reporter and observer addresses and a parent group code,
 * and posts the form with the user's login and password.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.listener.SendTaskPmListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.UrlUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class SendTaskPm extends AsyncTask<String, Void, ObrorixApiReturn> {
	
	private WeakReference<Context> mContext;
	private User u;
	private Group g;
	private SendTaskPmListener mListener;
	
	public SendTaskPm(Context c, SendTaskPmListener listener) {
		this.mContext = new WeakReference<Context>(c);
		this.mListener = listener;
		this.u = LoUtil.getConnectedUser(this.mContext.get());
		this.g = LoUtil.getConnectedGroup(this.mContext.get());
	}
	
	public SendTaskPm(Context c, User u, Group g, SendTaskPmListener listener) {
		this.mContext = new WeakReference<Context>(c);
		this.mListener = listener;
		this.u = u;
		// A null user or group is replaced with an empty object, so doInBackground can call their
		// getters without null checks.
		if(this.u == null) this.u = new User();
		this.g = g;
		if(this.g == null) this.g = new Group();
	}

	@Override
	protected ObrorixApiReturn doInBackground(String... params) {
		String message = params[0];
		ObrorixApiReturn aar = new ObrorixApiReturn();
		
		// An empty message fails at once, with no network call.
		if(ObrorixUtil.isEmpty(message)){
			aar.setCode("ERROR");
			aar.setMessage("Message vide");
			return aar;
		}
		
		// Looks up a string resource named PROJECT_NAME in this package at runtime; its text goes
		// into the detail line.
		int resId = this.mContext.get().getResources().getIdentifier("PROJECT_NAME", "string", this.mContext.get().getPackageName());
		
		String versionName = "";
        try {
            PackageInfo pInfo = this.mContext.get().getPackageManager().getPackageInfo(this.mContext.get().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
           // A missing package leaves the version empty instead of stopping the send.
           e1.printStackTrace();
        }
		
		// The sender is the user's email, or the name and first name when there is no email, and
		// each newline in the message becomes a <br/> break, so "a\nb" is sent as "a<br/>b".
		String detail = "Mail : "+(ObrorixUtil.isEmpty(this.u.getEmail()) ? (this.u.getName()+" "+this.u.getFirstname()) : this.u.getEmail())+" - " + this.mContext.get().getString(resId) + " / " + versionName + "<br/>"+message.replace("\n", "<br/>");
		
		
		// The reporter address is the user's email, else the group's email, else a default support
		// address.
		String xSso = ObrorixUtil.isEmpty(this.u.getEmail()) ? (ObrorixUtil.isEmpty(this.g.getEmail()) ? "support@vendor.example" : this.g.getEmail()) : this.u.getEmail();
		String xCodeGroup = "";
		// The association group takes precedence over the global group, and if the lookup returns
		// null the code stays empty.
		if(this.g.getAssociationGroup() != null){
			Group parentGroup = GroupController.getGroup(this.mContext.get(), this.g.getAssociationGroup());
			xCodeGroup = parentGroup != null ? parentGroup.getCodeGroup() : "";
		}else if(this.g.getGlobalGroup() != null){
			Group parentGroup = GroupController.getGroup(this.mContext.get(), this.g.getGlobalGroup());
			xCodeGroup = parentGroup != null ? parentGroup.getCodeGroup() : "";
		}
		String taskMail = CompParamController.getParamValue(this.mContext.get(), this.g.getId(), "CREDENTIAL", "LO_SUPPORT_EMAIL");
		// A non-empty LO_SUPPORT_EMAIL parameter overrides whichever address was chosen above.
		if(!ObrorixUtil.isEmpty(taskMail)) xSso = taskMail;
		
		String observators = "support@vendor.example";
		// The default address is always an observer, and the reporter is added only when it
		// differs, so it never appears twice.
		if(!"support@vendor.example".equals(xSso)) observators += ","+xSso;
			
		try {
			// Only the description and the detail are URL-encoded here; the other values are
			// inserted as they are.
			String postData = "formname=task&done=done:task&task.descr="+URLEncoder.encode(this.g.getSalesDescr(), "UTF-8")+"&task.type=SUPPORT&task.priority=3&SSO="+xSso+"&task.observators="+observators+"&codeGroup="+xCodeGroup+"&task.detail="+URLEncoder.encode(detail, "UTF-8");
			
			UrlUtil.post(new BasicAuth("MOCK", this.u.getLogin(), this.u.getPassword()), ObrorixUtil.loadUrlWithPref(this.mContext.get(), "https://dev.vendor.example/TaskPM/task.jsp"), postData);
			
		} catch (IOException e) {
			// I/O failures and unexpected failures both report the same ERROR message.
			aar.setCode("ERROR");
			aar.setMessage("Erreur d'envoi");
			return aar;
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();
			aar.setCode("ERROR");
			aar.setMessage("Erreur d'envoi");
			return aar;
		}
		
		// The response is not inspected, so any post that throws nothing counts as success.
		aar.setCode("OK");
		aar.setMessage("");
		return aar;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ObrorixApiReturn aar) {
		super.onPostExecute(aar);
		this.mListener.onSendTaskPm(aar);
	}

}
