/*
 * Creates reservations on scheduler entries and fetches the entries near the current time.
 * makeResa builds a SchedulerResa request from the group, entry and member ids plus the entry's
 * summary and dates, and persists it, giving null on any exception. getEvents queries entries of
 * the user's group whose start falls within five hours either side of now, leaving out cancelled
 * and hidden ones.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.SchedulerEntry;
import com.obrorix.smartLib.bean.SchedulerResa;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerEntryController {
	
	public static ObrorixApiReturn makeResa(Context context, Group group, SchedulerEntry entry, FidelityMember member) {
		try {
			JSONObject member2 = new JSONObject();
			member2.put("id", member.getId());

			JSONObject pr = new JSONObject();
			pr.put("id", group.getId());
			
			JSONObject schedEntry = new JSONObject();
			schedEntry.put("id", entry.getId());
			
			JSONObject params = new JSONObject();
			params.put("group", pr);
			params.put("entry", schedEntry);
			params.put("member", member2);
			// The type "schedulerResa" is what getLastWeekResas and getOldResas filter on; the
			// getResas queries filter on "RESA" instead.
			params.put("type", "schedulerResa");
			params.put("participationStatus", "reserve");
			params.put("univers", "Schedule");
			params.put("comment", entry.getSummary());
			// The reservation copies the entry's start and end, so it covers the same period as
			// the entry.
			params.put("startDate", ObrorixUtil.formatDateYMDHMS(entry.getDtstart()));
			params.put("endDate", ObrorixUtil.formatDateYMDHMS(entry.getDtend()));
			JSONObject obj = new JSONObject();
			obj.put("com.obrorix.schedule.SchedulerResa", params);
            ObrorixApiBuilder<SchedulerResa> api = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            api.setObject(obj);
            return api.persist();
		} catch (Exception ex) {
			Log.e("SMART_LIB", "SchedulerEntryController - makeResa", ex);
		}
		return null;
	}
	
	public static List<SchedulerEntry> getEvents(Context context, User user, FidelityMember member) {
			
		ObrorixApiBuilder<SchedulerEntry> builder = new ObrorixApiBuilder<SchedulerEntry>(SchedulerEntry.class, context);
        try {
			// The window is centred on now: at 14:00 it runs from 09:00 to 19:00, and Calendar.add
			// crosses midnight, so at 02:00 it starts at 21:00 the previous day.
			Calendar d1 = Calendar.getInstance();
			d1.add(Calendar.HOUR_OF_DAY, -5);
			Calendar d2 = Calendar.getInstance();
			d2.add(Calendar.HOUR_OF_DAY, 5);
			builder.addParam("dtstart_GE", ObrorixUtil.formatDateYMDHMS(d1.getTime()));
			builder.addParam("dtstart_LE", ObrorixUtil.formatDateYMDHMS(d2.getTime()));
			
			// Both exclusions are added under the same parameter name.
			builder.addParam("typeRepeat_NOT", "cancel");
			builder.addParam("typeRepeat_NOT", "hidden");
			
			JSONObject prJson = new JSONObject();
			JSONObject gr = new JSONObject();
			// The group filter comes from the user's group, not from the member.
			gr.put("id", user.getGroup().getId());
			prJson.put("group", gr);
			builder.addParam("pr", prJson);
			
			return builder.proceed();
		} catch (JSONException e) {
			Log.e("SMART_LIB", "SchedulerEntryController - getEvents", e);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();
		}
		
		// Reached on a JSON or unexpected API error, so callers must handle null as well as an
		// empty list.
		return null;
		
	}

}
