package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.dao.DealsDAO;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestion de la récupération des bons plans.
 * 
 */
public class DealsController {

	/**
	 * Lance la vérification des mises à jour des groupes.
	 * 
	 * @param context
	 */
	public static void checkGroupsUpdate(Context context) {
		GroupController.checkGroupsUpdate(context);
	}

	/**
	 * Vérifie que les groupes des campagnes ont des groupes existants en
	 * SQLite. Si ce n'est pas le cas, on les récupère via l'API et on les
	 * stocke.
	 * 
	 * @param context
	 * @param allCampaigns
	 */
	public static void checkGroupsForDeals(Context context,
			List<Campaign> allCampaigns) {
		// Collects ids of campaign groups that are not yet in SQLite. Campaigns without a group
		// are skipped, and a missing group shared by two campaigns is listed twice.
		List<Integer> idGroupList = new ArrayList<Integer>();
		for (Campaign campaign : allCampaigns) {
			Group group = campaign.getGroup();
			if (group != null) {
				Group grp = DAOFactory.getGroupsDAO(context).find(group.getId());
				if (grp == null) {
					idGroupList.add(group.getId()); // on regarde les groupes à
													// créer
				}
			}
		}

		// On récupère les groupes inexistants en SQLite
		StringBuilder idList = new StringBuilder();
		// No API call is made when every group is already stored locally.
		if (!idGroupList.isEmpty()) {
			// Builds a comma-separated list for the id_in criterion. For example, ids 12 and 40
			// give "12,40".
			String sep = "";
			for (Integer idGrp : idGroupList) {
				idList.append(sep);
				idList.append(idGrp);
				sep = ",";
			}
			Log.d("SMART_LIB", "idList to get:" + idList.toString());
			List<Group> listGroup = GroupController
					.filteredFind(context, new Criteria("id_in", idList.toString()));
			GroupController.storeGivenGroups(context, listGroup);
		}
	}

	/**
	 * Récupère les campagnes données et les stocke sur SQLite. On récupère et
	 * lie les campagnes à leur groupe correspondant. Si le Groupe n'existe pas,
	 * on l'initialise et relie toutes ses informations. On met à jour les
	 * campagnes document déjà existant en SQLite.
	 * 
	 * @param context
	 * @param allDeals
	 */
	private static void storeGivenDeals(Context context,
			List<Campaign> allDeals) {
		if (null != allDeals) {

			// On enregistre les campagnes
			for (Campaign forCamp : allDeals) {
				Group group;
				// The group id comes from the embedded group when there is one, otherwise from the
				// campaign's idGroup field.
				Integer idGroup = forCamp.getGroup()==null?forCamp.getIdGroup():forCamp.getGroup().getId();
				group = DAOFactory.getGroupsDAO(context).find(idGroup);
				if (group == null) {
					Log.w("SMART_LIB", "No group:" + idGroup);

					// On va chercher le groupe sur le serveur
					group = GroupController.findOnServer(context, idGroup);

					// Si le groupe n'existe pas en BDD on l'ajoute
					Group grpBdd = DAOFactory.getGroupsDAO(context).find(
							group.getId());
					// The group is looked up again by the id the server returned, so a row that
					// already exists is not created twice. The new address is then linked to the
					// group through the row id returned by create.
					if (grpBdd == null) {
						long resultCreate = DAOFactory.getGroupsDAO(context)
								.create(group);
						// On gère l'adresse de groupe
						if (group.getAddress() != null) {
							group.getAddress().setIdParent(resultCreate);
							DAOFactory.getAddressDAO(context).create(group.getAddress());
						}
					}
				} else {
					// Only the first address row whose idParent is the group's uid is attached; a
					// group stored without an address keeps none.
					List<Address> listAddresses = DAOFactory
							.getAddressDAO(context).filteredFind("idParent",
									group.getUid());
					if (!listAddresses.isEmpty()) {
						group.setAddress(listAddresses.get(0));
					}
				}

				// Keeps idGroup in step with the resolved group before the campaign is written.
				forCamp.setGroup(group);
				forCamp.setIdGroup(group.getId());

				// On stocke la campagne en base
				Campaign campaign = DAOFactory.getDealsDAO(context)
						.find(forCamp.getId());
				// An existing campaign keeps its local uid so that update hits the same row. A
				// null incoming ofTheDay keeps the stored flag, so a plain server fetch does not
				// clear the daily mark.
				if (campaign != null) {
					forCamp.setUid(campaign.getUid());
					if (forCamp.getOfTheDay() == null) {
						forCamp.setOfTheDay(campaign.getOfTheDay());
					}
					DAOFactory.getDealsDAO(context).update(forCamp);
				} else {
					// The row id returned by create becomes the uid, narrowed to int.
					int resultCreate = (int) DAOFactory
							.getDealsDAO(context).create(forCamp);
					forCamp.setUid(resultCreate);
				}
			}
		}
	}

