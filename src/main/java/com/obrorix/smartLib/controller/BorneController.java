/*
 * Looks up a Borne by external id, optionally narrowed by uuid. It returns the first match, or
 * null when nothing matches or the request fails (logged).
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Borne;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class BorneController {

	private static final String TAG = BorneController.class.getSimpleName();
	
	public static Borne getBorne(Context ctx, String idExternal, String uuid) {

		ObrorixApiBuilder<Borne>  builder = new ObrorixApiBuilder<Borne>(Borne.class, ctx);
		try {
			builder.addParam("idExternal", idExternal);
			// Without a uuid any borne with that idExternal can match, and the first one returned
			// is used.
			if(!ObrorixUtil.isEmpty(uuid))
				builder.addParam("uuid", uuid);
			List<Borne> l = builder.proceed();
			if(l.size() > 0){
				return l.get(0);
			}else{
				return null;
			}
		} catch (ObrorixUnexpectedException e) {
			Log.e(TAG, "getBorne(Context context, String idExternal, String uid)", e);
		}
		return null;
	}
}
