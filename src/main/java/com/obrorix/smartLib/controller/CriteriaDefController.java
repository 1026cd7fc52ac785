/*
 * Fetches the visible criteria definitions of a group from the API, falling back to the inherited
 * definitions of the group's global group. The result is cached as a JSON array in preferences
 * under a key built from the group id. loadCriteriaDef reads that cache back, so initCriteriaDef
 * must run first for the same group. Both initialisers also make sure each referenced list of
 * values is loaded through LovController, using a preference keyed by the lovId to tell whether it
 * is already loaded.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and caches the criteria definitions of a group.
 *
 */
public class CriteriaDefController {
    /**
     * Get LOV id from CriteriaDef's lovId and load it.
     * @param context context.
     * @param jsonArray list of json representing CriteriaDefs.
     */
    public static void initLovIds(final Context context, final JSONArray jsonArray) {

        // An element that cannot be read as an object is logged and skipped, and the loop carries
        // on with the next one.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                if (!ObrorixUtil.isEmpty(o.optString("lovId"))) {
                    // Any non-empty preference stored under the lovId counts as already loaded, so
                    // LovController.load runs only for ids with no cached value.
                    if(ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(context, o.optString("lovId")))) {
                        LovController.load(context, o.optString("lovId"));
                    }
                }
            } catch (JSONException e) {
                Log.e("SMART_LIB", e.toString(), e);
            }
        }
    }

    /**
     * Fetches the visible criteria definitions of the group (or of its global group),
     * caches them in preferences and loads their LOVs.
     * @param context context
     * @param group group
     * @return List of criteriaDef
     */
    public static List<CriteriaDef> initCriteriaDef(Context context, Group group) {
        List<CriteriaDef> critDefs = null;
        ObrorixApiBuilder<CriteriaDef> critBuilder = new ObrorixApiBuilder<CriteriaDef>(CriteriaDef.class, context, true);
        try {
            JSONObject criteria = new JSONObject();
            JSONObject o = new JSONObject();
            JSONObject g = new JSONObject();
            g.put("id", group.getId());
            o.put("group", g);
            o.put("visible", "true");
            criteria.put("com.obrorix.common.CriteriaDef", o);
            critBuilder.setObject(criteria);
            // The first query asks only for definitions attached to the group itself.
            critDefs = critBuilder.proceed();
            // When the group has none, the same builder is given a new filter on the global group
            // id with inherit set to 1. That filter replaces the first one before the second
            // proceed call.
            if (ObrorixUtil.isEmpty(critDefs)) {
                criteria = new JSONObject();
                o = new JSONObject();
                g = new JSONObject();
                g.put("id", group.getGlobalGroup());
                o.put("group", g);
                o.put("visible", "true");
                o.put("inherit", "1");
                criteria.put("com.obrorix.common.CriteriaDef", o);
                critBuilder.setObject(criteria);
                critDefs = critBuilder.proceed();
            }
            JSONArray criteriaDefArray = new JSONArray();
            for (CriteriaDef curCriteriaDef : critDefs) {
                criteriaDefArray.put(curCriteriaDef.toJSON());

                // check if LOV is already in cache
                if(!ObrorixUtil.isEmpty(curCriteriaDef.getLovId())) {
                    if(ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(context, curCriteriaDef.getLovId()))) {
                        LovController.load(context, curCriteriaDef.getLovId());
                    }
                }

            }
            // The cache key uses the requested group's id even when the definitions came from the
            // global group, so loadCriteriaDef for that group finds them.
            ObrorixUtil.setPreferences(context, "GROUP_CRITERIA_DEF_" + group.getId(),
                    criteriaDefArray.toString());
            return critDefs;

        } catch (JSONException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        } catch (ObrorixUnexpectedException x) {
            x.printStackTrace();
        }
        // Reached only after a JSON or API error, which has been logged, so callers get null
        // rather than an empty list.
        return null;
    }

    /**
     * load the criterias if it has already been done.
     * @param context context
     * @param group group
     * @return list of already initialised criteria
     */
    public static List<CriteriaDef> loadCriteriaDef(Context context, Group group) {
        try {
            String criteriaDefString = ObrorixUtil.getPreferences(context,
                    "GROUP_CRITERIA_DEF_" + group.getId());
            // A missing cache is turned into an ObrorixException that is caught below, so the
            // method returns null instead of throwing.
            if(ObrorixUtil.isEmpty(criteriaDefString)) {
                throw new ObrorixException("No CriteriaDef in SharedPref ! Why ?! Call initCriteriaDef before calling loadCriteriaDef.");
            }
            ObjectMapper mapper = new ObjectMapper();
            JSONArray criteriaDefArray = new JSONArray(criteriaDefString);
            List<CriteriaDef> criteriaDefs = new ArrayList<CriteriaDef>();
            for (int i = 0; i < criteriaDefArray.length(); i++) {
                // Each element is read back as a string and mapped with Jackson, which reverses
                // the toJSON output written by initCriteriaDef.
                criteriaDefs.add(mapper.readValue(criteriaDefArray.getString(i), CriteriaDef.class));
            }
            return criteriaDefs;
        } catch (IOException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        } catch (JSONException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        } catch (ObrorixException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        return null;
    }
}