	/**
	 * Renvoie toutes les campagnes encore valides stockées en SQLite, ou via
	 * l'API si aucune n'est stockée.
	 * 
	 * @param context
	 * @return List<Campaign>
	 */
	public static List<Campaign> getAllDeals(Context context) {
		return getAllDeals(context, true);
	}

	public static List<Campaign> getAllDeals(Context context, boolean fetchFromServer) {
		List<Campaign> allDeals = null;
		
		// A deal is still valid when dateValidUntil is null or not before now, formatted with
		// DealsDAO.pattern; the two criteria are joined by OR.
		Criteria c1 = new Criteria("dateValidUntil", "true", Criteria.OP_IS_NULL);
		Criteria c2 = new Criteria("dateValidUntil", ObrorixUtil.formatDate(new Date(), DealsDAO.pattern), Criteria.OP_GE);
		allDeals = DAOFactory.getDealsDAO(context).findByCrit(" OR ", c1, c2);

		try {
			// Local rows are used when any are found, or always when fetchFromServer is false.
			// Each row gets its group and the group's first address.
			if (!ObrorixUtil.isEmpty(allDeals) || !fetchFromServer) {
				for (java.util.Iterator<Campaign> i = allDeals.iterator(); i
						.hasNext();) {
					Campaign forCamp = i.next();
					Group group = DAOFactory.getGroupsDAO(context)
							.find(forCamp.getIdGroup());
					List<Address> listAddresses = DAOFactory
							.getAddressDAO(context).filteredFind("idParent", group.getUid());
					if (!listAddresses.isEmpty()) {
						group.setAddress(listAddresses.get(0));
					}
					forCamp.setGroup(group);
				}
			} else {
				// Server fallback: only groups with walletLevel >= 1, further restricted to
				// wallets containing the WALLETS preference when that preference is set.
				JSONObject job = new JSONObject();
				job.put("walletLevel_ge", "1");
				
				String replaceWallets = ObrorixUtil.getPreferences(context,
						"WALLETS", "");
				if(!ObrorixUtil.isEmpty(replaceWallets) ) {
					job.put("wallets_CONTAINS", replaceWallets);
				}


				allDeals = getDeals(
						context,
						new Criteria("type", "SMS"),
						new Criteria("publishable", "true"),
						new Criteria("group", job)
						);
			}
		}
		catch (Exception e) {
			// Errors are only logged; the method returns whatever allDeals held when the error
			// occurred.
			Log.e(DealsController.class.getSimpleName(), "Error - getAllDeals - " + e.getMessage());
		}
		return allDeals;
	}
	
