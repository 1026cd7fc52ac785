/*
 * Sends fidelity member requests to a web API through ObrorixApiBuilder, using static methods and
 * no shared state beyond the log tag. The save overloads build BasicAuth credentials from the
 * stored "apikey" preference plus either the member's pseudo and pass or a user's login and
 * password. They then wrap the member's JSON and persist it. Point, turnover and credit updates
 * change the in-memory member, then record the change as an AdEvent through AdEventController
 * instead of saving the member. Lookups filter CompactFidelityMember results and convert them with
 * toFm, and two factory methods build unsaved members from an AlphaMember or from an existing
 * member.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.CompactFidelityMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that send fidelity member requests through ObrorixApiBuilder. Lookups fetch
 * compact members and convert them with toFm.
 */
public class FidelityMemberController {
	
	/**
	 * Used both as the Android log tag and as the source label passed into every
	 * ObrorixUnexpectedException thrown here.
	 */
	private static final String TAG = "FidelityMemberContr.";
	
	// ----------------- save --------------------
	public static ObrorixApiReturn save(Context context, FidelityMember fm) throws ObrorixUnexpectedException{
		// The default endpoint goes through ObrorixUtil.loadUrlWithPref, and credentials come from
		// the member's own pseudo and pass via the three-argument overload.
		return save(context, fm, ObrorixUtil.loadUrlWithPref(context, "https://service.example/apiv1/webapi.do"));
	}
	
	public static ObrorixApiReturn save(Context context, User user, FidelityMember fm) throws ObrorixUnexpectedException{
		// Same default endpoint as above, but the request is authenticated with the given user's
		// login and password instead of the member's.
		return save(context, user, fm, ObrorixUtil.loadUrlWithPref(context, "https://service.example/apiv1/webapi.do"));
	}
	
	public static ObrorixApiReturn save(Context context, FidelityMember fm, String url) throws ObrorixUnexpectedException{
		// The API key is read from stored preferences on every call, so a changed preference takes
		// effect on the next save.
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		return FidelityMemberController.save(context, new BasicAuth(apikey, fm.getPseudo(), fm.getPass()), fm, url);
	}
	
	public static ObrorixApiReturn save(Context context, User user, FidelityMember fm, String url) throws ObrorixUnexpectedException{
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		return FidelityMemberController.save(context, new BasicAuth(apikey, user.getLogin(), user.getPassword()), fm, url);
	}
	
	public static ObrorixApiReturn save(Context context, FidelityMember fm, String url, String apiKey) throws ObrorixUnexpectedException{
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		// An explicit apiKey argument wins; only a null or empty one falls back to the key stored
		// in preferences.
		if(ObrorixUtil.isEmpty(apiKey)){
			apiKey = apikey;
		}
		return FidelityMemberController.save(context, new BasicAuth(apiKey, fm.getPseudo(), fm.getPass()), fm, url);
	}
	
	public static ObrorixApiReturn save(Context context, BasicAuth auth, FidelityMember fm) throws ObrorixUnexpectedException{
		// Passing an empty url makes the four-argument save skip setUrl, so the builder keeps
		// whatever endpoint it chose itself.
		return FidelityMemberController.save(context, auth, fm, "");
	}
	
