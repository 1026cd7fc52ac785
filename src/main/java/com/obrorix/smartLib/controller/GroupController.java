/*
 * Keeps the local group table in step with the server and answers group lookups for the rest of
 * the library. Server reads go through ObrorixApiBuilder, mostly filtered by buildDefaultCrits,
 * while local rows go through the groups and address DAOs. A stored group gets a local uid from
 * create, and its address row is linked to the group by setting idParent to that uid. When a
 * lookup by server id finds an existing row, the uid is carried over so update rewrites that row,
 * and storeGivenGroups also keeps the local favorite and ofTheDay flags, which findFavoriteGroups
 * and findShopOfTheDay rewrite. Most server-facing methods log errors and return null instead of
 * throwing.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupController {
	

	/**
	 * Vérifie la mise à jour des groupes en base (si besoin) depuis le serveur
	 * @param act
	 */
	public static void checkGroupsUpdate(final Context act){
		try {
			// The '1','1' pair is the same query removeAllGroups uses to list the groups it
			// deletes; lastId is read before any change and gates the second branch.
			List<Group> tmpGroups = DAOFactory.getGroupsDAO(act).filteredFind("'1'", "1");
			Integer lastId = DAOFactory.getGroupsDAO(act).getLastId();
			// 1-if no granted group found, update
			if(tmpGroups.size() == 0 && NetworkUtil.isNetworkAvailable(act)){
				// Reached only when the query above returned no group and a network is present;
				// the whole default-filtered list is fetched from the server.
				ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, act);
				Criteria[] defaultCrits = buildDefaultCrits(act);
				for(Criteria tmpCrit:defaultCrits){
					builder.addParam(tmpCrit);
				}
				List<Group> serverGroups = builder.proceed();
				// comparaison du nombre d'éléments
				if(serverGroups == null || serverGroups.size() != tmpGroups.size()){
					// suppression des anciens groupes
					for(Group tmpGroup:tmpGroups){
						// tmpGroups is empty in this branch, so nothing is deleted; any non-empty
						// server answer is inserted and a null answer stores nothing.
						DAOFactory.getGroupsDAO(act).delete(tmpGroup);
					}
					if(serverGroups != null){
						for(Group tmpGroup:serverGroups){
							// Images are filled while the server group has no uid, so they are set
							// in memory and saved by the create that follows.
							fillGroupDocInfo(act, tmpGroup);
							long lastCreatedID = DAOFactory.getGroupsDAO(act).create(tmpGroup);
							// stockage de l'adresse
							if(tmpGroup.getAddress() != null){
								// create returns the new row id; the address is tied to the group
								// through idParent, which getGroup(Context, Integer) later matches
								// against the group uid.
								tmpGroup.getAddress().setIdParent(lastCreatedID);
								DAOFactory.getAddressDAO(act).create(tmpGroup.getAddress());
							}
						}
					}
				}
			}// 2-si des groupes existent : ajout des groupes du serveur absents de la base
			else if (lastId != null && lastId > 0 && NetworkUtil.isNetworkAvailable(act)) {
				// Only server groups whose id is not in the local id list are fetched, with the
				// default criteria, and inserted; rows already stored are not refreshed here.
				tmpGroups = filteredFind(act, new Criteria("id_not_in", DAOFactory.getGroupsDAO(act).getIdList()));
				if(tmpGroups != null){
					for (Group tmpGroup : tmpGroups) {
						fillGroupDocInfo(act, tmpGroup);
						long lastCreatedID = DAOFactory.getGroupsDAO(act).create(tmpGroup);
						// stockage de l'adresse
						if(tmpGroup.getAddress() != null){
							tmpGroup.getAddress().setIdParent(lastCreatedID);
							DAOFactory.getAddressDAO(act).create(tmpGroup.getAddress());
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures in either branch are logged, and the favorite check below still runs.
			Log.e("SMART_LIB", "Groups update ERROR : "+e.getMessage());
		}

		// Vérification des favoris
		try {
			List<Group> tmpGroups = DAOFactory.getGroupsDAO(act).filteredFind("favorite", "1");
			// Favorites are synced only when none are stored; the empty list passed on stands for
			// the current favorites, so any non-empty server answer triggers a rewrite.
			if(tmpGroups.size() == 0){
				checkFavoriteGroupsUpdate(act, tmpGroups);
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "Groups Favorite update ERROR : "+e.getMessage());
		}
	}


	/**
	 * Queries the server using the given bean as the request: its JSON is wrapped under the key
	 * Group and set as the request object, and the first match is returned, or null when nothing
	 * matches or the call fails.
	 */
	public static Group getGroup(Context context, Group g){
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);

		try {
			JSONObject group = new JSONObject(g.toJSON());
			// Empty date fields are removed so they are not sent as blank values.
			if(ObrorixUtil.isEmpty(group.optString("dateValidUntil", ""))) group.remove("dateValidUntil");
			if(ObrorixUtil.isEmpty(group.optString("dateCreate", ""))) group.remove("dateCreate");
			
			JSONObject object = new JSONObject();
			object.put("Group", group);
			
			builder.setObject(object);
			List<Group> groups = builder.proceed();
			return ObrorixUtil.isEmpty(groups) ? null : groups.get(0);

		} catch(Exception ex){
			Log.e("SMART_LIB", "getGroup : "+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Vérifie la mise à jour des groupes favoris en base (si besoin) depuis le serveur
	 * @param act
	 */
	public static void checkFavoriteGroupsUpdate(final Context act, List<Group> favorites){
		try {
			// Passing null makes the method load the stored favorites itself; checkGroupsUpdate
			// passes its own empty list instead.
			if(favorites == null){
				favorites = DAOFactory.getGroupsDAO(act).filteredFind("favorite", "1");
			}
			List<Group> serverGroups;
			String member = ObrorixUtil.getPreferences(act, "member_connected");
			// With no connected member stored, nothing is synced.
			if(!"".equals(member)){
				JSONObject json = new JSONObject(member);
				ObjectMapper mapper = new ObjectMapper();
				// The stored member JSON is mapped to AlphaMember only to read its id.
				AlphaMember alpha = mapper.readValue(json.toString(), AlphaMember.class);
				
				// findFavoriteGroups itself already clears the local favorite flags and stores the
				// groups it returns, before the size comparison below runs.
				serverGroups = findFavoriteGroups(act, alpha.getId());
				// comparaison du nombre d'éléments
				if(serverGroups.size() != favorites.size()){
					// suppression des anciens groupes
					for(Group tmpGroup:favorites){
						DAOFactory.getGroupsDAO(act).delete(tmpGroup);
					}
					for(Group tmpGroup:serverGroups){
						// Groups matched by server id keep the local uid so update rewrites that
						// row; unmatched ones are inserted with their address.
						Group existing = DAOFactory.getGroupsDAO(act).find(tmpGroup.getId());
						if(existing == null){
							long lastCreatedID = DAOFactory.getGroupsDAO(act).create(tmpGroup);
							// stockage de l'adresse
							if(tmpGroup.getAddress() != null){
								tmpGroup.getAddress().setIdParent(lastCreatedID);
								DAOFactory.getAddressDAO(act).create(tmpGroup.getAddress());
							}
						}else{
							tmpGroup.setUid(existing.getUid());
							DAOFactory.getGroupsDAO(act).update(tmpGroup);
						}
					}
				}
			}
		} catch (JSONException ex){
			Log.e("SMART_LIB", "Groups Favorite update ERROR : "+ex.getMessage());
		} catch (Exception e) {
			Log.e("SMART_LIB", "Groups Favorite update ERROR : "+e.getMessage());
		}
	}

	/**
	 * Renseigne le nom et l'URL de l'image du groupe à partir de son image par défaut
	 * @param g
	 */
	public static void fillGroupDocInfo(Context context, Group g){
		// Runs only when both image and imgUrl are empty, so values already set are never
		// overwritten.
		if((g.getImage() == null || "".equals(g.getImage())) && (g.getImgUrl() == null || "".equals(g.getImgUrl()))){
			String image = "";
			String imgUrl = "";
			try {
				String path = g.getDefaultImage();
				// No default image: the fixed no-card picture and its URL are used.
				if(path == null || "".equals(path)){
					image = "cdf_nocard.png";
					imgUrl = "http://static.example/doc/CDFETLOGO/cdf_nocard.png";
				}else{
					// A path not starting with http is relative; one with a leading slash is
					// appended to the image host, e.g. /doc/A/logo.png gives image logo.png, and
					// /x.do?filename=abc.png gives abc.png.
					if(!path.startsWith("http")){
						if(path.startsWith("/")){
							imgUrl = "http://images.example"+path;
							if(path.contains("filename=")){
								image = path.substring(path.lastIndexOf('=')+1);
							}else{
								image = path.substring(path.lastIndexOf('/')+1);
							}
						}else{
							// A bare name such as abc.png is served through the ImageProducer URL
							// and kept as the image name.
							imgUrl = "http://images.example/loyaltyoperator/ImageProducer.do?filename="+path;
							image = path;
						}
					}else{
						// Full URLs, http or https, are kept as imgUrl; the name is the text after
						// the last '=' when a filename parameter is present, otherwise after the
						// last '/'.
						if(path.contains("filename=")){
							image = path.substring(path.lastIndexOf('=')+1);
						}else{
							image = path.substring(path.lastIndexOf('/')+1);
						}
						imgUrl = path;
					}
				}
				g.setImage(image);
				g.setImgUrl(imgUrl);
				// Only groups that already have a uid are saved here; others are changed in memory
				// for the caller to store.
				if(g.getUid() != null){
					DAOFactory.getGroupsDAO(context).update(g);
				}
			} catch (Exception e) {
				Log.e("SMART_LIB", "fillGroupDocInfo ERROR : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Server query combining buildDefaultCrits with the caller's criteria; returns null instead of
	 * throwing when the call fails.
	 */
	public static List<Group> filteredFind(Context context, Criteria...params) {
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);

		try {
			Criteria[] defaultCrits = buildDefaultCrits(context);
			for(Criteria crit:defaultCrits){
				builder.addParam(crit);
			}
			builder.addParam(params);
			return builder.proceed();
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - "+e.getMessage());
			return null;
		}
	}
		

	/**
	 * Like filteredFind but without buildDefaultCrits, so only the caller's criteria filter the
	 * result; null on failure.
	 */
	public static List<Group> find(Context context, Criteria...params){
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);
		
		try {
			builder.addParam(params);
			return builder.proceed();
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Fetches every default-filtered server group, marks each non-favorite in memory and fills its
	 * image fields; nothing is stored here except image updates for groups that carry a uid, and
	 * null is returned on failure.
	 */
	public static List<Group> findAllGroups(Context context){
		List<Group> groups = filteredFind(context);
		if(groups != null){
			for(Group group : groups){
				group.setFavorite(0);
				fillGroupDocInfo(context, group);
			}
		}
		return groups;
	}

	/**
	 * Reads the connected member id from preferences; a malformed or empty member JSON is logged
	 * and yields null.
	 */
	public static List<Group> findFavoriteGroups(Context context, Criteria...params){
		try {
			String member = ObrorixUtil.getPreferences(context, "member_connected");
			JSONObject json = new JSONObject(member);
			return findFavoriteGroups(context, json.getString("id"), params);
		} catch (JSONException e) {
			Log.e("SMART_LIB", "GroupController findFavoriteGroups ", e);
		}
		return null;
	}

	/**
	 * Active FidelityMember records of the member give the favorite group ids; only the key and
	 * value of each extra criterion are forwarded, not its operator.
	 */
	public static List<Group> findFavoriteGroups(Context context, String idAlpha, Criteria...params) {
		List<Group> groups = new ArrayList<Group>();
		
		try {
			ObrorixApiBuilder<FidelityMember> builder = new ObrorixApiBuilder<FidelityMember>(FidelityMember.class, context);
			builder.addParam("idAlpha", idAlpha);
			builder.addParam("actif", "1");
			for(Criteria crit:params){
				builder.addParam(crit.getKey(), crit.getValue());
			}
			List<FidelityMember> fidelities = builder.proceed();

			// Suppression des favoris
			if(fidelities != null && fidelities.size() > 0){
				// Stored favorites are cleared only once the server has returned at least one
				// active membership. An empty or failed call leaves local favorites as they are.
				// Written straight to their rows: storeGivenGroups would copy the stored favorite back.
				List<Group> tmpGroups = DAOFactory.getGroupsDAO(context).findByCrit(new Criteria("favorite","1"));
				for(Group g : tmpGroups){
					g.setFavorite(0);
					DAOFactory.getGroupsDAO(context).update(g);
				}

				// récupération des groupes
				StringBuilder sb = new StringBuilder();
				// Joins the group ids into a comma list, e.g. ids 12 and 40 give 12,40, used with
				// id_IN.
				for (FidelityMember tmpBean : fidelities) {
					if(!"".equals(sb.toString())){
						sb.append(",");
					}
					sb.append(tmpBean.getGroup().getId());
				}
				// Favorites must also pass the default criteria; a failed call leaves groups null,
				// and that null is returned.
				groups = filteredFind(context, new Criteria("id_IN", sb.toString()));
				if(groups != null){
					for(Group group : groups){
						group.setFavorite(1); // ajout du favori
						fillGroupDocInfo(context, group);
						// Existing rows keep their uid, and their ofTheDay flag when the server
						// sent none, but take the favorite value 1 set above.
						Group g = DAOFactory.getGroupsDAO(context).find(group.getId());
						if(g != null){
							// transfert des propriétés locales
							group.setUid(g.getUid());
							if(group.getOfTheDay() == null) {
								group.setOfTheDay(g.getOfTheDay());
							}
							DAOFactory.getGroupsDAO(context).update(group);
						}else{
							long lastCreatedID = DAOFactory.getGroupsDAO(context).create(group);
							// The row id is narrowed to Integer through its text; an id beyond int
							// range throws NumberFormatException, which the catch below logs.
							group.setUid(Integer.parseInt(Long.toString(lastCreatedID)));
							// stockage de l'adresse
							if(group.getAddress() != null){
								group.getAddress().setIdParent(lastCreatedID);
								DAOFactory.getAddressDAO(context).create(group.getAddress());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "findFavoriteGroups : "+e.getMessage());
		}
		// An empty list when the member has no active membership, otherwise the groups fetched
		// above.
		return groups;
	}

	/**
	 * Looks the id up first without default criteria; if that finds nothing, it retries among the
	 * connected member's favorites, passing the default criteria as one JSON value under the group
	 * key.
	 */
	public static Group findOnServer(Context context, Integer id){
		try {
			List<Group> groups = find(context, new Criteria("id", id.toString()));
			if(groups != null && groups.size() > 0){
				Group group = groups.get(0);
				group.setFavorite(0);
				fillGroupDocInfo(context, group);
				return group;
			}
			String member = ObrorixUtil.getPreferences(context, "member_connected");
			JSONObject json = new JSONObject(member);
			ObjectMapper mapper = new ObjectMapper();
			AlphaMember alpha = mapper.readValue(json.toString(), AlphaMember.class);

			JSONObject group = new JSONObject();
			Criteria[] defaultCrits = buildDefaultCrits(context);
			for(Criteria crit:defaultCrits){
				// buildKey gives the request key for each default criterion, so the nested filters
				// travel together as one JSON value.
				group.put(ObrorixApiBuilder.buildKey(crit), crit.getValue());
			}
			// This call also rewrites the local favorite flags as a side effect.
			groups = findFavoriteGroups(context, alpha.getId(), new Criteria("group", group.toString()));
			if(groups != null && groups.size() > 0){
				Group group2 = groups.get(0);
				group2.setFavorite(1);
				fillGroupDocInfo(context, group2);
				return group2;
			}
		} catch (JSONException e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération du groupe - "+e.getMessage());
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération du groupe - "+e.getMessage());
		}
		return null;
	}

	/**
	 * Upserts by server id: a stored row keeps its uid and favorite flag, and its ofTheDay flag
	 * unless the incoming group sets one; new groups are created with their address and get the
	 * new uid. A null list does nothing.
	 */
	public static void storeGivenGroups(Context context, List<Group> groups) {
		if(groups != null){
			for(Group group : groups){
				Group g = DAOFactory.getGroupsDAO(context).find(group.getId());
				if(g != null){
					// transfert des propriétés locales
					group.setUid(g.getUid());
					group.setFavorite(g.getFavorite());
					if(group.getOfTheDay() == null) {
						group.setOfTheDay(g.getOfTheDay());
					}
					DAOFactory.getGroupsDAO(context).update(group);
				}else{
					long lastCreatedID = DAOFactory.getGroupsDAO(context).create(group);
					group.setUid(Integer.parseInt(Long.toString(lastCreatedID)));
					// stockage de l'adresse
					if(group.getAddress() != null){
						group.getAddress().setIdParent(lastCreatedID);
						DAOFactory.getAddressDAO(context).create(group.getAddress());
					}
				}
			}
		}
	}
	
	/**
	 * Deletes each stored group returned by the '1','1' query, one delete per row.
	 */
	public static void removeAllGroups(Context context){
		List<Group> groups = DAOFactory.getGroupsDAO(context).filteredFind("'1'", "1");
		for(Group group : groups){
			DAOFactory.getGroupsDAO(context).delete(group);
		}
	}
	
	/**
	 * Local row first, with its first linked address attached; otherwise the copy from
	 * findOnServer is stored with its address and returned, or null when the server has none.
	 */
	public static Group getGroup(Context context, Integer groupId){
		Group group = DAOFactory.getGroupsDAO(context).find(groupId);
		if(group == null){
			group = findOnServer(context, groupId);
			if(group == null){
				return null;
			}else{
				long lastCreatedID = DAOFactory.getGroupsDAO(context).create(group);
				// stockage de l'adresse
				if(group.getAddress() != null){
					group.getAddress().setIdParent(lastCreatedID);
					DAOFactory.getAddressDAO(context).create(group.getAddress());
				}
			}
		}else{
			// The first address row with idParent equal to its uid; a group stored without an
			// address keeps none.
			List<Address> addresses = DAOFactory.getAddressDAO(context).filteredFind("idParent", group.getUid());
			if(!addresses.isEmpty()){
				group.setAddress(addresses.get(0));
			}
		}
		return group;
	}
	
	
	
	/**
	 * False when the group is not stored locally.
	 */
	public static Boolean isFavorite(Context context, Integer groupId){
		Group group = DAOFactory.getGroupsDAO(context).find(groupId);
		return group != null && group.getFavorite() == 1;
	}
	
	public static Boolean setFavorite(Context context, Integer groupId){
		return setFavorite(context, groupId, 1);
	}
	
	/**
	 * Three outcomes: null when the group is not stored locally, otherwise the result of the
	 * update.
	 */
	public static Boolean setFavorite(Context context, Integer groupId, Integer favorite){
		Group group = DAOFactory.getGroupsDAO(context).find(groupId);
		if(group == null){
			return null;
		}else{
			group.setFavorite(favorite);
			return DAOFactory.getGroupsDAO(context).update(group);
		}
	}
	
	/**
	 * Keeps associations and omits the position, so results are ordered by salesDescr.
	 */
	public static List<Group> loadLimitedGroups(Context context, Integer firstResult, Integer maxResult){
		return loadLimitedGroups(context, firstResult, maxResult, true);
	}

	public static List<Group> loadLimitedGroups(Context context, Integer firstResult, Integer maxResult, boolean isAssociations){
		return loadLimitedGroups(context, firstResult, maxResult, null, null, isAssociations);
	}
	
	/**
	 * Position given and associations kept.
	 */
	public static List<Group> loadLimitedGroups(Context context, Integer firstResult, Integer maxResult, Double lat, Double longi){
		return loadLimitedGroups(context, firstResult, maxResult, lat, longi, true);
	}
	
	/**
	 * Chargement des C.D.F et écriture en base
	 */
	public static List<Group> loadLimitedGroups(Context context, Integer firstResult, Integer maxResult, Double lat, Double longi, boolean isAssociations) {
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);
		List<Group> groups = null;

		try {
			Criteria[] defaultCrits = buildDefaultCrits(context);
			for(Criteria crit:defaultCrits){
				builder.addParam(crit);
			}

			builder.setLimit(firstResult, maxResult);
			// Without both coordinates the list is ordered by salesDescr. With lat 48.8 and longi
			// 2.3 the order clause reads
			// sqrt((pow(address1_.clong-2.3,2))%2B(pow(address1_.clat-48.8,2)))%20asc, a
			// straight-line distance in degrees, written URL-encoded with %2B for + and %20 for a
			// space.
			if(ObrorixUtil.isEmpty(lat) || ObrorixUtil.isEmpty(longi)){
				builder.setOrderBy("salesDescr");
			}else{
				// tri par distance à la position donnée
				builder.setOrderBy("sqrt((pow(address1_.clong-"+longi+",2))%2B(pow(address1_.clat-"+lat+",2)))%20asc");
			}
			// Excluding associations adds a not-equal filter on managementType.
			if(!isAssociations){
				builder.addParam(new Criteria("managementType", "ASSOCIATION", Criteria.OP_NOT_EQ));
			}
			groups = builder.proceed();
			if(groups != null){
				for(Group g:groups){
					fillGroupDocInfo(context, g);
				}
				// Images are filled before storing so new rows are saved with them;
				// storeGivenGroups keeps the local favorite and ofTheDay flags of existing rows.
				storeGivenGroups(context, groups);
			}
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - "+e.getMessage());
		}
		return groups;
	}

	// les boutiques du jour sont lues dans la personnalisation du groupe (clé LA.ShopOfTheDay)
	public static List<Group> findShopOfTheDay(Context context) {
		// The GROUP_CUSTO preference is read as Java properties text, and LA.ShopOfTheDay holds
		// the group codes used in the IN filter below.
		String shopOfTheDay = ObrorixUtil.getPreferences(context, "GROUP_CUSTO");
		
		if (ObrorixUtil.isEmpty(shopOfTheDay))
			return null;
		
		try {
			Properties props = new Properties();
			props.load(new StringReader(shopOfTheDay));
			shopOfTheDay = props.getProperty("LA.ShopOfTheDay");
			
			if (ObrorixUtil.isEmpty(shopOfTheDay))
				return null;
			
			// clean all shop of the day
			List<Group> otdList = DAOFactory.getGroupsDAO(context).findByCrit(new Criteria("ofTheDay", "1"));
			// Current shop-of-the-day rows are reset to 0 and saved; since 0 is not null,
			// storeGivenGroups keeps it instead of the stored 1.
			for (Group group : otdList) {
				group.setOfTheDay(0);
			}
			storeGivenGroups(context, otdList);
			
			// store shop of the day
			otdList = filteredFind(context, new Criteria("codeGroup", shopOfTheDay, Criteria.OP_IN));
			if (otdList != null) {
				for (Group group : otdList) {
					group.setOfTheDay(1);
					fillGroupDocInfo(context, group);
				}
			}
			storeGivenGroups(context, otdList);
			return otdList;

		} catch (IOException e) {
			Log.e("SMART_LIB", "GroupController - findShopOfTheDay", e);
		}
		
		return null;
	}
	
	
	/**
	 * Counts with associations included.
	 */
	public static Integer countAllGroups(Context context){
		return countAllGroups(context, true);
	}
	
	/**
	 * Same filters as loadLimitedGroups without paging or position; null when the count fails.
	 */
	public static Integer countAllGroups(Context context, boolean isAssociations){
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);

		try {
			Criteria[] defaultCrits = buildDefaultCrits(context);
			for(Criteria crit:defaultCrits){
				builder.addParam(crit);
			}

			builder.setOrderBy("salesDescr");
			if(!isAssociations){
				builder.addParam(new Criteria("managementType", "ASSOCIATION", Criteria.OP_NOT_EQ));
			}
			return builder.count();
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Default server filters shared by most queries: walletLevel_op_ge 1, wallets_CONTAINS with
	 * the WALLETS preference, a dateValidUntil pair against today's date in yyyy-MM-dd, and an
	 * address with both coordinates required non-null.
	 */
	private static Criteria[] buildDefaultCrits(Context context){
		List<Criteria> crits = new ArrayList<Criteria>();
		crits.add(new Criteria("walletLevel_op_ge", "1"));

		String wallets = ObrorixUtil.getPreferences(context, "WALLETS", "");
		
		try {
			crits.add(new Criteria("wallets_CONTAINS", wallets));
			
			// The two dateValidUntil conditions are sent together under the key or; the date is
			// taken each time the criteria are built.
			JSONObject or = new JSONObject();
			or.put("dateValidUntil_is_null", "true");
			or.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
			
			crits.add(new Criteria("or", or));
			
			JSONObject address = new JSONObject();
			address.put("clong_is_not_null", "true");
			address.put("clat_is_not_null", "true");
			
			crits.add(new Criteria("address", address));
		} catch (JSONException e) {
			Log.e("SMART_LIB", "Error while building the defaultCrits");
		}

		return crits.toArray(new Criteria[]{});
	}

	/**
	 * Récupère depuis le serveur le groupe complet correspondant à l'id
	 * @param context
	 * @param id
	 * @return
	 */
	public static Group getFullGroup(Context context, Integer id) {
		
		// Builds the request object directly under the key com.obrorix.secu.Group with the wallets
		// and dateValidUntil filters of buildDefaultCrits plus the id, but without the walletLevel
		// or address filters; returns the first match or null.
		ObrorixApiBuilder<Group> builder = new ObrorixApiBuilder<Group>(Group.class, context);
		try {
			JSONObject criteria = new JSONObject();
			criteria.put("wallets_CONTAINS", ObrorixUtil.getPreferences(context, "WALLETS", ""));
			JSONObject or = new JSONObject();
			or.put("dateValidUntil_is_null", "true");
			or.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
			criteria.put("or", or);
			criteria.put("id", id.toString());
			
			JSONObject object = new JSONObject();
			object.put("com.obrorix.secu.Group", criteria);
			
			builder.setObject(object);
			List<Group> groups = builder.proceed();
			return ObrorixUtil.isEmpty(groups) ? null : groups.get(0);
		} catch(Exception ex){
			Log.e("SMART_LIB", "getGroup : "+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Deletes the stored groups matching the criteria, one delete per row.
	 */
	public static void deleteAll(Context context, Criteria... criterias){
		List<Group> groups = DAOFactory.getGroupsDAO(context).findByCrit(criterias);
		for(Group g:groups){
			DAOFactory.getGroupsDAO(context).delete(g);
		}
	}

	/**
	 * Sorts the given list in place by salesDescr ascending and returns the same list; every group
	 * needs a non-null salesDescr.
	 */
	public static List<Group> sort(List<Group> rawGroups) {
		Collections.sort(rawGroups, new Comparator<Group>() {
	        public int compare(Group g1, Group g2) {
	            return g1.getSalesDescr().compareTo(g2.getSalesDescr());
	        }
	    });
		return rawGroups;
	}
	
}