	/**
	 * Returns null on any error, not an empty list.
	 */
	public static List<Campaign> getDealsOnServer(final Context ctx, final Criteria... pCriterias) {
		List<Campaign> deals = null;
		try {
			ObrorixApiBuilder<Campaign> deBuilder = new ObrorixApiBuilder<Campaign>(
					Campaign.class, ctx);

			for (Criteria criteria : pCriterias) {

				String key = criteria.getKey();

				// An idGroup criterion is sent as a nested group object {"id": value}, plus
				// wallets_CONTAINS when the WALLETS preference is set.
				if ("idGroup".equals(key)) {
					JSONObject job = new JSONObject();
					job.put("id", criteria.getValue());
					
					String replaceWallets = ObrorixUtil.getPreferences(ctx,
							"WALLETS", "");
					if(!ObrorixUtil.isEmpty(replaceWallets) ) {
						job.put("wallets_CONTAINS", replaceWallets);
					}
					criteria = new Criteria("group", job);
					key = criteria.getKey();
				} else {
					// IN criteria get an "_IN" suffix unless they already have one. For example,
					// idExternal becomes idExternal_IN.
					if (Criteria.OP_IN.equals(criteria.getOp()) && !key.endsWith("_IN")) {
						key = key + "_IN";
					}
				}

				deBuilder.addParam(key, criteria.getValue());
			}
			deals = deBuilder.proceed();
		}
		catch (Exception e) {
			Log.e(DealsController.class.getSimpleName(), "Error - getDealsOnServer - " + e.getMessage());
		}
		return deals;
	}