	public static ObrorixApiReturn save(Context context, BasicAuth auth, FidelityMember fm, String url) throws ObrorixUnexpectedException{
		try {
			// Replaces the member's group with a new Group built only from the id's string form
			// before serializing; a null group or group id throws NullPointerException here.
			fm.setGroup(new Group(fm.getGroup().getId().toString()));
			
			JSONObject jsonFidMem = new JSONObject();
			
			JSONObject jsonObj = new JSONObject(fm.toJSON());
			
			// The payload shape is {"FidelityMember": {...member fields...}}, with the key taken
			// from the class's simple name, so renaming the class changes the request body.
			jsonFidMem.put(FidelityMember.class.getSimpleName(), jsonObj);
			
			ObrorixApiBuilder<FidelityMember> builder = new ObrorixApiBuilder<FidelityMember>(FidelityMember.class, context);
			
			builder.setObject(jsonFidMem);
			builder.setBasicAuth(auth);
			if(!ObrorixUtil.isEmpty(url)){
				builder.setUrl(url);
			}
			ObrorixApiReturn apiRet = builder.persist();
			
			// Only a member without an id receives the id returned by persist, and an empty
			// returned id is not copied; an existing id is never overwritten.
			if(fm.getId() == null && !"".equals(apiRet.getId())){
				fm.setId(apiRet.getId());
			}
			
			return apiRet;
		} catch (JSONException e) {
			// JSON building failures are rethrown as ObrorixUnexpectedException with the JSON
			// error code; the request itself is not retried.
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	
	/**
	 * Add points to a member and save it<br/>
	 * Don't forget to specify a member id
	 * 
	 * @param context	the app context.
	 * @param fm	a fidelity member to add points.
	 * @param diff	number of points to add.
	 * @return returns the api return.
	 */
	public static ObrorixApiReturn addPoint(Context context, FidelityMember fm, Double diff) throws ObrorixUnexpectedException{
		// Computes the new total and lets setPoint derive the difference again; e.g. 12 points
		// plus 3.0 gives a total of 15.0 and an event value of 3.0.
		return FidelityMemberController.setPoint(context, fm, fm.getNbPoint() + diff);
	}
	
	public static ObrorixApiReturn setPoint(Context context, FidelityMember fm, Double total) throws ObrorixUnexpectedException{
		// The difference must be taken before setNbPoint overwrites the count. intValue truncates,
		// so a total of 15.7 stores 15 while the event value stays 3.7 from 12.
		double diff = total - fm.getNbPoint();
		fm.setNbPoint(total.intValue());
		// The member record itself is not saved; the server receives an "addPoint" AdEvent
		// carrying the point difference and the member.
		AdEvent event = new AdEvent("addPoint");
		event.setMember(fm);
		event.setFvalue(diff);
		return AdEventController.save(context, event);
	}
	
	public static ObrorixApiReturn addCA(Context context, FidelityMember fm, Double montant) throws ObrorixUnexpectedException{
		// The local amount is raised first, but the event carries only the increment, not the new
		// total.
		fm.setMontantCA(fm.getMontantCA()+montant);
		return addTofield(context, fm, montant, "addCA");
	}
	
	public static ObrorixApiReturn addCredit(Context context, FidelityMember fm, Double montant) throws ObrorixUnexpectedException{
		fm.setNbCredit(fm.getNbCredit()+montant);
		return addTofield(context, fm, montant, "addCredit");
	}
	
	/**
	 * Shared by addCA and addCredit: posts an AdEvent whose type string names the operation and
	 * whose fvalue is the amount.
	 */
	public static ObrorixApiReturn addTofield(Context context, FidelityMember fm, Double value, String type) throws ObrorixUnexpectedException{
		AdEvent event = new AdEvent(type);
		event.setMember(fm);
		event.setFvalue(value);
		return AdEventController.save(context, event);
	}
	
	public static JSONObject createAdEvent(FidelityMember fm, Double value, String eventType) throws ObrorixUnexpectedException {
		/* Example of created adEvent
		    {
		      "fvalue": 40,
		      "type": "addCredit",
		      "member": {
		        "id": "4df408e5c1caedd25d00dddc"
		      }
		    }
		 * */
		try {
			// Only builds and returns the JSON; nothing is sent, and the member is referenced by
			// id alone.
			JSONObject jsonAdEvent = new JSONObject();
			jsonAdEvent.put("type", eventType);
			jsonAdEvent.put("fvalue", value);
			
			JSONObject jsonMember = new JSONObject();
			jsonMember.put("id", fm.getId());

			jsonAdEvent.put("member", jsonMember);
		
			return jsonAdEvent;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	public static FidelityMember getMemberFromAlpha(Context context, AlphaMember alphaMember, Group group) throws ObrorixUnexpectedException{
		JSONObject jsonGroup = new JSONObject();
		try {
			// Wraps the group as {"id": ...}; if that put fails, the error is only logged and the
			// lookup continues with an empty group object.
			jsonGroup.put("id", group.getId());
		} catch (JSONException e) {
			Log.e(TAG, "FidelityMemberController.getMemberFromAlpha : "+e.getMessage(),e);
		}
		return getMemberFromAlpha(context, alphaMember, jsonGroup);
	}
	
	public static FidelityMember getMemberFromAlpha(Context context, String alphaMemberId, Group group) throws ObrorixUnexpectedException{
		JSONObject jsonGroup = new JSONObject();
		try {
			jsonGroup.put("id", group.getId());
		} catch (JSONException e) {
			Log.e(TAG, "FidelityMemberController.getMemberFromAlpha : "+e.getMessage(),e);
		}
		return getMemberFromAlpha(context, alphaMemberId, jsonGroup);
	}

	public static FidelityMember getMemberFromAlpha(Context context, AlphaMember alphaMember, JSONObject group)
			throws ObrorixUnexpectedException {

		return FidelityMemberController.getMemberFromAlpha(context, alphaMember.getId(), group);
	}
	
	/**
	 * Queries by idAlpha and group. It returns null when nothing matches and otherwise converts
	 * only the first result, in the order the server returned them.
	 */
	public static FidelityMember getMemberFromAlpha(Context context, String alphaMemberId, JSONObject group)
			throws ObrorixUnexpectedException {

		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class,
				context);
		builder.addParam("idAlpha", alphaMemberId);
		builder.addParam("group", group);

		List<CompactFidelityMember> listFidMem = builder.proceed();

		if (ObrorixUtil.isEmpty(listFidMem)) {
			return null;
		}
		return listFidMem.get(0).toFm();
	}
	
	
	
	public static List<FidelityMember> loadLimitedMembers(Context context, Integer offset, Integer limit) throws ObrorixUnexpectedException{
		// An empty search string is passed on as a "starts with" name criterion with an empty
		// value.
		return loadLimitedMembers(context, offset, limit, "");
	}
	
	public static List<FidelityMember> loadLimitedMembers(Context context, Integer offset, Integer limit, String searchString) throws ObrorixUnexpectedException{
		return loadLimitedMembers(context, offset, limit,
				new Criteria("name", searchString, Criteria.OP_STARTS_WITH));
	}
	
	public static List<FidelityMember> loadMembers(Context context, Criteria ... criterias) throws ObrorixUnexpectedException{
		// Null offset and limit make loadLimitedMembers skip setLimit, so the whole filtered list
		// is requested.
		return loadLimitedMembers(context, null, null, criterias);
	}
	
	public static List<FidelityMember> loadLimitedMembers(Context context, Integer offset, Integer limit, Criteria ... criterias) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class, context);
		// Every listing here is restricted to active members ("actif" = "1").
		builder.addParam("actif", "1");
		// Paging applies only when both values are given; supplying just one of them is ignored.
		if (offset != null && limit != null) {
			builder.setLimit(offset, limit);
		}
		// Sorts by last update, newest first; the space in the order clause is already URL-encoded
		// as %20.
		builder.setOrderBy("this_.dateUpdate%20desc");
		// Guards against an explicit null array passed as the varargs argument.
		if (criterias != null) {
			builder.addParam(criterias);
		}
		// compactsToFm passes a null result through as null rather than an empty list.
		return compactsToFm(builder.proceed());
	}
	
	
	public static int countMembers(Context context) throws ObrorixUnexpectedException {
		return countMembers(context, "");
	}
	
	public static int countMembers(Context context, String searchString) throws ObrorixUnexpectedException {
		// Counting uses a criterion named "name_starts_with" built with the two-argument
		// constructor, unlike the name/OP_STARTS_WITH form used for listing.
		return countMembers(context, new Criteria("name_starts_with", searchString));
	}
	
	/**
	 * Applies the same active filter and criteria as loadLimitedMembers but no paging, and returns
	 * the builder's count instead of the members.
	 */
	public static int countMembers(Context context, Criteria ... criterias) throws ObrorixUnexpectedException {
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<>(CompactFidelityMember.class, context);
		builder.addParam("actif", "1");
		builder.setOrderBy("this_.dateUpdate%20desc");
		if (criterias != null) {
			builder.addParam(criterias);
		}
		return builder.count();
	}
	
	
	public static FidelityMember newInstanceFromAlphaMembre(AlphaMember member, Group group) {
		FidelityMember fidelityMember = new FidelityMember();
		// The alpha member id must be numeric; any other string throws NumberFormatException from
		// Integer.parseInt.
		fidelityMember.setIdAlpha(Integer.parseInt(member.getId())) ;
		fidelityMember.setName(member.getName());
		fidelityMember.setGender(member.getGender());
		fidelityMember.setFirstname(member.getFirstname());
		// Copies the alpha member's address when present; otherwise it sets an empty Address whose
		// first line is "".
		if (member.getAddress() != null) {
			fidelityMember.setAddress(new Address(member.getAddress()));
		} else {
			Address add = new Address();
			add.setLine1("");
			fidelityMember.setAddress(add);
		}
		fidelityMember.setCriteria(new com.obrorix.smartLib.bean.Criteria());
		fidelityMember.setPseudo(member.getPseudo());
		fidelityMember.setPass(member.getPass());
		fidelityMember.setMobile(member.getMobile());
		fidelityMember.setBirthday(member.getBirthday());
		fidelityMember.setEmail(member.getEmail());
		fidelityMember.setPartneroptin(member.getPartneroptin());
		// Counters start at zero, email opt-in is on, SMS and mail opt-ins are off, and the source
		// is set to "LAM"; the member is not saved here.
		fidelityMember.setNbCredit(0.0);
		fidelityMember.setGroup(group);
		fidelityMember.setCumulPoint(0);
		fidelityMember.setEmailoptin(true);
		fidelityMember.setSmsoptin(false);
		fidelityMember.setMailoptin(false);
		fidelityMember.setSrc("LAM");
		return fidelityMember;
	}
	
	
	public static Boolean removeFidMemberToAlphaMember(Context context, Group group) throws ObrorixUnexpectedException{
		try {
			
			// Reads the connected member's JSON from the "member_connected" preference; an empty
			// string means nobody is connected and the method returns false.
			String alphaMemberStr = ObrorixUtil.getPreferences(context, "member_connected");
			
			if(! "".equals(alphaMemberStr)){
				JSONObject json = new JSONObject(alphaMemberStr);
	
				// The text is parsed by org.json and then serialized again so Jackson can map it
				// onto AlphaMember.
				AlphaMember alphaMember = new ObjectMapper().readValue(json.toString(), AlphaMember.class);
				
				return FidelityMemberController.removeFidMemberToAlphaMember(context, group, alphaMember);
			}
			
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		} catch (IOException e) {
			// Jackson mapping errors surface as IOException and are rethrown with the IO error
			// code.
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e);
		}
		
		return false;
	}
	
