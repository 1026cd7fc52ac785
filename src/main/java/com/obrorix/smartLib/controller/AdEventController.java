/*
 * Writes ad events (types seen here include addCA, addCredit, addPoint, LOGIN, BADGE and
 * usedcoupon) to the remote web API and reads them back. Each method creates an ObrorixApiBuilder
 * for the event class and fills it either with one wrapped JSON object through setObject or with
 * separate fields through addParam. It then calls persist to write or proceed to query. Only the
 * two save methods pass a URL from ObrorixUtil.loadUrlWithPref, given the default endpoint, to the
 * builder. The saveEventByTypeAndUniversAndDate overloads all funnel into the generic one.
 * JSONException is rethrown as ObrorixUnexpectedException with the JSON error code and this
 * class's tag.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.GroupAdEvent;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends AdEvent requests. JSON errors surface as ObrorixUnexpectedException with code 6.
 */
public class AdEventController {

	private static final String TAG = AdEventController.class.getSimpleName();

	/**
	 * Persists raw event JSON. When loyMember is false and data holds a member object, the stored
	 * member is fetched and the member JSON gets that member's running total plus fvalue for the
	 * matching type. For example, stored nbPoint 40 with type addPoint and fvalue 10 puts nbPoint
	 * 50. Other types leave the member JSON as sent.
	 */
	public static ObrorixApiReturn save(Context context, JSONObject data, boolean loyMember) throws ObrorixUnexpectedException{
		String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/apiv1/webapi.do");
		try {
			JSONObject memberJs = data.optJSONObject("member");
			if (!loyMember && memberJs != null) {
				FidelityMember m = FidelityMemberController.get(context, memberJs.getString("id"));
				// A member the lookup doesn't find leaves memberJs untouched and the event is
				// still sent.
				if (m != null) {
					// getString and getDouble throw JSONException when type, or fvalue for a
					// matching type, is absent; it surfaces as ObrorixUnexpectedException.
					if ("addCA".equals(data.getString("type"))) {
						memberJs.put("montantCA", m.getMontantCA().doubleValue() + data.getDouble("fvalue"));
					} else if ("addCredit".equals(data.getString("type"))) {
						memberJs.put("nbCredit", m.getNbCredit().doubleValue() + data.getDouble("fvalue"));
					} else if ("addPoint".equals(data.getString("type"))) {
						memberJs.put("nbPoint", m.getNbPoint().doubleValue() + data.getDouble("fvalue"));
					}
				}
			}
			JSONObject object = new JSONObject();
			// The payload is always keyed "AdEvent", whatever the type field says.
			object.put("AdEvent", data);
			
			ObrorixApiBuilder<AdEvent> builder = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
			builder.setObject(object);
			// The builder's own URL is replaced only when the preference lookup returns a
			// non-empty value.
			if(!ObrorixUtil.isEmpty(url)){
				builder.setUrl(url);
			}
			ObrorixApiReturn result = builder.persist();
			// An ERROR code is only logged; the result is still returned, so callers must check
			// its code themselves.
			if ("ERROR".equalsIgnoreCase(result.getCode())) {
				Log.e(AdEventController.class.getSimpleName(), result.getMessage());
			}
			return result;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}

	/**
	 * Serializes the bean with toJSON and keys it by the runtime class's simple name, so a
	 * subclass instance is sent under its own name rather than "AdEvent".
	 */
	public static ObrorixApiReturn save(Context context, AdEvent data) throws ObrorixUnexpectedException{
		String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/apiv1/webapi.do");
		try {
			JSONObject object = new JSONObject();
			JSONObject jsonData= new JSONObject(data.toJSON());
			object.put(data.getClass().getSimpleName(), jsonData);
			
			ObrorixApiBuilder<AdEvent> builder = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
			builder.setObject(object);
			if(!ObrorixUtil.isEmpty(url)){
				builder.setUrl(url);
			}
			ObrorixApiReturn result = builder.persist();
			// Only a Sent the server answered with exactly "OK" (case-sensitive, unlike the ERROR
			// check) is also stored through the local Sent DAO; other results leave no local
			// record.
			if (data instanceof Sent && "OK".equals(result.getCode())) {
				DAOFactory.getSentDAO(context).create((Sent) data);
			}
			if ("ERROR".equalsIgnoreCase(result.getCode())) {
				Log.e(AdEventController.class.getSimpleName(), result.getMessage());
			}
			return result;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	
	/**
	 * Queries events for one member, type and universe (sent under the key "univers"). The date_ge
	 * filter is added only when from is given, and the group filter only when group is non-null.
	 * proceed returns the matching list.
	 */
	public static List<AdEvent> getEventByTypeAndUniversAndDate(Context context, Group group, FidelityMember member, String type, String universe, Date from) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<AdEvent>  builder = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		
		try {
			JSONObject m = new JSONObject();
			m.put("id", member.getId());
			builder.addParam("member", m);
			builder.addParam("type", type);
			builder.addParam("univers", universe);
			if (from != null) builder.addParam("date_ge", ObrorixUtil.formatDateYMDHMS(from));

			if(group != null) {
				JSONObject grp = new JSONObject();
				grp.put("id", group.getId());
				builder.addParam("group", grp);
			}
			
		
			return builder.proceed();
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	
	/**
	 * Overload chain: each step supplies one default (null value, empty comment, null group, then
	 * AdEvent.class and a null uid) and delegates, ending in the generic method.
	 */
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context,  User u, FidelityMember member,  String eventType, String universe, Date date) throws ObrorixUnexpectedException{
		return saveEventByTypeAndUniversAndDate(context,  u, member, eventType, universe, (Double) null, date);
	}
	
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context,  User u, FidelityMember member, String eventType, String universe, Double value, Date date) throws ObrorixUnexpectedException{
		return saveEventByTypeAndUniversAndDate(context,  u, member, eventType, universe, "", value, date);
	}
	
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context,  User u, FidelityMember member, String eventType, String universe, String comment, Double value, Date date) throws ObrorixUnexpectedException{
		return saveEventByTypeAndUniversAndDate(context, u, member, null, eventType, universe, comment, value, date);
	}
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context,  User u, FidelityMember member, Group group, String eventType, String universe, String comment, Double value, Date date) throws ObrorixUnexpectedException{
		return saveEventByTypeAndUniversAndDate(context, AdEvent.class, u, member, group, eventType, universe, comment, value, date, null);
	}
		/**
		 * Persists one event of class clazz built from individual fields. Basic auth is set here
		 * only when no user is given and the member has both a non-empty pseudo and a non-empty
		 * pass. Group, comment, value, uid and user are added only when present.
		 */
		public static <T extends AdEvent> ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context, Class<T> clazz,  User u, FidelityMember member, Group group, String eventType, String universe, String comment, Double value, Date date, String uid) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<T>  builder = new ObrorixApiBuilder<T>(clazz, context);
		
		try {
			
			if (u == null && !ObrorixUtil.isEmpty(member.getPseudo()) && !ObrorixUtil.isEmpty(member.getPass())) {
				builder.setBasicAuth(ObrorixUtil.getPreferences(context, "apikey"), member.getPseudo(), member.getPass());
			}
			JSONObject m = new JSONObject();
			m.put("id", member.getId());
			builder.addParam("member", m);
			
			if(!ObrorixUtil.isEmpty(group)) {
				JSONObject grp = new JSONObject();
				grp.put("id", group.getId());
				builder.addParam("group", grp);
			}
			builder.addParam("type", eventType);
			builder.addParam("univers", universe);
			// The comment argument is sent under the key idExternal; addCheckinEvent passes "", so
			// its checkins carry no idExternal.
			if(!ObrorixUtil.isEmpty(comment)) builder.addParam("idExternal", comment);
			if (value != null) {
				builder.addParam("fvalue", value);
			}
			if (uid != null) {
				builder.addParam("uid", uid);
			}
			if (u != null) {
				JSONObject user = new JSONObject();
				user.put("id", u.getId());
				builder.addParam("user", user);
			}
			return builder.persist();
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	/**
	 * Records a LOGIN event for the user and returns true only when persist answers exactly "OK";
	 * any other code gives false. Basic auth comes from the user's login and password, and only
	 * when both are non-empty.
	 */
	public static boolean connectEvent(Context context, User user) throws ObrorixUnexpectedException {
		ObrorixApiBuilder<GroupAdEvent> builder = new ObrorixApiBuilder<GroupAdEvent>(GroupAdEvent.class, context);
		if (!ObrorixUtil.isEmpty(user.getLogin()) && !ObrorixUtil.isEmpty(user.getPassword())) {
			builder.setBasicAuth(ObrorixUtil.getPreferences(context, "apikey"), user.getLogin(), user.getPassword());
		}
		
		try {
			JSONObject u = new JSONObject();
			u.put("id", user.getId());
			
			JSONObject grp = new JSONObject();
			// The user must have a group, since its id is read without a null check.
			grp.put("id", user.getGroup().getId());
			
			JSONObject glbGrp = new JSONObject();
			// The global group id is taken from getGlobalGroup directly, not through a nested
			// getId call.
			glbGrp.put("id", user.getGlobalGroup());
		
			builder.addParam("user", u).addParam("group", grp).addParam("globalGroup", glbGrp);
			builder.addParam("type", "LOGIN").addParam("comment", user.getRole());
			// sparam carries "ip=" followed by the local address, and univers carries the user
			// agent string.
			builder.addParam("sparam", "ip=" + ObrorixUtil.getLocalIpAddress(context)).addParam("fparam", Integer.valueOf(21)).addParam("univers", ObrorixUtil.getUserAgent());

			String resultCode = builder.persist().getCode();
			
			if ("OK".equals(resultCode)) {
				return true;
			}
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
		return false;
	}
	
	/**
	 * Uses the member's own group as the event group.
	 */
	public static ObrorixApiReturn addCheckinEvent(Context context, User user, FidelityMember member) throws ObrorixUnexpectedException {
		return addCheckinEvent(context, user, member.getGroup(), member);
	}
	
	public static ObrorixApiReturn addCheckinEvent(Context context, User user, Group group, FidelityMember member) throws ObrorixUnexpectedException {
		// A checkin is a BADGE event in universe CHECKIN with value 1.0 and the current date.
		return saveEventByTypeAndUniversAndDate(context, user, member, group, "BADGE", "CHECKIN", "", 1.0d, new Date());
	}
	
	public static ObrorixApiReturn validAdEvent(Context context, AdEvent evt) throws ObrorixUnexpectedException {
		return validAdEvent(context, evt.getId().toString());
	}
	/**
	 * Marks an event validated by persisting its id with status2 "1" and dateUpdateStatus2 set to
	 * the current time.
	 */
	public static ObrorixApiReturn validAdEvent(Context context, String evtId) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<AdEvent> aep = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		return aep.addParam("id", evtId).addParam("status2", "1").addParam("dateUpdateStatus2", ObrorixUtil.formatDateYMDHMS(new Date())).persist();
	}

	/**
	 * Records a usedcoupon event for the sent item's member. The message goes in sparam, the track
	 * code in comment and fvalue is copied, while cause references the Sent by id.
	 */
	public static ObrorixApiReturn validCoupon(Context context, Sent sent) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<AdEvent>  builder = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		try {
			builder.addParam("type", "usedcoupon");
			builder.addParam("sparam", sent.getMessage());
			builder.addParam("comment", sent.getTrackCode());
			builder.addParam("fvalue", sent.getFvalue());
			JSONObject object = new JSONObject();
			object.put("id", sent.getMember().getId());
			builder.addParam("member", object);

			JSONObject sentaObj = new JSONObject();
			sentaObj.put("id", sent.getId());
			builder.addParam("cause", sentaObj);
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
		// persist sits outside the try because it throws ObrorixUnexpectedException, not
		// JSONException.
		return builder.persist();
	}
}