	/**
	 * Fonction qui récupère les campagnes en BDD, et via l'API si elles ne sont
	 * pas sur SQLite.
	 * 
	 * @param context
	 * @param criterias
	 * @return List<Campaign>
	 */
	public static List<Campaign> getDeals(Context context, Criteria... criterias) {
		List<Campaign> allDeals = DAOFactory.getDealsDAO(context).findByCrit("AND", criterias);

		// The API is queried only when the local AND query returns no rows at all.
		if (allDeals.size() == 0) { // Si la base ne contient pas de campagnes,
									// on lance l'API
			try { // On recherche des campagnes via l'API
				checkGroupsUpdate(context);
				ObrorixApiBuilder<Campaign> deBuilder = new ObrorixApiBuilder<Campaign>(Campaign.class, context);

				for (Criteria criteria : criterias) {
					Criteria toPass = criteria;
					if (criteria.getKey().equals("idGroup")) {
						JSONObject job = new JSONObject();
						
						job.put("id", criteria.getValue());
						String replaceWallets = ObrorixUtil.getPreferences(context,
								"WALLETS", "");
						if(!ObrorixUtil.isEmpty(replaceWallets) ) {
							job.put("wallets_CONTAINS", replaceWallets);
						}
						
						toPass = new Criteria("group", job);
					} else if ("ofTheDay".equals(criteria.getKey())) {
						continue;
					}
					deBuilder.addParam(toPass.getKey(), toPass.getValue());

				}
				deBuilder.addParam("type", "SMS");
				deBuilder.addParam("publishable", "true");

				// Valid-until must be null or on/after today (date only), and valid-from on/before
				// today.
				JSONObject job = new JSONObject();
				job.put("dateValidUntil_is_null", "true");
				job.put("dateValidUntil_ge",
						ObrorixUtil.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd"));
				Criteria or = new Criteria("or", job);

				Criteria dateFrom = new Criteria("dateValidFrom_le",
						ObrorixUtil.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd"));

				deBuilder.addParam(or.getKey(), or.getValue());
				deBuilder.addParam(dateFrom.getKey(), dateFrom.getValue());

				allDeals = deBuilder.proceed();

				// On stock les Campagnes en BDD
				storeGivenDeals(context, allDeals);
			} catch (Exception e) {
				Log.e(DealsController.class.getSimpleName(), "Error - getDeals - " + e.getMessage());
			}
		} else { // Si la liste de campagnes existe en BDD, les traite et les
					// renvoie
			for (Campaign forCamp : allDeals) {
				Group group = GroupController.getGroup(context, forCamp.getIdGroup());
				forCamp.setGroup(group);
			}
		}
		return allDeals;
	}

	/**
	 * Même chose que les bons plans mais appelle l'API à chaque fois si le
	 * réseau est disponible, sinon lit SQLite.
	 * 
	 * @param context
	 * @param criterias
	 * @return List<Campaign>
	 */
	public static List<Campaign> getRealDeals(Context context, Criteria... criterias) {

		// Stays an empty list when the API call throws before returning.
		List<Campaign> allDeals = new ArrayList<Campaign>();
		if (NetworkUtil.isNetworkAvailable(context)) {
			try { // On recherche des campagnes via l'API
				allDeals = buildApiCampaign(context, criterias).proceed();

				// On vérifie si des groupes sont à créer
				checkGroupsForDeals(context, allDeals);

				// On stock les Campagnes en BDD
				storeGivenDeals(context, allDeals);

			} catch (Exception e) {
				Log.e(DealsController.class.getSimpleName(), "Error - getDeals - " + e.getMessage(), e);
			}
		} else {
			// Offline, the same criteria are applied to SQLite instead.
			allDeals = DAOFactory.getDealsDAO(context).findByCrit(criterias);
		}

		return allDeals;
	}

	/**
	 * Pagine les résultats pour l'API.
	 * 
	 * @param context
	 * @param firstResult
	 * @param maxResults
	 * @param criterias
	 * @return List<Campaign>
	 */
	public static List<Campaign> loadLimitedDeals(Context context, Integer firstResult, Integer maxResults, Criteria... criterias) {
		return loadLimitedDeals(context, firstResult, maxResults, null, null,criterias);
	}

	public static List<Campaign> loadLimitedDeals(Context context,
			Integer firstResult, Integer maxResults, Double latitude, Double longitude,
			Criteria... criterias) {
		List<Campaign> listeCampagne = new ArrayList<Campaign>();
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				// On recherche des campagnes via l'API
				ObrorixApiBuilder<Campaign> deBuilder = buildApiCampaign(context, criterias);

				deBuilder.setLimit(firstResult, maxResults);
				
				if(latitude!=null && longitude!=null) {
					// Tri par distance au point donné
					String orderBy = "sqrt((pow(group_addr2_.clong-"+longitude+",2))%2B(pow(group_addr2_.clat-"+latitude+",2)))";
					orderBy += " asc";
					orderBy = orderBy.replaceAll(" ", "%20");
					deBuilder.setOrderBy(orderBy);
				} else {
					deBuilder.setOrderBy("this_.descr");
				}
				
				listeCampagne = deBuilder.proceed();

				// On vérifie si des groupes sont à créer
				checkGroupsForDeals(context, listeCampagne);

				// On stock les Campagnes en BDD
				storeGivenDeals(context, listeCampagne);

			} catch (Exception e) {
				Log.e(DealsController.class.getSimpleName(), "Error - getDeals - " + e.getMessage(), e);
			}
		}
		// Offline, or after an error before proceed returns, an empty list is returned.
		return listeCampagne;
	}

	/**
	 * Supprime toutes les campagnes en SQLite.
	 * 
	 * @param context
	 */
	public static void deleteAll(Context context) {
		DAOFactory.getDealsDAO(context).deleteAll();
	}

	/**
	 * Supprimer toutes les campagnes d'un SQLite correspondant aux
	 * criterias(critères).
	 * 
	 * @param context
	 * @param criterias
	 */
	public static void deleteAll(Context context, Criteria... criterias) {
		List<Campaign> campaigns = DAOFactory.getDealsDAO(context)
				.findByCrit(criterias);
		// Rows are deleted one at a time through the DAO, after being found with the given
		// criteria.
		for (Campaign forCamp : campaigns) {
			DAOFactory.getDealsDAO(context).delete(forCamp);
		}
	}

