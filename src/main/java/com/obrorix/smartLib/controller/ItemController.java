/*
 * Looks up, updates and reserves catalogue items, combining the local item store with the remote
 * API. get reads the local DAO first and asks the server only when the item is missing and a
 * network is available, then stores the server's answer locally so later lookups stay local. save
 * updates the local copy, if there is one, before sending the stock change to the server. makeResa
 * sends a reservation request and hands the raw API result back to ReservableController. Each
 * method logs and swallows exceptions, giving null or FALSE.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.Base64Coder;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class ItemController {
	

	/**
	 * Goes through get, so a locally stored copy is returned as is and the server is asked only
	 * when the item is no longer stored.
	 */
	public static Item reload(Context context, Item oldItem) {
		return ItemController.get(context, oldItem.getId());
	}
	
	
	/**
	 * Returns null when the item is neither stored nor found remotely, when there is no network,
	 * or on any exception.
	 */
	public static Item get(Context context, Integer id)  {
		Item item = null;
		try {
			item = DAOFactory.getItemDAO(context).find(id);
			if (item != null) {
				return item;
			} else if (NetworkUtil.isNetworkAvailable(context)) {
				ObrorixApiBuilder<Item> api = new ObrorixApiBuilder<Item>(Item.class, context);
				JSONObject params = new JSONObject();
				params.put("id", id);
				JSONObject obj = new JSONObject();
				// The API expects the query fields wrapped under the remote class name as the
				// single key.
				obj.put("com.obrorix.cat.Item", params);
				api.setObject(obj);
				List<Item> items = api.proceed();
				if (!ObrorixUtil.isEmpty(items)) {
					// Only the first match is kept and cached.
					item = items.get(0);
					DAOFactory.getItemDAO(context).create(item);
					return item; 
				}
			}
		} catch (Exception ex) {
			Log.e("SMART_LIB", "ItemController - get", ex);
		}
		return null;
	}
	
	/**
	 * The local update happens before the remote call, so a failed persist still leaves the local
	 * row changed.
	 */
	public static Boolean save(Context context, Item item)  {
		
		try {
			Item oldItem = null;
			oldItem = DAOFactory.getItemDAO(context).find(item.getId());
			if (oldItem != null) {
				// The stored row's uid is copied onto the incoming item before the local update.
				item.setUid(oldItem.getUid());
				DAOFactory.getItemDAO(context).update(item);
			}
			ObrorixApiBuilder<Item> api = new ObrorixApiBuilder<Item>(Item.class, context);
			JSONObject obj = new JSONObject();
			// Only id and stock are sent to the server; other changed fields stay local.
			obj.put("id", item.getId());
			obj.put("stock", item.getStock());
			JSONObject params = new JSONObject();
			params.put("com.obrorix.cat.Item", obj);
			api.setObject(params);
			ObrorixApiReturn ret = api.persist();
			// Comparing from the constant side gives FALSE rather than failing when the code is
			// null.
			if ("OK".equals(ret.getCode()) ) {
				return Boolean.TRUE;
			}
		} catch (Exception ex) {
			Log.e("SMART_LIB", "ItemController - save", ex);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Fait une reservation sur un article
	 * 
	 * @param group
	 * @param item
	 * @param member
	 * @param quantity
	 */
	public static ObrorixApiReturn makeResa(Context context, Group group, Item item, FidelityMember member, int quantity) {
		try {
			String code;
			// The reservation code is the current time in milliseconds, last digit first, followed
			// by the description, encoded and cut to 8 characters: the first 8 characters encode
			// the 6 fastest-changing digits. String.valueOf turns a null description into "null"
			// rather than failing.
			StringBuilder buf =  new StringBuilder(Long.toString(Calendar.getInstance().getTimeInMillis())).reverse();
            buf.append(String.valueOf(item.getDescr()));
            code = Base64Coder.easyEncode(buf.toString()).substring(0, 8);
            
            JSONObject member2 = new JSONObject();
    		member2.put("id", member.getId());
    		
    		JSONObject pr = new JSONObject();
    		pr.put("id", group.getId());
    		
    		JSONObject itemRef = new JSONObject();
    		itemRef.put("id", item.getId());
    		
    		JSONObject params = new JSONObject();
    		params.put("group", pr);
    		params.put("item", itemRef);
    		params.put("member", member2);
    		params.put("quantity", quantity);
    		params.put("type", "RESA");
    		params.put("code", code);
    		// The item's points are sent as a double, e.g. 5 becomes 5.0.
    		params.put("fvalue", Double.valueOf(Integer.toString(item.getPoint())));
    		JSONObject obj = new JSONObject();
    		obj.put("com.obrorix.cat.FidResa", params);
    		ObrorixApiBuilder<FidResa> api = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
    		api.setObject(obj);
    		// On any exception this gives null, which ReservableController turns into an
    		// ObrorixException.
    		return api.persist();
		} catch (Exception ex) {
			Log.e("SMART_LIB", "ItemController - makeResa", ex);
		}
		return null;
		
	}

}
