/*
 * Downloads the company parameters of the connected group, stores them in shared preferences, and
 * passes what remains to a GetGroupCustoListener. The raw values object is saved whole.
 * CLIENT_CUSTO is then saved under its own key, and the CriteriaDef array is registered and saved
 * per group id. Both keys are removed before the object is returned. A fetch failure is only
 * printed, so the listener then receives null.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetGroupCustoListener;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.controller.CriteriaDefController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupCusto extends AsyncTask<Void, Void, JSONObject>{

    private final WeakReference<Context> mContext;
    private final GetGroupCustoListener mListener;

    public GetGroupCusto(Context c, GetGroupCustoListener listener) {
        mContext = new WeakReference<>(c);
        mListener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject resp = null;
        JSONObject vals = null;

        // Raw-typed builder sent with an empty JSON body; only its JSON response is used.
        ObrorixApiBuilder<Object> builder = new ObrorixApiBuilder(Object.class, mContext.get());
        builder.setObject(new JSONObject());

        String urlLuxup = "https://asp.loyalty.example" + ObrorixConstants.GET_COMP_PARAM;
        String url = LoUtil.loadUrlWithPref(mContext.get(), urlLuxup);
        builder.setUrl(url);
        try {
            // On ObrorixUnexpectedException resp stays null, and the else branch below returns
            // null.
            resp = builder.getJSONObject();
        } catch (ObrorixUnexpectedException e) {
            e.printStackTrace();
        }
        if (resp != null && resp.optJSONObject("values") != null) {
            vals = resp.optJSONObject("values");
            // Saved before the two removals below, so this stored copy still contains CLIENT_CUSTO
            // and CriteriaDef.
            ObrorixUtil.setPreferences(mContext.get(), "Morgan", vals.toString());

            if (!ObrorixUtil.isEmpty(vals.optString("CLIENT_CUSTO"))) {
                ObrorixUtil.setPreferences(mContext.get(), "GROUP_CUSTO", vals.optString("CLIENT_CUSTO"));
                vals.remove("CLIENT_CUSTO");
            }

            // The per-group key uses the id from the connected_group preference; for example, id
            // 12 gives GROUP_CRITERIA_DEF_12.
            if (!ObrorixUtil.isEmpty(vals.optJSONArray("CriteriaDef"))) {
                JSONArray criteriaArr = vals.optJSONArray("CriteriaDef");
                CriteriaDefController.initLovIds(mContext.get(), criteriaArr);
                try {
                    JSONObject group = new JSONObject(ObrorixUtil.getPreferences(mContext.get(), "connected_group"));
                    ObrorixUtil.setPreferences(mContext.get(), "GROUP_CRITERIA_DEF_" + group.getInt("id"), criteriaArr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                vals.remove("CriteriaDef");
            }
        } else {
            vals = null;
        }
        // Example: values {"CLIENT_CUSTO":"a","CriteriaDef":[...],"x":1} reaches the listener as
        // {"x":1}.
        return vals;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        mListener.processGetGroupCusto(jsonObject);
    }
}
