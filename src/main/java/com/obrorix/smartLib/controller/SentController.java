/*
 * Queries the remote API for coupon and deal records ("sent" items) tied to members, groups and
 * campaigns, and keeps a local store of them for offline checks. Each query builds a filter with
 * ObrorixApiBuilder, runs proceed(), then often fills each result with its full Campaign and Group
 * from DealsController and GroupController. getMySents clears the local store and then writes each
 * fetched item into it. checkSent reads that store back when no network is available, so its
 * offline answer depends on getMySents having run before. Writes go through save, and sortSents
 * orders lists by end date.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentController {

	private static final String TAG = "SentController";

	/**
	 * Passes fidelOnly 0 to the coupon query, so deals differ from coupons only by that campaign
	 * flag.
	 */
	public static List<Sent> getDeals(Context context, FidelityMember member)
			throws ObrorixUnexpectedException {
		return getCoupons(context, member, 0);
	}

	/**
	 * Same query with fidelOnly 1.
	 */
	public static List<Sent> getCoupons(Context context, FidelityMember member)
			throws ObrorixUnexpectedException {
		return getCoupons(context, member, 1);
	}

	/**
	 * Defaults isPublishable to 1, so only publishable campaigns are matched.
	 */
	public static List<Sent> getCoupons(Context context,
			FidelityMember member, int coupon)
			throws ObrorixUnexpectedException {
		return getCoupons(context, member, coupon, 1);
	}

	/**
	 * Returns the member's items that have started, have not ended and have neither status set;
	 * passing null for isPublishable leaves that campaign filter out.
	 */
	public static List<Sent> getCoupons(Context context,
			FidelityMember member, int coupon, Integer isPublishable)
			throws ObrorixUnexpectedException {

		// One timestamp serves as both the start and end bound, so both compare against the same
		// instant.
		String currentDate = ObrorixUtil.formatDateYMDHMS(new Date());

		ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(Sent.class,
				context);

		try {

			builder.addParam("type", "COUPON").
					addParam("startDate_le", currentDate);

			JSONObject campaign = new JSONObject();
			if (isPublishable != null) {
				campaign.put("publishable", isPublishable);
			}
			campaign.put("fidelOnly", Integer.toString(coupon));
			builder.addParam("campaign", campaign);

			JSONObject date1 = new JSONObject();
			date1.put("endDate_ge", currentDate);
			date1.put("endDate_IS_NULL", "true");

			// Matches either an end date at or after now or no end date at all.
			builder.addParam("or", date1);

			JSONObject params = new JSONObject();
			params.put("id", member.getId());

			builder.addParam("member", params);

			// Both status filters must be null, so items that are used or closed in either status
			// are left out.
			builder.addParam("status1_is_null", "1");

			builder.addParam("status2_is_null", "1");

		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}

		return builder.proceed();

	}

	/**
	 * Empty or null member ids are skipped while joining, so ("12", "", "34") gives "12,34" with
	 * no stray commas.
	 */
	public static List<Sent> getLOCoupons(Context context, Group group,
			String... memberIds) throws ObrorixUnexpectedException {

		try {
			ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(
					Sent.class, context);

			JSONObject params = new JSONObject();
			StringBuilder sb = new StringBuilder();
			String sep = "";

			for (String mId : memberIds) {
				if (!ObrorixUtil.isEmpty(mId)) {
					sb.append(sep);
					sb.append(mId);
					sep = ",";
				}
			}

			params.put("id_IN", sb.toString());
			builder.addParam("member", params);

			// Keeps items whose status2 is null or 0, and whose dates are open or in range, each
			// through its own "or" block.
			params = new JSONObject();
			params.put("status2_IS_NULL", "true");
			params.put("status2", "0");

			JSONObject date1 = new JSONObject();
			date1.put("endDate_IS_NULL", "true");
			date1.put("endDate_GE",
					ObrorixUtil.formatDateYMDHMS(new Date()));

			JSONObject date2 = new JSONObject();
			date2.put("startDate_IS_NULL", "true");
			date2.put("startDate_LE",
					ObrorixUtil.formatDateYMDHMS(new Date()));

			// campaigns without group filter, or whose comma-separated filter contains the group id
			int groupId = group.getId();
			JSONObject groupFilter = new JSONObject();
			groupFilter.put("groupFilter_le", "0");
			groupFilter.put("groupFilter_is_null", "1");
			// With group id 7 these match a filter that is exactly "7", starts with "7,", ends
			// with ",7" or holds ",7," inside, so "3,7,9" matches but "17" does not.
			groupFilter.put("groupFilter", String.valueOf(groupId));
			groupFilter.put("groupFilter_STARTS_WITH", groupId + ",");
			groupFilter.put("groupFilter_ENDS_WITH", "," + groupId);
			groupFilter.put("groupFilter_LIKE", "%," + groupId + ",%");

			JSONObject campaign = new JSONObject();
			campaign.put("or", groupFilter);

			builder.addParam("or", params);
			builder.addParam("or", date1);
			builder.addParam("or", date2);

			builder.addParam("campaign", campaign);

			builder.addParam("type", "COUPON");
			builder.setOrderBy("startDate");

			// Enrichment runs per item; a failed lookup is only logged and the item is still
			// returned, with whatever campaign and group it came with.
			List<Sent> returned = builder.proceed();
			for (Sent s : returned) {
				// Uses the nested campaign's id when present, otherwise the bare idCampaign field.
				Integer campaignId = (s.getCampaign() != null ? s.getCampaign()
						.getId() : s.getIdCampaign());
				try {
					Campaign c = DealsController.getDeal(context, campaignId,
							true);

					if (c != null) {
						s.setCampaign(c);
					}

					Group g = GroupController
							.getGroup(context, s.getIdGroup());
					if (g != null) {
						s.setGroup(g);
					}

				} catch (Exception e) {
					Log.d("SMART_LIB",
							"Campain/sent: " + e.getMessage());
				}
			}

			return returned;

		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}

	/**
	 * Unlike the other queries, this one sends its "or" conditions as a JSON array holding both
	 * blocks.
	 */
	public static List<Sent> getMemberSent(Context context,
			FidelityMember member) throws ObrorixUnexpectedException {

		JSONObject params = null;

		try {
			ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(
					Sent.class, context);

			params = new JSONObject();
			params.put("id", member.getId());

			builder.addParam("member", params);

			JSONArray or = new JSONArray();
			params = new JSONObject();
			params.put("status2_IS_NULL", "true");
			params.put("status2", "0");

			JSONObject date2 = new JSONObject();
			date2.put("endDate_IS_NULL", "true");
			date2.put("endDate_GE",
					ObrorixUtil.formatDateYMDHMS(new Date()));

			or.put(params);
			or.put(date2);

			builder.addParam("or", or);

			builder.addParam("type", "COUPON");

			List<Sent> memberSent = builder.proceed();

			for (Sent s : memberSent) {
				Integer campaignId = (s.getCampaign() != null ? s.getCampaign()
						.getId() : s.getIdCampaign());
				try {
					Campaign c = DealsController.getDeal(context, campaignId,
							true);

					if (c != null) {
						s.setCampaign(c);
					}

					Group g = GroupController
							.getGroup(context, s.getIdGroup());
					if (g != null) {
						s.setGroup(g);
					}

				} catch (Exception e) {
					Log.d("SMART_LIB",
							"Campain/sent: " + e.getMessage());
				}
			}

			return memberSent;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}

	public static List<Sent> getMySents(Context context, String idAlpha,
			List<Group> groups) throws ObrorixUnexpectedException {
		return getMySents(context, idAlpha, groups, null, null);

	}

	/**
	 * Clears the whole local store before fetching, so afterwards it holds only this call's
	 * results; it stays empty when the call returns null or throws.
	 */
	public static List<Sent> getMySents(Context context, String idAlpha,
			List<Group> favoritesGroup, Double latitude, Double longitude)
			throws ObrorixUnexpectedException {

		deleteAll(context);

		String groupIds = "";

		try {

			// With no groups given, the member's favorite groups are looked up.
			if (favoritesGroup == null || favoritesGroup.isEmpty())
				favoritesGroup = GroupController.findFavoriteGroups(context,
						idAlpha);

			for (Group g : favoritesGroup) {
				String sep = "";
				if (!"".equals(groupIds))
					sep = ",";
				groupIds += sep + g.getId();
			}

			// Returns null, not an empty list, when no group ids were collected.
			if (ObrorixUtil.isEmpty(groupIds)) {
				return null;
			}

			ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(
					Sent.class, context);


			JSONObject groupObject = new JSONObject();
			groupObject.put("id_in", groupIds);

			JSONObject mIdObj = new JSONObject();
			mIdObj.put("idAlpha", idAlpha);
			mIdObj.put("actif", "1");


			JSONObject cpObject = new JSONObject();
			cpObject.put("publishable", "1");

			JSONObject status2 = new JSONObject();
			status2.put("status2_is_null", "true");
			status2.put("status2", "0");

			Criteria statusCriteria = new Criteria("or", status2);

			builder.addParam("campaign", cpObject);
			builder.addParam(statusCriteria.getKey(), statusCriteria.getValue());

			builder.addParam("group", groupObject);
			builder.addParam("member", mIdObj);

			builder.addParam("type", "COUPON");

			// Items that ended more than a year ago are left out; only the date part (yyyy-MM-dd)
			// is sent.
			Calendar lastYear = Calendar.getInstance();
			lastYear.add(Calendar.YEAR, -1);

			String year = ObrorixUtil.formatDate(lastYear.getTime(),
					"yyyy-MM-dd");

			builder.addParam("endDate_ge", year);
			if (latitude != null && longitude != null) {
				// Orders by straight-line distance from the given point to the group address;
				// spaces become %20 and "+" is written as %2B so the expression survives inside a
				// URL.
				String order = "sqrt((pow(group_addr2_.clong-" + longitude
						+ ",2))%2B(pow(group_addr2_.clat-" + latitude
						+ ",2))) asc";
				order = order.replaceAll(" ", "%20");
				builder.setOrderBy(order);
			}

			List<Sent> myDeals = builder.proceed();

			// This re-sorts by end date, newest first; since Collections.sort is stable, the
			// distance order only remains among items with equal end dates.
			sortSents(myDeals);
			for (Sent sent : myDeals) {
				Integer campaignId = (sent.getCampaign() != null ? sent
						.getCampaign().getId() : sent.getIdCampaign());

				try {

					Campaign c = DealsController.getDeal(context, campaignId,
							true);

					if (c != null) {
						sent.setCampaign(c);
					}

					// Group id falls back from idGroup to the nested group's id, then to -1 when
					// neither is set.
					Group g = GroupController.getGroup(
							context,
							sent.getIdGroup() == null ? sent.getGroup() == null ? -1 
									: sent.getGroup().getId() : sent.getIdGroup());
					if (g != null) {
						sent.setGroup(g);
					}

				} catch (Exception e) {
					Log.d("SMART_LIB",
							"SentController - getMySents ", e);
				}

				// Each item is stored locally even when enrichment failed.
				DAOFactory.getSentDAO(context).create(sent);

			}
			return myDeals;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}
	}

	/**
	 * Online, asks the server whether the connected member holds an active, publishable coupon for
	 * this campaign; offline, only checks the local store for any item with this campaign id.
	 */
	public static Boolean checkSent(Context context, Campaign campaign)
			throws ObrorixUnexpectedException {
		if (NetworkUtil.isNetworkAvailable(context)) {
			try {
				// The connected member is read as JSON from the "member_connected" preference and
				// mapped to AlphaMember; a read failure is reported as EXCEPTION_IO.
				JSONObject currentMember = new JSONObject(
						ObrorixUtil.getPreferences(context,
								"member_connected"));

				ObjectMapper jsonMapper = new ObjectMapper();
				AlphaMember member = jsonMapper.readValue(
						currentMember.toString(), AlphaMember.class);
				ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(
						Sent.class, context);

				// The group filter is added only when the campaign has a group.
				if (campaign.getGroup() != null) {
					JSONObject oc = new JSONObject();
					oc.put("id", campaign.getGroup().getId());
					builder.addParam("group", oc);
				}

				JSONObject mIdObj = new JSONObject();
				mIdObj.put("idAlpha", member.getId());
				mIdObj.put("actif", "1");


				JSONObject cpObject = new JSONObject();
				cpObject.put("id", campaign.getId());
				cpObject.put("publishable", "1");

				JSONObject status2 = new JSONObject();
				status2.put("status2_is_null", "true");
				status2.put("status2", "0");

				Criteria statusCriteria = new Criteria("or", status2);


				builder.addParam("campaign", cpObject);
				builder.addParam(statusCriteria.getKey(),
						statusCriteria.getValue());
				builder.addParam("member", mIdObj);

				builder.addParam("type", "COUPON");

				List<Sent> returned = builder.proceed();
				return ObrorixUtil.isEmpty(returned) ? false : true;
			} catch (JSONException e) {
				throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
			} catch (IOException e) {
				throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e);
			}
		} else {
			List<Sent> sents = DAOFactory.getSentDAO(context).findByCrit(
					new Criteria("idCampaign", campaign.getId().toString()));
			if (ObrorixUtil.isEmpty(sents)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Sends the given JSON object through persist(), using the URL from preferences when that
	 * value is not empty, and returns the API result as is; an "ERROR" code is logged, not thrown.
	 */
	public static ObrorixApiReturn save(Context context, JSONObject object,
			String messageSuccess, String messageFailure)
			throws ObrorixUnexpectedException {

		String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.example/apiv1/webapi.do");

		ObrorixApiBuilder<Sent> builder = new ObrorixApiBuilder<Sent>(Sent.class,
				context);

		builder.setObject(object);
		if (!ObrorixUtil.isEmpty(url))
			builder.setUrl(url);

		ObrorixApiReturn ret = builder.persist();

		if ("ERROR".equalsIgnoreCase(ret.getCode())) {
			Log.e(AdEventController.class.getSimpleName(), ret.getMessage());

		}

		return ret;

	}

	/**
	 * Deletes stored items one by one.
	 */
	public static void deleteAll(Context context) {
		List<Sent> sents = DAOFactory.getSentDAO(context).findAll();
		for (Sent r : sents) {
			DAOFactory.getSentDAO(context).delete(r);
		}

	}

	/**
	 * Returns every locally stored item, each filled with its campaign and group; unlike the
	 * remote queries, a lookup exception is not caught here.
	 */
	public static List<Sent> checkLocalSent(Context context) {
		List<Sent> sents = DAOFactory.getSentDAO(context).findAll();

		for (Sent s : sents) {
			Campaign c = DealsController.getDeal(context, (s.getCampaign() != null ? s
					.getCampaign().getId() : s.getIdCampaign()), true);
			if (c != null) {
				s.setCampaign(c);
			}
			Group g = GroupController.getGroup(context, s.getIdGroup());
			if (g != null) {
				s.setGroup(g);
			}
		}
		return sents;
	}

	/**
	 * Sorts the list in place by end date, latest first.
	 */
	public static void sortSents(List<Sent> sents) {
		Collections.sort(sents, new Comparator<Sent>() {
			@Override
			public int compare(final Sent result1, final Sent result2) {
				Date date1 = result1.getEndDate();
				Date date2 = result2.getEndDate();
				return date2.compareTo(date1);
			}
		});
	}
}