	public static Boolean removeFidMemberToAlphaMember(Context context, Group group, AlphaMember alphaMember) throws ObrorixUnexpectedException{
		// Looks up the member for this alpha member in the given group; the group becomes {"id":
		// ...} in the query.
		FidelityMember fm = FidelityMemberController.getMemberFromAlpha(context, alphaMember, group);
		// No fidelity member of the alpha member in the group: nothing to remove.
		if (fm == null) {
			return false;
		}
		// Deactivates rather than deletes: actif becomes "0" and the member is saved with its own
		// pseudo and pass. The API return is ignored, so true only means a member was found.
		fm.setActif("0");
		FidelityMemberController.save(context, fm);
		return true;
	}
	
	/**
	 * Load a member by his uid, cardnumber or uniqueId on a specific group
	 */
	public static List<FidelityMember> loadFromUid(Context context, String uid, Group group, boolean ignoreStoredAuthentication) throws ObrorixUnexpectedException{
		// The extra flag is handed to the builder to control whether stored authentication is
		// used. The same value is then matched against uid, cardnumber or uniqueId with an OR,
		// among active members only.
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class, context, ignoreStoredAuthentication);
		
		try {
			Log.d(TAG, "FidelityMemberController - API call: UID=" + uid);
			builder.addParam(
				new Criteria(Criteria.OP_OR, new Criteria("uid", uid),
						new Criteria("cardnumber", uid),
						new Criteria("uniqueId", uid)))
					.addParam("actif", "1");
			// Filters on the group's global group id under "globalGroup", not on the group id; a
			// null group searches without this filter.
			if(group != null){
				JSONObject jsonGroup = new JSONObject();
				jsonGroup.put("id", group.getGlobalGroup());
				
				builder.addParam("globalGroup", jsonGroup);
			}
			// Asks for at most one row, so the returned list holds zero or one member, or is null
			// if the builder returned null.
			builder.setLimit(0, 1);
			
			return compactsToFm(builder.proceed());
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}
	
