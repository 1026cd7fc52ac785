/*
 * Queries scheduler reservations from the remote API, each method building an ObrorixApiBuilder
 * filter and running proceed. The filters select by member, by entry, by day, by pending status or
 * by start date. Most queries restrict the universe to "Schedule", but the type filter differs:
 * getLastWeekResas and getOldResas use "schedulerResa", the others "RESA". Every exception is
 * logged through java.util.logging and turns into a null result.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.SchedulerEntry;
import com.obrorix.smartLib.bean.SchedulerResa;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerResaController {
    
    public static List<SchedulerResa> getLastWeekResas(Context context, String memberId) {
        try {
            ObrorixApiBuilder<SchedulerResa> builder = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            builder.addParam("type", "schedulerResa");
            builder.addParam("univers", "Schedule");
                        
            Calendar instance = Calendar.getInstance();
            // One week back from now, formatted as a date only, so the whole starting day counts:
            // a call on a Wednesday afternoon includes everything from the previous Wednesday at
            // any time.
            instance.add(Calendar.WEEK_OF_YEAR, -1);
            
            builder.addParam("startDate_ge", ObrorixUtil.formatDateYMD(instance.getTime()));
            JSONObject member2 = new JSONObject();
            member2.put("id", memberId);
            builder.addParam("member", member2);
            
            return builder.proceed();
        } catch (Exception ex) {
            Logger.getLogger(SchedulerResaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static List<SchedulerResa> getResas(Context context, FidelityMember member) {
        // A null member gives null, the same result as a failed query.
        if (member == null) {
            return null;
        }
        return getResas(context, member.getId());
    }

    public static List<SchedulerResa> getResas(Context context, String memberId) {
        try {
            ObrorixApiBuilder<SchedulerResa> builder = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            builder.addParam("type", "RESA");
            builder.addParam("univers", "Schedule");

            JSONObject member2 = new JSONObject();
            member2.put("id", memberId);
            builder.addParam("member", member2);
            return builder.proceed();
        } catch (Exception ex) {
            Logger.getLogger(SchedulerResaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static List<SchedulerResa> getResas(Context context, SchedulerEntry schedEntry) {
        // A null date selects every reservation on the entry, with no day restriction.
        return getResas(context, schedEntry, null);
    }
    
    public static List<SchedulerResa> getResas(Context context, SchedulerEntry schedEntry, Date date) {
        try {
            ObrorixApiBuilder<SchedulerResa> builder = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            builder.addParam("type", "RESA");
            builder.addParam("univers", "Schedule");

            JSONObject se2 = new JSONObject();
            se2.put("id", schedEntry.getId());
            if (date != null) {
            	Calendar c = Calendar.getInstance();
            	c.setTime(date);
            	// Truncating to midnight makes the lower bound the start of the given day,
            	// whatever time the date carried: 10:30 gives 00:00:00.
            	c.set(Calendar.HOUR_OF_DAY, 0);
            	c.set(Calendar.MINUTE, 0);
            	c.set(Calendar.SECOND, 0);
            	c.set(Calendar.MILLISECOND, 0);
            	builder.addParam("startDate_ge", ObrorixUtil.formatDateYMDHMS(c.getTime()));
            	JSONObject or = new JSONObject();
            	// The start bound is already formatted, so the same calendar can be moved to
            	// 23:59:59 of that day for the end bound.
            	c.set(Calendar.HOUR_OF_DAY, 23);
            	c.set(Calendar.MINUTE, 59);
            	c.set(Calendar.SECOND, 59);
            	or.put("endDate_le", ObrorixUtil.formatDateYMDHMS(c.getTime()));                
            	// The "or" object lets a reservation match when it ends within the day or has no
            	// end date at all.
            	or.put("endDate_IS_NULL", "true");
            	builder.addParam("or", or);
            }
            builder.addParam("entry", se2);

            // Results are sorted by the remote "date" field.
            builder.setOrderBy("date");
            return builder.proceed();
        } catch (Exception ex) {
            Logger.getLogger(SchedulerResaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static List<SchedulerResa> getPendingResas(Context context, SchedulerEntry schedEntry) {
        try {
            ObrorixApiBuilder<SchedulerResa> builder = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            builder.addParam("type", "RESA");
            builder.addParam("univers", "Schedule");
            // Only reservations still in pending status on this entry are returned.
            builder.addParam("participationStatus", "pending");

            JSONObject se2 = new JSONObject();
            se2.put("id", schedEntry.getId());
            builder.addParam("entry", se2);
            
            builder.setOrderBy("date");
            return builder.proceed();
        } catch (Exception ex) {
            Logger.getLogger(SchedulerResaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

	public static List<SchedulerResa> getOldResas(Context context,
			FidelityMember member, Date dateStart) {
        // A null member or dateStart throws inside the try and yields null.
        try {
            ObrorixApiBuilder<SchedulerResa> builder = new ObrorixApiBuilder<SchedulerResa>(SchedulerResa.class, context);
            builder.addParam("type", "schedulerResa");
            builder.addParam("univers", "Schedule");
            JSONObject member2 = new JSONObject();
            member2.put("id", member.getId());
            Calendar instance = Calendar.getInstance();
            instance.setTime(dateStart);
            // Selects reservations starting at or before dateStart, i.e. those older than it,
            // sorted by date below.
            builder.addParam("startDate_le", ObrorixUtil.formatDateYMDHMS(instance.getTime()));
            builder.addParam("member", member2);
            
            
            builder.setOrderBy("date");
            return builder.proceed();
        } catch (Exception ex) {
            Logger.getLogger(SchedulerResaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
	}

}
