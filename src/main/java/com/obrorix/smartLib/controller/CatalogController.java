/*
 * Fetches loyalty catalog data for a member from the remote service. Items come from an
 * authenticated servlet call whose JSON is parsed into Item beans. Gift reservations (FidResa)
 * come from ObrorixApiBuilder queries: each query builds a nested JSON filter, wraps it under the
 * FidResa class name key, passes it to the builder with setObject and then calls proceed. One gift
 * overload also reads and rewrites the local FidResa table through DAOFactory, so it can answer
 * from that table when offline. Validation of a reservation is passed to AdEventController.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.NetworkUtil;
import com.obrorix.smartLib.util.UrlUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CatalogController {
	/**
	 * Passed as the source tag to every ObrorixUnexpectedException raised in this class and also
	 * used for logging.
	 */
	private static final String TAG = "CatalogController";
	
	/**
	 * Defaults onlyMe to true.
	 */
	public static List<Item> getAllItemsByServlet(Context context, User user, FidelityMember member) throws ObrorixUnexpectedException {
		return getAllItemsByServlet(context, user, member, true);
	}
	
	/**
	 * Builds basic-auth credentials from the stored apikey preference and the user's login and
	 * password, fills the URL template, and maps the returned JSON to items. Requires
	 * user.getGroup() and member to be non-null. A JSON object yields a one-item list, an array
	 * yields one item per element in order, an empty array yields an empty list, and any other
	 * JSON value raises EXCEPTION_JSON.
	 */
	public static List<Item> getAllItemsByServlet(Context context, User user, FidelityMember member, boolean onlyMe) throws ObrorixUnexpectedException {
		final String apiKey = ObrorixUtil.getPreferences(context, "apikey");
		final String login = user.getLogin();
		final String pwd = user.getPassword();
		BasicAuth auth = new BasicAuth(apiKey, login, pwd);
		// The three placeholders are replaced in whatever string loadUrlWithPref returns; for
		// group id 12, member id "M7" and onlyMe false, the query ends with
		// idGroup=12&idMember=M7&onlyMe=false.
		final String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.fidelity-service.example/loyaltyoperator/GetItems.do?idGroup=GGG&idMember=MMM&onlyMe=OOO").replace("GGG", user.getGroup().getId().toString())
											.replace("MMM", member.getId()).replace("OOO", onlyMe?"true":"false");
		try {
			String content = UrlUtil.getUrlContentWithBasicAuth(auth, url);
			// nextValue returns whichever JSON type the body starts with, and that type chooses
			// the branch below.
			Object json = new JSONTokener(content).nextValue();
			List<Item> items = new ArrayList<Item>();
			if(json instanceof JSONObject) {
				JSONObject o = (JSONObject) json;
				// An object whose code is "ERROR" throws the server's error (1002), except "No object
				// found", which returns the empty list.
				if("ERROR".equals(o.optString("code", ""))) {
					if(!o.optString("message", "").startsWith("No object found")) {
						throw new ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, TAG, o.toString());
					} else {
						Log.e(TAG, "ERROR : on retourne une liste vide.");
						return items;
					}
				} else {
					// A non-error object is treated as a single Item: it is serialised back to
					// text and read with Jackson.
					items.add(new ObjectMapper().readValue(o.toString(), Item.class));
				}
			} else if(json instanceof JSONArray) {
				JSONArray array = (JSONArray) json;
				ObjectMapper mapper = new ObjectMapper();
				for(int i=0; i<array.length(); i++) {
					// Each element is taken as a string and parsed on its own, and one mapper is
					// reused for the whole loop.
					items.add(mapper.readValue(array.getString(i), Item.class));
				}
			} else
				throw new JSONException("Wrong type of returned JSON");
			return items;
		} catch (JSONException e1) {
			e1.printStackTrace();
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e1);
		} catch (IOException e2) {
			// Jackson mapping failures are IOExceptions, so an item body that cannot be mapped
			// ends up here as EXCEPTION_IO rather than as EXCEPTION_JSON.
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e2);
		}
	}
	
	/**
	 * Without network, answers from the local FidResa table. With network, it asks for
	 * reservations of the alpha member in groups with the given code and a wallet level of at
	 * least 1, limited to gift-subtype catalog items valid at the current time and with no
	 * status2. It then replaces the local table with the result.
	 */
	public static List<FidResa> getMyGifts(Context context, AlphaMember alphaMember, String codeGroup) throws ObrorixUnexpectedException {
		List<FidResa> myGifts = new ArrayList<FidResa>();
		if(!NetworkUtil.isNetworkAvailable(context)) {
			// The group and item objects for each cached row are looked up in the loop below from
			// the ids stored on that row.
			myGifts = DAOFactory.getFidResaDAO(context).findAll();
			for(FidResa fr: myGifts) {
				fr.setGroup(GroupController.getGroup(context, fr.getIdGroup()));
				fr.setItem(ItemController.get(context, fr.getIdItem()));
			}
			// The second network check means the call reaches the server only when the cached list
			// is empty and the network has come up since the first check. Otherwise the cached
			// list is returned, even when it is empty.
			if(!ObrorixUtil.isEmpty(myGifts) || !NetworkUtil.isNetworkAvailable(context)) return myGifts;
		}

		ObrorixApiBuilder<FidResa> builder = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
		try {
			JSONObject main = new JSONObject();
			
			JSONObject member = new JSONObject();
			member.put("idAlpha", alphaMember.getId());
			main.put("member", member);
			
			JSONObject group = new JSONObject();
			group.put("walletLevel_ge", "1");
			group.put("codeGroup", codeGroup);
			main.put("group", group);
			
			JSONObject item = new JSONObject();
			JSONObject catalog = new JSONObject();
			catalog.put("type", "CAT");
			catalog.put("subtype", "GIFT");
			// Each date bound calls new Date() separately, so the timestamps can differ by the
			// time that passes between calls; all of them use the yyyy-MM-dd HH:mm:ss format.
			catalog.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			JSONObject catalogOr = new JSONObject();
			catalogOr.put("dateValidUntil_is_null", "1");
			catalogOr.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			catalog.put("or", catalogOr);
			item.put("catalog", catalog);
			item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			JSONObject or = new JSONObject();
			or.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			or.put("endDate_is_null", "1");
			item.put("or", or);
			main.put("item", item);
			
			main.put("type", "RESA");
			
			// Here status2 must be absent; unlike the other gift queries, no "or" alternative with
			// "0" is added.
			main.put("status2_IS_NULL", "true");
			JSONObject object = new JSONObject();
			object.put("com.obrorix.cat.FidResa", main);
			builder.setObject(object);
			myGifts = builder.proceed();
			// The table is cleared only after proceed returns, so a request that throws leaves the
			// earlier rows in place. Each fetched reservation is then stored, and its group is
			// added locally when GroupController does not already know that id, which requires
			// getGroup() to be non-null on every result.
			DAOFactory.getFidResaDAO(context).deleteAll();
			for(FidResa fr: myGifts) {
				DAOFactory.getFidResaDAO(context).create(fr);
				if(GroupController.getGroup(context, fr.getGroup().getId()) == null) DAOFactory.getGroupsDAO(context).create(fr.getGroup());
			}
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
		return myGifts;
	}
	/**
	 * Requires a non-null group and passes its id to the Integer overload.
	 */
	public static List<FidResa> getMyGifts(Context context, Group group, FidelityMember member) throws ObrorixUnexpectedException {
		return getMyGifts(context, group.getId(), member);
	}
	/**
	 * Get all gifts available
	 * @param groupId : id du groupe courant
	 * @param member membre courant
	 * @return liste des gifts disponibles
	 * @throws ObrorixUnexpectedException
	 */
	public static List<FidResa> getMyGifts(Context context, Integer groupId, FidelityMember member) throws ObrorixUnexpectedException {
		// Uses the same gift and date filters as the alpha-member query, but matches on the member
		// id. The group filter is added only for a non-null groupId, and status2 may be either
		// null or "0" under an "or" key. The result is not written to the local table.
		List<FidResa> myGifts = null;
		ObrorixApiBuilder<FidResa> builder = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
		try {
			JSONObject main = new JSONObject();
			
			JSONObject m = new JSONObject();
			m.put("id", member.getId());
			main.put("member", m);
			
			if(groupId != null) {
				JSONObject group = new JSONObject();
				group.put("id", groupId.toString());
				main.put("group", group);
			}
			
			JSONObject item = new JSONObject();
			JSONObject catalog = new JSONObject();
			catalog.put("type", "CAT");
			catalog.put("subtype", "GIFT");
			catalog.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			JSONObject catalogOr = new JSONObject();
			catalogOr.put("dateValidUntil_is_null", "1");
			catalogOr.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			catalog.put("or", catalogOr);
			item.put("catalog", catalog);
			item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			JSONObject or = new JSONObject();
			or.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			or.put("endDate_is_null", "1");
			item.put("or", or);
			main.put("item", item);
			
			main.put("type", "RESA");
			
			
			JSONObject orPart = new JSONObject();
			orPart.put("status2_IS_NULL", "true");
			orPart.put("status2", "0");
			main.put("or", orPart);
			JSONObject object = new JSONObject();
			object.put("com.obrorix.cat.FidResa", main);
			builder.setObject(object);
			myGifts = builder.proceed();
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
		return myGifts;
	}
	
	/***
	 * Get all gifts (available + gifts available for other group)
	 * @param member membre
	 * @return liste de tous les gifts (étiquetés)
	 * @throws ObrorixUnexpectedException
	 */
	public static List<FidResa> getAllMyGifts(Context context, FidelityMember member) throws ObrorixUnexpectedException {
		// A null group and a null groupFrom leave both group filters out of the query.
		return getAllMyGifts(context, null, member);
	}
	public static List<FidResa> getAllMyGifts(Context context, Group group, FidelityMember member) throws ObrorixUnexpectedException {
		return getAllMyGifts(context, group, member, null);
	}
	public static List<FidResa> getAllMyGifts(Context context, Group group, FidelityMember member, Group groupFrom)
			throws ObrorixUnexpectedException {
		return getAllMyGifts(context, group, member, groupFrom, null);
	}
	/**
	 * Unlike getMyGifts, the catalog filter has no subtype and no lower date bound, so any
	 * unexpired CAT item counts, and it is status1 rather than status2 that must be null or "0".
	 * The member is matched by id alone, or by id or idAlpha under an "or" key when idAlpha is
	 * set. The group argument filters the reservation, while groupFrom filters the item's own
	 * group.
	 */
	public static List<FidResa> getAllMyGifts(Context context, Group group, FidelityMember member, Group groupFrom, Integer idgroupChild) 
			throws ObrorixUnexpectedException {
		List<FidResa> myGifts = null;
		ObrorixApiBuilder<FidResa> builder = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
		try {
			JSONObject main = new JSONObject();
			
			JSONObject m = new JSONObject();
			if(member.getIdAlpha() != null) {
				JSONObject or = new JSONObject();
				or.put("id", member.getId());
				or.put("idAlpha", member.getIdAlpha());
				m.put("or", or);
			} else {
				m.put("id", member.getId());
			}
			main.put("member", m);
			
			JSONObject item = new JSONObject();
			JSONObject catalog = new JSONObject();
			catalog.put("type", "CAT");
			JSONObject catOr = new JSONObject();
			catOr.put("dateValidUntil_is_null", "1");
			catOr.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			catalog.put("or", catOr);
			item.put("catalog", catalog);
			JSONObject itemOr = new JSONObject();
			itemOr.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			itemOr.put("endDate_is_null", "1");
			item.put("or", itemOr);
			
			if(groupFrom != null) {
				JSONObject groupTemp = new JSONObject();
				// With idgroupChild set, the item group may match groupFrom's id under id_EQUAL or
				// the child id under id; without it only groupFrom's id is used. idgroupChild has
				// no effect when groupFrom is null.
				if(idgroupChild != null) {
					JSONObject or = new JSONObject();
					or.put("id_EQUAL", groupFrom.getId());
					or.put("id", idgroupChild);
					groupTemp.put("or", or);
				} else {
					groupTemp.put("id", groupFrom.getId());
				}
				item.put("group", groupTemp);
			}
			main.put("item", item);
			
			main.put("type", "RESA");
			
			if(group != null) {
				JSONObject g = new JSONObject();
				g.put("id", group.getId());
				main.put("group", g);
			}
			
			JSONObject orPart = new JSONObject();
			orPart.put("status1_IS_NULL", "true");
			orPart.put("status1", "0");
			main.put("or", orPart);
			JSONObject object = new JSONObject();
			object.put("com.obrorix.cat.FidResa", main);
			builder.setObject(object);
			myGifts = builder.proceed();
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
		return myGifts;
	}
		
	/**
	 * Hands the reservation straight to AdEventController.validAdEvent and returns its result.
	 */
	public static ObrorixApiReturn validFidResa(Context context, FidResa fidResa) throws ObrorixUnexpectedException {
		return AdEventController.validAdEvent(context, fidResa);
	}
	public static ObrorixApiReturn validFidResa(Context context, String idFidResa) throws ObrorixUnexpectedException {
		// Only the id is set on the new reservation; Integer.parseInt throws an unwrapped
		// NumberFormatException for a null or non-numeric id.
		FidResa fr = new FidResa();
		fr.setId(Integer.parseInt(idFidResa));
		return validFidResa(context, fr);
	}
}
