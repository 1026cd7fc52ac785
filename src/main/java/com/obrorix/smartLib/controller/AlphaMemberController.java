/*
 * Saves and looks up AlphaMember records through the web API, and builds an AlphaMember from a
 * FidelityMember. Lookups call ObrorixApiBuilder.proceed and return the first match, and save
 * calls persist. Errors are logged and swallowed rather than thrown: the save and get methods, and
 * loadFromUid, return null, and checkLogin returns false. So a failed get looks the same as no
 * match.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlphaMemberController {

	private static final String TAG = AlphaMemberController.class
			.getSimpleName();

	/**
	 * Delegates with an empty url argument, so only the basic auth given here is applied.
	 */
	public static ObrorixApiReturn save(Context ctx, BasicAuth basicAuth, AlphaMember data) {
		return save(ctx, basicAuth, data, "");
	}

	/**
	 * Builds basic auth from the stored "apikey" preference and the member's pseudo and pass. A
	 * single space stands in for either when it is null.
	 */
	public static ObrorixApiReturn save(Context ctx, AlphaMember data) {
		
		String url = ObrorixUtil.loadUrlWithPref(ctx, "https://asp.loyalty.example/apiv1/webapi.do");
		String apiKey = ObrorixUtil.getPreferences(ctx, "apikey");
		String pseudo = data.getPseudo() == null ? " " : data.getPseudo();
		String pass = data.getPass() == null ? " " : data.getPass();
		
		return save(ctx, new BasicAuth(apiKey, pseudo, pass), data, url);
	}
	
	/**
	 * Wraps the member JSON under "AlphaMember", then sets auth and URL only when each is
	 * non-empty, and persists. Returns the API result, or null after logging a JSON or API error.
	 */
	public static ObrorixApiReturn save(Context ctx, BasicAuth basicAuth,
			AlphaMember data, String url) {
		try {
			JSONObject object = new JSONObject();
			JSONObject jsonData= new JSONObject(data.toJSON());
			object.put(AlphaMember.class.getSimpleName(), jsonData);
			ObrorixApiReturn aar = null;
			ObrorixApiBuilder<AlphaMember> memberApi = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, ctx);
			memberApi.setObject(object);

			if (!ObrorixUtil.isEmpty(basicAuth)) {
				memberApi.setBasicAuth(basicAuth);
			}
			if(!ObrorixUtil.isEmpty(url)){
				memberApi.setUrl(url);
			}
			aar = memberApi.persist();
			// A member with no id yet takes the id returned by the server, unless that id is an
			// empty string; an existing id is never overwritten.
			if (data.getId() == null && !"".equals(aar.getId())) {
				data.setId(aar.getId());
			}

			return aar;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException : " + e.getMessage(), e);
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "save(Context context, BasicAuth basicAuth, AlphaMember fm, String url)", e);
		}
		return null;
	}
		

	
	/**
	 * Returns true when no member has this pseudo, meaning the login is free. It returns false
	 * when one exists or when the request fails.
	 */
	public static Boolean checkLogin(Context context, String login){
		
		try {
			// The third constructor argument is true here, whereas get by id passes false to keep
			// the stored authentication.
			ObrorixApiBuilder<AlphaMember>  builder = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
			builder.addParam("pseudo", login);
			List<AlphaMember> l = builder.proceed();
			return l.isEmpty();
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "checkLogin(Context context, String login)", e);
		}
		return false;
	}
	
	public static AlphaMember get(Context context, String login, String password)  {
		ObrorixApiBuilder<AlphaMember>  builder = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
		try {
			// The password goes under the parameter key exactly as written, including its
			// converter class suffix; the value is passed unchanged.
			builder.addParam("pseudo", login).addParam("pass_converterClass_com.obrorix.api.filter.MobilePasswordDecoder", password);
			List<AlphaMember> l = builder.proceed();
			if(!ObrorixUtil.isEmpty(l)){
				return l.get(0);
			}
			return null;
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "get(Context context, String login, String password)", e);
		}
		return null;
	}
	

	/**
	 * Uses the stored authentication, unlike the other lookups in this class.
	 */
	public static AlphaMember get(Context context, Integer id)  {
		ObrorixApiBuilder<AlphaMember>  builder = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, false); // do NOT ignore the stored authentication
		try {
			builder.addParam("id", id);
			List<AlphaMember> l = builder.proceed();
			if(!ObrorixUtil.isEmpty(l)){
				return l.get(0);
			}
			return null;
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "get(Context context, Integer id)", e);
		}
		return null;
	}
	
	public static AlphaMember get(Context context, String uid) {
		ObrorixApiBuilder<AlphaMember>  builder = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
		try {
			// Matches a member whose uid or uniqueId equals the given value.
			builder.addParam(new Criteria(Criteria.OP_OR, new Criteria("uid", uid), new Criteria("uniqueId", uid)));
			List<AlphaMember> l = builder.proceed();
			if(!ObrorixUtil.isEmpty(l)){
				return l.get(0);
			}
			return null;
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "get(Context context, String uid)", e);
		}
		return null;
	}
	
	/**
	 * Copies name, first name, pseudo, pass, uid, mobile, birthday and email. The card number is
	 * copied only when non-null, and the address is wrapped in a new Address built from the
	 * source. The id is not copied, so save gives the result the server-assigned id.
	 */
	public static AlphaMember newInstanceFromMember(FidelityMember m){
		AlphaMember am = new AlphaMember();
		
		am.setName(m.getName());
		am.setFirstname(m.getFirstname());
		am.setPseudo(m.getPseudo());
		am.setPass(m.getPass());
		am.setUid(m.getUid());
		if (m.getCardnumber() != null) {
			am.setCardnumber(m.getCardnumber());
		} 
		am.setMobile(m.getMobile());
		am.setBirthday(m.getBirthday());
		am.setEmail(m.getEmail());
		if (m.getAddress() != null) am.setAddress(new Address(m.getAddress()));
		
		return am;
	}

	/**
	 * Like get by uid, but it restricts results to actif "1" and returns every match instead of
	 * the first. It also uses the builder's default constructor.
	 */
	public static List<AlphaMember> loadFromUid(Context context, String uid) {
		ObrorixApiBuilder<AlphaMember> fami = new ObrorixApiBuilder<>(AlphaMember.class, context);
		try {
			Log.d(TAG, "API call: UID="+uid);
			fami.addParam(new Criteria(Criteria.OP_OR, new Criteria("uid", uid), new Criteria("uniqueId", uid))).addParam("actif", "1");
			return fami.proceed();
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "loadFromUid(Context context, String uid)", e);
		}
		return null;
	}
}