	/**
	 * Renvoie le nombre de campagne total sur l'api.
	 * 
	 * @param context
	 * @return int
	 */
	public static int countAllDeals(Context context) {
		// Returns 0 when offline or when the count fails.
		int nbCampagne = 0;
		// On vérifie que le réseau est disponible
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				// On recherche des deals via l'API
				ObrorixApiBuilder<Campaign> deBuilder = buildApiCampaign(context);
				nbCampagne = deBuilder.count();
			} catch (Exception e) {
				Log.e(DealsController.class.getSimpleName(), "Error - getDeals - "
						+ e.getMessage(), e);
			}
		}
		return nbCampagne;
	}

	/**
	 * Récupère les détails d'un bon plan en SQLite. S'il n'existe pas sur
	 * SQLite, on le récupère via l'api et on le sauvegarde.
	 * 
	 * @param context
	 * @param dealId
	 * @param refreshDetail
	 * @return Campaign
	 */
	public static Campaign getDeal(Context context, Integer dealId,boolean refreshDetail) {
		Campaign campagne = DAOFactory.getDealsDAO(context).find(dealId);
		
		if (ObrorixUtil.isEmpty(campagne)){
			if (refreshDetail) {
				try {
					List<Campaign> rep = getDealsOnServer(context, new Criteria(
							"id", dealId.toString()));
	
					if (rep.size() > 0) {
						campagne = rep.get(0);
						// A deal fetched from the server has been read from the API rather than
						// SQLite, so it is stored here.
						saveDeal(context, campagne);
					}
				} catch (Exception e) {
					Log.e("SMART_LIB", "Exception : " + e.getMessage(), e);
					campagne = null;
				}
			} else {
				campagne = null;
			}
			
		} else {
			campagne.setGroup(GroupController.getGroup(context, campagne.getIdGroup()));
		}
		
		return campagne;
	}

	/**
	 * Sauvegarde une campagne sur SQLite. Si la campagne n'a pas de groupe, on
	 * le récupère via GroupController.
	 * 
	 * @param context
	 * @param camp
	 */
	public static void saveDeal(Context context, Campaign camp) {
		Group group;
		if (camp.getGroup() != null) {
			group = camp.getGroup();
		} else {
			group = GroupController.getGroup(context, camp.getIdGroup());
		}
		camp.setGroup(group);
		camp.setIdGroup(group.getId());

		// A null uid means the campaign has never been stored, so it is created; otherwise the
		// existing row is updated.
		if (camp.getUid() == null) {
			int resultCreate = (int) DAOFactory.getDealsDAO(context)
					.create(camp);
			camp.setUid(resultCreate);
		} else {
			DAOFactory.getDealsDAO(context).update(camp);
		}
	}

	/**
	 * Compte le nombre de campagne pour un groupe donné sur l'api. S'il n'y a
	 * pas de réseau, on le compte sur SQLite.
	 * 
	 * @param context
	 * @param group
	 * @return Integer
	 */
	public static Integer count(Context context, Group group) {
		Integer count = 0;
		// On vérifie que le réseau est disponible
		if (NetworkUtil.isNetworkAvailable(context)) {
			// Online, the count uses the same filters as buildApiCampaign with the group id folded
			// into the group criterion.
			ObrorixApiBuilder<Campaign> campBldr = buildApiCampaign(context, new Criteria(
					"idGroup", group.getId().toString()));
			try {
				count = campBldr.count();
			} catch (Exception e) {
				Log.e("SMART_LIB", "Erreur de count sur Bons Plans", e);
			}
		} else {
			// Offline, only rows of this group valid at the current moment are counted: until >=
			// now and from <= now.
			count = DAOFactory.getDealsDAO(context).count(new Criteria(
					"idGroup", group.getId().toString()), new Criteria(
					"dateValidUntil", ObrorixUtil.formatDate(
							new Date(), DealsDAO.pattern), Criteria.OP_GE),
					new Criteria("dateValidFrom", ObrorixUtil
							.formatDate(new Date(), DealsDAO.pattern),
							Criteria.OP_LE));
		}
		return count;
	}

	/**
	 * Vérifie qu'un membre a vraiment le droit d'utiliser un Bon Plan via
	 * l'API. Lit le membre connecté depuis les préférences et compte ses
	 * cartes de fidélité sur le groupe de la campagne. Renvoie false en cas
	 * d'erreur.
	 */
	public static Boolean checkDeal(Context context, Campaign camp) {
		Boolean result = Boolean.FALSE;
		try {
			// The member_connected preference holds the connected member as JSON; Jackson maps it
			// to AlphaMember.
			JSONObject member = new JSONObject(ObrorixUtil.getPreferences(context,
					"member_connected"));

			ObjectMapper mapper = new ObjectMapper();
			AlphaMember alpMemb = mapper.readValue(member.toString(), AlphaMember.class);
			Integer count = 0;

			// On récupère les informations du membre connecté via l'api
			ObrorixApiBuilder<FidelityMember> fdBdr = new ObrorixApiBuilder<FidelityMember>(
					FidelityMember.class, context);
			JSONObject job = new JSONObject();
			job.put("id", camp.getIdGroup());

			fdBdr.addParam("group", job).addParam(
					"idAlpha", alpMemb.getId());

			count = fdBdr.count();
			// Only exactly one fidelity card of this member in the campaign's group grants the
			// deal; 0 or several give false.
			if (count == 1) {
				result = true;
			}
		} catch (JSONException jsone) {
			Log.e("SMART_LIB", "JSONException : " + jsone.getMessage(), jsone);
		} catch (JsonParseException e1) {
			Log.e("SMART_LIB", "JsonParseException : " + e1.getMessage(), e1);
		} catch (JsonMappingException e2) {
			Log.e("SMART_LIB", "JsonMappingException : " + e2.getMessage(), e2);
		} catch (IOException e3) {
			Log.e("SMART_LIB", "IOException : " + e3.getMessage(), e3);
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Retourne les bon plans du jour via l'API ou via SQLite.
	 * 
	 * @param context
	 * @param fetchFromServer
	 * @return List<Campaign>
	 */
	public static List<Campaign> getDealsOfTheDay(Context context,
			boolean fetchFromServer) {
		List<Campaign> resultDailyDeals = null;
		String propGroupCusto = ObrorixUtil.getPreferences(context,
				"GROUP_CUSTO");
		// Without a GROUP_CUSTO preference, null is returned.
		if (!ObrorixUtil.isEmpty(propGroupCusto)) {
			if (fetchFromServer
					&& NetworkUtil.isNetworkAvailable(context)) {
				try {
					Properties properties = new Properties();
					// GROUP_CUSTO is read as Properties text; LA.DealOfTheDay is passed unchanged
					// as the value of an IN criterion on idExternal.
					properties.load(new StringReader(propGroupCusto));

					String dealOfTheDayIds = properties
							.getProperty("LA.DealOfTheDay");
					
					if(!ObrorixUtil.isEmpty(dealOfTheDayIds)) {
						//on cherche les dailyDeal via l'api. null when the request fails: the old
						// daily deals then stay marked.
						resultDailyDeals = getDealsOnServer(context,
								new Criteria("idExternal", dealOfTheDayIds,
										Criteria.OP_IN));
					}

					if(resultDailyDeals != null) {
						List<Campaign> todays = DAOFactory.getDealsDAO(context)
								.findByCrit(new Criteria("ofTheDay", "1"));
						
						//on remet les of_The_day à 0 générale
						for(Campaign camp: todays ) {
							// The old daily deals are reset to an explicit 0 first, because
							// storeGivenDeals keeps the stored flag when the incoming value is
							// null. The new daily deals are then marked 1, so this order matters.
							camp.setOfTheDay(0);
						}
						
						storeGivenDeals(context, todays);
						//on indique que ces deals sont des deals du jour
						for(Campaign camp: resultDailyDeals) {
							camp.setOfTheDay(1);
						}
						//on les stocke en base
						storeGivenDeals(context, resultDailyDeals);
					}

				} catch (IOException e) {
					Log.e("SMART_LIB", "DealsController - getDealsOfTheDay", e);
				}

			} else {
				// Offline, or when fetchFromServer is false, the flag stored by the last server
				// refresh is used.
				resultDailyDeals = DAOFactory.getDealsDAO(context)
						.findByCrit("OR", new Criteria("ofTheDay", "1"));
			}
		}

		return resultDailyDeals;
	}

	/**
	 * Trie les Bons Plans par ordre décroissant de date de création.
	 * 
	 * @param deals
	 */
	public static void sortDeals(final List<Campaign> deals) {
		Collections.sort(deals, new Comparator<Campaign>() {

			/**
			 * Compare deux Bons Plans
			 */
			public int compare(Campaign campBdd, Campaign campApi) {
				// Newest first: a campaign created earlier than the other returns 1 and is placed
				// after it; equal dates return 0.
				return campApi.getDateCreate().compareTo(campBdd.getDateCreate());
			}
		});
	}
		
	/**
	 * Initialise un API Campaign dans le but de rechercher de bon plans.
	 * 
	 * @param context
	 * @param criterias
	 * @return ObrorixApiBuilder<Campaign>
	 */
	private static ObrorixApiBuilder<Campaign> buildApiCampaign(
			Context context, Criteria... criterias) {
		// The builder is created outside the try, so after a JSON error it is returned with only
		// part of its parameters.
		ObrorixApiBuilder<Campaign> campBldr = new ObrorixApiBuilder<Campaign>(
				Campaign.class, context);
		
		// Critères sur le groupe
		JSONObject groupFidelCriteria = new JSONObject();
		
		try {
			groupFidelCriteria.put("walletLevel_ge", "1");
			
			JSONObject groupAddrCriteria = new JSONObject();
			JSONObject groupAddrInnerJsonOr = new JSONObject();
			
			// Together, the two clat branches of the OR accept any address, whether its latitude
			// is set or null.
			groupAddrInnerJsonOr.put("clat_is_not_null", "true");
			groupAddrInnerJsonOr.put("clat_is_null", "true");
			
			groupAddrCriteria.put("or",groupAddrInnerJsonOr);
			groupFidelCriteria.put("address", groupAddrCriteria );

			String replaceWallets = ObrorixUtil.getPreferences(context,
					"WALLETS", "");
			if(!ObrorixUtil.isEmpty(replaceWallets) ) {
				groupFidelCriteria.put("wallets_CONTAINS", replaceWallets);
			}

			for(Criteria  criteria: criterias ) {
				// idGroup goes inside the group object as its id; every other criterion becomes a
				// top-level parameter.
				if(criteria.getKey().equals("idGroup")) {
					groupFidelCriteria.put("id", criteria.getValue());
				} else  {
					campBldr.addParam(criteria.getKey() , criteria.getValue());
				}
			}
			campBldr.addParam("type", "SMS");
			// on ne récupère que les campagnes Publishable
			campBldr.addParam("publishable", "1");
			campBldr.addParam("fidelOnly","0");

			campBldr.addParam("group", groupFidelCriteria);
			
			//dateValidUntil >= date du jour || dateValidUntil null
			JSONObject job = new JSONObject();
			job.put("dateValidUntil_is_null", "1");
			// Valid-until is compared with today's date only, while valid-from uses the current
			// time to the second. A deal starting later today is therefore excluded until that
			// time.
			job.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
			Criteria or = new Criteria("or", job);
			
			Criteria dateFrom = new Criteria("dateValidFrom_le", ObrorixUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss"));
			
			
			campBldr.addParam(or.getKey(), or.getValue());
			campBldr.addParam(dateFrom.getKey(), dateFrom.getValue());
			
			// By default, deals that expire soonest come first.
			campBldr.setOrderBy("this_.dateValidUntil%20asc");

		} catch (JSONException e) {
			Log.e("SMART_LIB", "Erreur de construction API pour les bons plans",e);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();
		}

		return campBldr;
	}

}
