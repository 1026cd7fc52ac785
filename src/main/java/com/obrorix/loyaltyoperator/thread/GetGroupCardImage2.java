/*
 * Fetches a group's card layout as JSON over HTTP and turns it into a Card2 for a caller-supplied
 * Listener. The URL comes from a preference-aware template with the group id substituted, and the
 * response is parsed field by field with defaults. Library failures and JSON parse errors both end
 * up as an ObrorixUnexpectedException in an error Resource. onPostExecute then chooses
 * processResponse or processError by status.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Card2;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.Resource;
import com.obrorix.smartLib.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupCardImage2 extends AsyncTask<Group, Void, Resource<Card2>> {

    /**
     * Callback contract for this task: processResponse receives the parsed card on success, and
     * processError receives the wrapped failure.
     */
    public interface Listener {
        void processResponse(Card2 card2);
        void processError(ObrorixUnexpectedException e);
    }

    private Listener listener;
    /**
     * Stores the application Context rather than the one passed in, so the task holds a long-lived
     * Context instead of a possibly short-lived one.
     */
    private final Context context;
    private final static String TAG = "GetGroupCardImage2";

    public GetGroupCardImage2(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Resource<Card2> doInBackground(Group... params) {
        Group g = params[0];
        Resource<Card2> r;

        try {
            String resp;
            JSONObject json;
            Card2 card;
            // A null group is rejected before any URL is built, since its id is needed for the
            // placeholder.
            if (g == null) {
                throw new ObrorixUnexpectedException(
                        7,
                        TAG,
                        "Le group est null...");
            }
            // The template goes through loadUrlWithPref first, then its GGG token is replaced with
            // the group id.
            String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/loyaltyoperator/CardView.do?idGroup=GGG&idMember=MMM")
                    .replace("GGG", g.getId().toString());
            resp = UrlUtil.getUrlContent(url);

            json = new JSONObject(resp);
            // Missing string fields default to empty and a missing nbStamp to -1; tags uses
            // optString without a default, which in org.json gives an empty string when the key is
            // absent.
            card = new Card2(json.optString("background", ""), json.optString("logo", ""),
                    json.optString("buffer", ""), json.optString("description", ""),
                    json.optInt("nbStamp", -1),
                    json.optString("tags"));
            Log.d(TAG, card.getUrlBackground());
            r = Resource.success(card);
        } catch(ObrorixUnexpectedException e) {
            r = Resource.error(e);
        } catch(JSONException e) {
            // A malformed response is wrapped as error 6, so the listener only ever sees
            // ObrorixUnexpectedException.
            r = Resource.error(new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON,
                    TAG, e));
        }

        return r;
    }

    @Override
    protected void onPostExecute(Resource<Card2> card2Resource) {
        super.onPostExecute(card2Resource);

        switch(card2Resource.status) {
            case OK:
                listener.processResponse(card2Resource.data);
                break;
            case ERROR:
                listener.processError(card2Resource.e);
                break;
        }
    }
}