	/**
	 * Load a member by his id
	 */
	public static FidelityMember get(Context context, String id) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class, context);
		
		builder.addParam("id", id);
		List<CompactFidelityMember> listFidMember = builder.proceed();
		
		// A missing id gives null rather than an exception.
		if(ObrorixUtil.isEmpty(listFidMember)){
			return null;
		}
		return listFidMember.get(0).toFm();
	}
	
	/**
	 * Load a member by his uniqueID
	 */
	public static FidelityMember getFromUniqueId(Context context, String uniqueId) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<>(CompactFidelityMember.class, context);
		builder.addParam("uniqueId", uniqueId);
		List<CompactFidelityMember> result = builder.proceed();
		// Returns null both when nothing matches and when more than one member shares the
		// uniqueId, so an ambiguous id yields no member.
		if(ObrorixUtil.isEmpty(result) || result.size()> 1){
			return null;
		}else{
			return result.get(0).toFm();
		}
	}
	
	public static FidelityMember getTopMemberFromAlpha(Context context, int idAlpha, Group group) throws ObrorixUnexpectedException {
		// The group id is narrowed with intValue; a null group or id throws NullPointerException.
		return getTopMemberFromAlpha(context, idAlpha, group.getId().intValue());
	}
	
    public static FidelityMember getTopMemberFromAlpha(Context context, int idAlpha, int groupId) throws ObrorixUnexpectedException {
    	ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class, context);
        try {
	        // Filters by the numeric idAlpha and a {"id": groupId} group object, then returns the
	        // first match or null.
	        builder.addParam("idAlpha", idAlpha);
	        
	        JSONObject jsonGroup = new JSONObject();
	        jsonGroup.put("id", groupId);
			builder.addParam("group", jsonGroup);
	
	        List<CompactFidelityMember> listFidMem = builder.proceed();
	
			if(ObrorixUtil.isEmpty(listFidMem)){
				return null;
			}
			return listFidMem.get(0).toFm();
        } catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
    }
	
	
	/**
	 * Difference with loadFromUid :
	 * Find a member by his cardnumber or uid on any group
	 */
	public static FidelityMember find(Context context, String cardnumber) throws ObrorixUnexpectedException{
		ObrorixApiBuilder<CompactFidelityMember> builder = new ObrorixApiBuilder<CompactFidelityMember>(CompactFidelityMember.class, context);
		
        try {
			// Builds a raw query object instead of using addParam: {"CompactFidelityMember":
			// {"or": {"cardnumber": value, uidKey: value}}}, with no group or active filter.
			JSONObject jsonObject = new JSONObject();
	        JSONObject jsonFidMem = new JSONObject();
		        
	        JSONObject jsonOrObj = new JSONObject();
	        jsonOrObj.put("cardnumber", cardnumber);
	        	
	        String uidName = "uid";
	        	
	        // For a value longer than 30 characters that starts with "13", the uid key gets a
	        // "_converterClass_" suffix naming a decoder class; otherwise it stays "uid". A null
	        // cardnumber throws NullPointerException here.
	        if(cardnumber.length() > 30 && cardnumber.startsWith("13")){
	        	uidName += "_converterClass_" + "com.obrorix.api.filter.Otcm13Decoder";
	        }
	        jsonOrObj.put(uidName, cardnumber);
	        
	        jsonFidMem.put("or", jsonOrObj);
	        
	        jsonObject.put(CompactFidelityMember.class.getSimpleName(), jsonFidMem);
        	
	        // Limits the search to one row, so when several members match only the first one
	        // returned is used.
	        builder.setLimit(0, 1);
	        builder.setObject(jsonObject);
	        
			List<CompactFidelityMember> listFidMember = builder.proceed();
			
			if(ObrorixUtil.isEmpty(listFidMember)){
				return null;
			}
			return listFidMember.get(0).toFm();
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
    }

	/**
	 * Create a new instance of FidelityMember for a new group
	 * 
	 * @param fm	the member to copy
	 * @param group	the group of the new member
	 * @return	the fresh new FidelityMember with just copy of the relevant fields
	 */
	public static FidelityMember newInstanceFromMember(FidelityMember fm, Group group) {
		FidelityMember fmCreate = new FidelityMember(); 
		fmCreate.setActif(fm.getActif());
		// Copies the address with the Address copy constructor and the criteria with
		// CriteriaController.clone, so the new member does not share those objects with fm.
		fmCreate.setAddress(new Address(fm.getAddress()));
		fmCreate.setBirthday(fm.getBirthday());
		fmCreate.setCriteria(CriteriaController.clone(fm.getCriteria()));
		fmCreate.setCumulCA(fm.getCumulCA());
		fmCreate.setDateCreate(fm.getDateCreate());
		fmCreate.setEmail(fm.getEmail());
		// Email and SMS opt-ins are forced off (SMS is set twice), while mail opt-in is copied
		// from the source member.
		fmCreate.setEmailoptin(false);
		fmCreate.setGender(fm.getGender());
		fmCreate.setGroup(group);
		fmCreate.setIdAlpha(fm.getIdAlpha()) ;
		fmCreate.setMailoptin(fm.getMailoptin());
		fmCreate.setMobile(fm.getMobile());
		fmCreate.setSmsoptin(false);
		fmCreate.setMontantCA(fm.getMontantCA());
		fmCreate.setNbCredit(fm.getNbCredit());
		fmCreate.setNbPoint(fm.getNbPoint());
		fmCreate.setName(fm.getName());
		fmCreate.setPass(fm.getPass());
		fmCreate.setFirstname(fm.getFirstname());
		fmCreate.setPseudo(fm.getPseudo());
		fmCreate.setSmsoptin(false);
		fmCreate.setUid(fm.getUid());
		
		// The card number is copied only when non-empty, leaving the new member's default in place
		// otherwise.
		if(! ObrorixUtil.isEmpty(fm.getCardnumber())){
			fmCreate.setCardnumber(fm.getCardnumber());
		}
		
		// These resets overwrite values copied just above, so turnover, credit and points end at
		// zero and dateCreate is now. cumulCA, uid and idAlpha keep their copied values. No id is
		// copied, so save treats the result as new and stores the server's id.
		fmCreate.setMontantCA(0d);
		fmCreate.setNbCredit(0d);
		fmCreate.setNbPoint(0);
		fmCreate.setActif("1");
		fmCreate.setType("C"); // Consumer
		fmCreate.setDateCreate(new Date());
		
		return fmCreate ;
	}
	
	
	// TOOLING //
	
	private static List<FidelityMember> compactsToFm(List<CompactFidelityMember> compacts) {
		// Keeps null distinct from an empty list for callers. The output preserves the input order
		// and is sized to it up front.
		if (compacts == null) {
			return null;
		}
		List<FidelityMember> fms = new ArrayList<>(compacts.size());
		for (CompactFidelityMember compact : compacts) {
			fms.add(compact.toFm());
		}
		return fms;
	}
}
