/*
 * Builds and runs one web API call for objects of type T. The constructor resolves credentials and
 * the endpoint from preferences; addParam calls then collect filter or field values into a JSON
 * object under a key named after T, while setLimit and setOrderBy add URL parameters. proceed,
 * count and getJSONObject send that object through ObrorixApiHandler2.get and read the reply,
 * persist sends it through put, and connect sends its RestrictedUser part through connect. Replies
 * are mapped to T with Jackson.
 */
package com.obrorix.smartLib.api;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObrorixApiBuilder<T> {
    private static final String TAG = "ObrorixApiBuilder";

    private ObrorixApiHandler2 apiHandler;
    private JSONObject object;
    private Class<T> type;
    private BasicAuth basicAuth;
    private String url;
    private Integer limitOffset;
    private Integer limitRowCount;
    private String orderBy;

    public ObrorixApiBuilder(Class<T> clazz, Context context){
        this(clazz, context, false);
    }

    /**
     * Example: with default_login demo and a stored login agent1, agent1 is used; with
     * ignoreStoredAuthentication true, demo is used and the apikey, login and password preferences
     * are never read.
     */
    public ObrorixApiBuilder(Class<T> clazz, Context context, Boolean ignoreStoredAuthentication){
        this.object = new JSONObject();
        this.url = "";
        this.type = clazz;
        this.apiHandler = new ObrorixApiHandler2();

        String apiKey = ObrorixUtil.getPreferences(context, "default_apikey");
        String login = ObrorixUtil.getPreferences(context, "default_login");
        String password = ObrorixUtil.getPreferences(context, "default_password");

        if (!ignoreStoredAuthentication) {
            String storedApiKey = ObrorixUtil.getPreferences(context, "apikey", apiKey);
            String storedLogin = ObrorixUtil.getPreferences(context, "login", login);
            String storedPassword = ObrorixUtil.getPreferences(context, "password", password);
            // empty stored values keep the defaults
            if (!ObrorixUtil.isEmpty(storedApiKey)) {
                apiKey = storedApiKey;
            }
            if (!ObrorixUtil.isEmpty(storedLogin)) {
                login = storedLogin;
            }
            if (!ObrorixUtil.isEmpty(storedPassword)) {
                password = storedPassword;
            }
        }

        setBasicAuth(apiKey, login, password);

        String defaultUrl = "https://asp.vendor.example/apiv1/webapi.do";
        String finalUrl = ObrorixUtil.loadUrlWithPref(context, defaultUrl);

        setUrl(finalUrl);
    }

    public void setBasicAuth(String apiKey, String login, String password){
        this.setBasicAuth(new BasicAuth(apiKey, login, password));
    }

    public void setBasicAuth(BasicAuth basicAuth) {
        this.basicAuth = basicAuth;
    }

    /**
     * Stores the value under a key named after T's simple name, with Group and User sent as their
     * restricted class names. Example: for a T named Member, addParam("name", "Al") yields
     * {"Member":{"name":"Al"}}; a second call with the same key replaces the value.
     */
    public ObrorixApiBuilder<T> addParam(String key, String value) throws ObrorixUnexpectedException {
        String classSimpleName = type.getSimpleName();
        if("Group".equals(classSimpleName)){
            classSimpleName = "com.obrorix.secu.RestrictedGroup";
        }
        else if("User".equals(classSimpleName)){
            classSimpleName = "com.obrorix.secu.RestrictedUser";
        }
        // optJSONObject gives null when the key is missing or holds no object; either way a new
        // object is put, replacing any non-object value.
        JSONObject jsonObject = this.object.optJSONObject(classSimpleName);

        try {
            if (jsonObject == null) {
                this.object.put(classSimpleName, new JSONObject());
                jsonObject = this.object.getJSONObject(classSimpleName);
            }

            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }

        return this;
    }
    public ObrorixApiBuilder<T> addParam(Criteria... criterias) throws ObrorixUnexpectedException {
        for (Criteria added : criterias) {
            addParam(added);
        }
        return this;
    }
    /**
     * An OR criterion whose value is a Criteria[] becomes one sub-object of its inner criteria,
     * keyed by buildKey and appended to the or array. Example: OR of name LIKE Al and city Paris
     * with an operator buildKey leaves alone adds {"name_starts_with":"Al","city":"Paris"}; each
     * further OR criterion adds another element.
     */
    public ObrorixApiBuilder<T> addParam(Criteria criteria) throws ObrorixUnexpectedException {
        try {
            if (Criteria.OP_OR.equals(criteria.getOp()) && criteria.getValue() instanceof Criteria[]) {
                Criteria[] criterias = (Criteria[]) criteria.getValue();
                JSONObject subJson = new JSONObject();
                for (Criteria inner : criterias) {
                    subJson.put(buildKey(inner), inner.getValue());
                }
                addParam("or", subJson);
            }
            else {
                this.addParam(buildKey(criteria), criteria.getValue());
            }
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
        return this;
    }

    public ObrorixApiBuilder<T> addParam(String key, Object value) throws ObrorixUnexpectedException {
        String classSimpleName = type.getSimpleName();
        if("Group".equals(classSimpleName)){
            classSimpleName = "com.obrorix.secu.RestrictedGroup";
        }
        else if("User".equals(classSimpleName)){
            classSimpleName = "com.obrorix.secu.RestrictedUser";
        }
        JSONObject jsonObject = this.object.optJSONObject(classSimpleName);

        try {
            if (jsonObject == null) {
                this.object.put(classSimpleName, new JSONObject());
                jsonObject = this.object.getJSONObject(classSimpleName);
            }

            // The key or accumulates values in a JSON array, so several OR groups stay side by
            // side; any other key overwrites its previous value.
            if ("or".equals(key)) {
                JSONArray jsonArray = new JSONArray();
                if (jsonObject.has("or")) {
                    jsonArray = jsonObject.getJSONArray("or");
                }
                jsonArray.put(value);
                jsonObject.put(key, jsonArray);
            }
            else {
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }

        return this;
    }

    /**
     * Paging is sent, by formatUrl only, when both values are non-null; passing null for either
     * turns it off.
     */
    public void setLimit(Integer offset, Integer rowCount){
        this.limitOffset = offset;
        this.limitRowCount = rowCount;
    }

    public void setOrderBy(String orderBy){
        this.orderBy = orderBy;
    }

    /**
     * Replaces all collected parameters; later addParam calls write into this object.
     */
    public void setObject(JSONObject object) {
        this.object = object;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A reply with ApiReturn is checked first: a message starting with No object found gives an
     * empty list, and code ERROR throws. Otherwise each element of list is mapped to T; with no
     * list, the object under T's simple name is used, or the first key's value when that name
     * holds no object. Example: {"Member":{...}} for a T named Member gives a one-element list.
     */
    public List<T> proceed() throws ObrorixUnexpectedException {
        if(ObrorixUtil.isEmpty(basicAuth)){
            throw new ObrorixUnexpectedException(4, TAG,
                    "Please set the Basic Authentication before proceed...");
        }

        JSONObject jsonObject = getJSONObject();
        try {
            if (jsonObject.has("ApiReturn")) {
                JSONObject msg = jsonObject.getJSONObject("ApiReturn");
                if (msg.getString("message").startsWith("No object found")) {
                    return new ArrayList<>();
                }
                if ("ERROR".equals(msg.getString("code"))) {
                    throw new ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, TAG, msg.toString());
                }
            }

            JSONArray jsonArray = jsonObject.optJSONArray("list");

            ObjectMapper mapper = new ObjectMapper();
            // Unknown fields in the reply are skipped instead of failing the mapping, so T need
            // only declare the fields it uses.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            List<T> resultList = new ArrayList<>();

            if(jsonArray != null) {
                for (int i = 0 ; i < jsonArray.length() ; i++) {
                    // getString returns each element's JSON text, which Jackson then parses into
                    // T.
                    resultList.add(mapper.readValue(jsonArray.getString(i), type));
                }
            }
            else {
                // single object: under the class name, otherwise under the first key
                String simpleName = type.getSimpleName();
                String objectKey = jsonObject.optJSONObject(simpleName) == null ? jsonObject.keys().next() : simpleName;

                String json = jsonObject.optJSONObject(objectKey).toString();
                T newObject = mapper.readValue(json, type);
                resultList.add(newObject);
            }

            return resultList;
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        } catch (IOException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e);
        }
    }

    public JSONObject getJSONObject() throws ObrorixUnexpectedException {
        // The formatted URL serves this call only; the field url stays as set, so later calls
        // start from it.
        String url = formatUrl(this.url);

        try {
            // The reply is parsed as is; unlike proceed and count, ApiReturn errors are not
            // checked here, and a reply that is not a JSON object raises EXCEPTION_JSON.
            return new JSONObject(apiHandler.get(basicAuth, url, this.object));
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
    }

    /**
     * Paging is not sent here; ORDERBY is. Example: base webapi.do with orderBy "name" becomes
     * webapi.do?ORDERBY=name&action=count. Parameters are appended to a copy of the field url,
     * which stays as set.
     */
    public int count() throws ObrorixUnexpectedException {
        if(ObrorixUtil.isEmpty(basicAuth)){
            throw new ObrorixUnexpectedException(4, TAG,
                    "Please set the Basic Authentication before proceed...");
        }
        String url = this.url;

        if("".equals(url)){
            url = "https://asp.vendor.example/apiv1/webapi.do";
        }

        if(!url.contains("?")){
            url += "?";
        }

        // ORDER BY
        if (!ObrorixUtil.isEmpty(orderBy)){
            if (!url.endsWith("?")){
                url += "&";
            }
            url += "ORDERBY="+orderBy;
        }

        if (!url.endsWith("?")){
            url += "&";
        }
        url += "action=count";

        JSONObject jsonObject;
        String jsonString = apiHandler.get(basicAuth, url, this.object);

        try {
            jsonObject = new JSONObject(jsonString);
            // The count is the ApiReturn message parsed as an int, so message 42 gives 42, and a
            // non-numeric message throws NumberFormatException, which is not caught here. No
            // object found gives 0, code ERROR gives -1, and a reply without ApiReturn gives 0.
            if (jsonObject.has("ApiReturn")) {
                JSONObject msg = jsonObject.getJSONObject("ApiReturn");
                if (msg.getString("message").startsWith("No object found")) {
                    return 0;
                }
                if ("ERROR".equals(msg.getString("code"))) {
                    return -1;
                }
                return Integer.parseInt(msg.optString("message", "0"));
            }
            return 0;
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
    }

    /**
     * Sends the parameters through put with neither paging nor ORDERBY; unlike count, an empty url
     * is replaced in the field itself, so later calls on this builder use the default endpoint.
     */
    public ObrorixApiReturn persist() throws ObrorixUnexpectedException {
        if(ObrorixUtil.isEmpty(basicAuth)){
            throw new ObrorixUnexpectedException(4, TAG,
                    "Please set the Basic Authentication before persist...");
        }

        if("".equals(url)){
            url = "https://asp.vendor.example/apiv1/webapi.do";
        }

        return apiHandler.put(basicAuth, url, this.object);
    }

    /**
     * Checks credentials and then a non-empty imei before any request; an empty url is replaced in
     * the field, as in persist.
     */
    public ObrorixApiReturn connect(String imei) throws ObrorixUnexpectedException {
        if(ObrorixUtil.isEmpty(basicAuth)){
            throw new ObrorixUnexpectedException(4, TAG,
                    "Please set the Basic Authentication before connect...");
        }
        if(ObrorixUtil.isEmpty(imei)) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_ILLEGAL_ARGUMENT, TAG,
                    "Please provide a mobile key...");
        }

        if("".equals(url)){
            url = "https://asp.vendor.example/apiv1/webapi.do";
        }

        try {
            // Needs parameters stored under com.obrorix.secu.RestrictedUser, which addParam uses
            // only when T is named User; otherwise this fails with code 6.
            JSONObject restrictedUser = this.object.getJSONObject("com.obrorix.secu.RestrictedUser");
            return apiHandler.connect(basicAuth, url, imei, restrictedUser);
        } catch (JSONException e) {
            throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
    }

    /**
     * Appends paging and ORDERBY, adding ? or & as needed, and strips a trailing ? when nothing
     * was appended. Example: webapi.do with offset 0, rowCount 20 and orderBy name gives
     * webapi.do?LIMITOFFSET=0&LIMITROWCOUNT=20&ORDERBY=name; with neither set it returns webapi.do
     * unchanged. A URL that already has a query, such as webapi.do?a=1, gets & before the first
     * addition, and values are appended as given, without URL encoding.
     */
    private String formatUrl(String url){
        String returnUrl = url;
        if(ObrorixUtil.isEmpty(returnUrl)){
            returnUrl = "https://asp.vendor.example/apiv1/webapi.do";
        }

        if(!returnUrl.contains("?")){
            returnUrl += "?";
        }

        // LIMIT
        if (limitOffset != null && limitRowCount != null){
            if (!returnUrl.endsWith("?")){
                returnUrl += "&";
            }
            returnUrl += "LIMITOFFSET="+limitOffset;
            returnUrl += "&LIMITROWCOUNT="+limitRowCount;
        }

        // ORDER BY
        if (!ObrorixUtil.isEmpty(orderBy)){
            if (!returnUrl.endsWith("?")){
                returnUrl += "&";
            }
            returnUrl += "ORDERBY="+orderBy;
        }

        if(returnUrl.endsWith("?")){
            returnUrl = returnUrl.substring(0, returnUrl.length() - 1);
        }

        return returnUrl;
    }

    /**
     * Logs the collected parameters at debug level with an indent of 3; a JSONException from
     * toString(3) is passed on to the caller.
     */
    public void displayCall() throws JSONException{
        Log.d(TAG, object.toString(3));
    }

    /**
     * Adds the suffix for the operator unless the key already ends with it: LIKE and STARTS_WITH
     * both give _starts_with, CONTAINS gives _contains, NOT_EQ gives _NOT_EQUAL and IN gives _IN,
     * while other operators keep the key. Example: name with CONTAINS gives name_contains, and
     * name_contains stays name_contains.
     */
    public static String buildKey(Criteria criteria) {
        String key = criteria.getKey();
        if (Criteria.OP_LIKE.equals(criteria.getOp()) || Criteria.OP_STARTS_WITH.equals(criteria.getOp())) {
            key = key.endsWith("_starts_with") ? key : key + "_starts_with";
        }
        else if (Criteria.OP_CONTAINS.equals(criteria.getOp())) {
            key = key.endsWith("_contains") ? key : key + "_contains";
        }
        else if (Criteria.OP_NOT_EQ.equals(criteria.getOp())) {
            key = key.endsWith("_NOT_EQUAL") ? key : key + "_NOT_EQUAL";
        }
        else if (Criteria.OP_IN.equals(criteria.getOp())) {
            key = key.endsWith("_IN") ? key : key + "_IN";
        }
        return key;
    }
}
