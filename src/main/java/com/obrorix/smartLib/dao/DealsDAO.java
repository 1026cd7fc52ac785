/*
 * Persists Campaign beans in the "deals" table, turning three date fields to and from text with
 * the shared static pattern. create and update write the bean's fields, substituting the current
 * time for a missing date and the group's id for idGroup; update and delete match rows by uid,
 * while find searches by id. Lookups go through findByCrit, which joins Criteria with AND or a
 * caller-chosen word, keeps only keys listed in fields plus the '1' key used by findAll, and
 * rebuilds beans by column position in that same list. count builds a similar clause without that
 * key filter or IS NULL handling.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DealsDAO extends DAO<Campaign> {
	/**
	 * Default pattern for dates. Can be used in calling classes with
	 * <i>DealsDAO.pattern = [new pattern]</i>
	 */
	public static String pattern = "yyyy-MM-dd HH:mm";
	/**
	 * Serves as the projection of every query, as the index map in findByCrit (uid at 0 through
	 * ofTheDay at 14), and as the whitelist of keys findByCrit accepts; reordering it breaks
	 * reads.
	 */
	private static List<String> fields = new ArrayList<String>();
	static {
		fields.add("uid");
		fields.add("id");
		fields.add("idExternal");
		fields.add("descr");
		fields.add("image");
		fields.add("shortTextContent");
		fields.add("dateCreate");
		fields.add("dateValidFrom");
		fields.add("dateValidUntil");
		fields.add("idGroup");
		fields.add("nbMaxSent");
		fields.add("nbSent");
		fields.add("couponValue");
		fields.add("couponUnit");
		fields.add("ofTheDay");
	}

	/**
	 * Constructor to use in order to get a DAO working
	 * 
	 *            context of the calling activity
	 */
	public DealsDAO(Context ctx) {
		sqlHelper = new DbAdapter(ctx);
		table = "deals";
	}

	@Override
	public long create(Campaign obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", obj.getId());
		initialValues.put("idExternal", obj.getIdExternal());
		initialValues.put("descr", obj.getDescr());
		initialValues.put("image", obj.getImage());
		initialValues.put("shortTextContent", obj.getShortTextContent());
		// Each missing date is replaced by the current time, so a null dateValidUntil is stored as
		// the moment of writing.
		if (obj.getDateCreate() != null){
			initialValues.put("dateCreate", ObrorixUtil.formatDate(obj.getDateCreate(), pattern));
		} else {
			initialValues.put("dateCreate", ObrorixUtil.formatDate(new Date(), pattern));
		}
		if (obj.getDateValidFrom() != null){
			initialValues.put("dateValidFrom", ObrorixUtil.formatDate(obj.getDateValidFrom(), pattern));
		} else {
			initialValues.put("dateValidFrom", ObrorixUtil.formatDate(new Date(), pattern));
		}
		if (obj.getDateValidUntil() != null){
			initialValues.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(), pattern));
		} else {
			initialValues.put("dateValidUntil", ObrorixUtil.formatDate(new Date(), pattern));
		}
		// getGroup() must not be null here; reads set only idGroup, not a group object.
		initialValues.put("idGroup", obj.getGroup().getId());
		initialValues.put("nbMaxSent", obj.getNbMaxSent());
		initialValues.put("nbSent", obj.getNbSent());
		initialValues.put("couponValue", obj.getCouponValue());
		initialValues.put("couponUnit", obj.getCouponUnit());
		initialValues.put("ofTheDay", obj.getOfTheDay());
		long id = db.insert(table, "", initialValues);
		db.close();
		return id;
	}

	@Override
	public boolean delete(Campaign obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// Matches by uid, so a Campaign without a uid throws NullPointerException on toString().
		db.delete(table, "uid=?", new String[] { obj.getUid().toString() });
		db.close();
		return true;
	}

	@Override
	public boolean update(Campaign obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("id", obj.getId());
		args.put("idExternal", obj.getIdExternal());
		args.put("descr", obj.getDescr());
		args.put("image", obj.getImage());
		args.put("shortTextContent", obj.getShortTextContent());
		if (obj.getDateCreate() != null){
			args.put("dateCreate", ObrorixUtil.formatDate(obj.getDateCreate(), pattern));
		} else {
			args.put("dateCreate", ObrorixUtil.formatDate(new Date(), pattern));
		}
		if (obj.getDateValidFrom() != null){
			args.put("dateValidFrom", ObrorixUtil.formatDate(obj.getDateValidFrom(), pattern));
		} else {
			args.put("dateValidFrom", ObrorixUtil.formatDate(new Date(), pattern));
		}
		if (obj.getDateValidUntil() != null){
			args.put("dateValidUntil", ObrorixUtil.formatDate(obj.getDateValidUntil(), pattern));
		} else {
			args.put("dateValidUntil", ObrorixUtil.formatDate(new Date(), pattern));
		}
		args.put("idGroup", obj.getGroup().getId());
		args.put("nbMaxSent", obj.getNbMaxSent());
		args.put("nbSent", obj.getNbSent());
		args.put("couponValue", obj.getCouponValue());
		args.put("couponUnit", obj.getCouponUnit());
		args.put("ofTheDay", obj.getOfTheDay());
		// The row is found by uid, while id is written as an ordinary column and may change.
		db.update(table, args, "uid=?", new String[] { obj.getUid().toString() });
		db.close();
		return true;
	}

	@Override
	public Campaign find(int commonId) {
		// Searches the id column, not uid, returning the first match or null.
		List<Campaign> campaigns = filteredFind("id", commonId);
		return campaigns.size() == 0 ? null : campaigns.get(0);
	}

	@Override
	public List<Campaign> filteredFind(String crit, Object critValue) {
		return findByCrit(new Criteria(crit, critValue.toString()));
	}

	@Override
	public List<Campaign> findAll() {
		// The key "'1'" is explicitly allowed by the whitelist check in findByCrit, so this
		// "'1'='1'" clause matches every row.
		return filteredFind("'1'", "1");
	}

	@Override
	public int count(Criteria... crits) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int i = 0;
		List<String> params = new ArrayList<String>();
		StringBuilder crit = new StringBuilder();
		for (Criteria c : crits) {
			if (i > 0) {
				crit.append(" and ");
			}
			// For OP_IN the value is pasted into the SQL text rather than bound, so it must
			// already form valid SQL after the operator, and no parameter is added for it.
			if (Criteria.OP_IN.equals(c.getOp())) {
				crit.append(c.getKey() + c.getOp() + c.getValue());
			} else {
				crit.append(c.getKey() + c.getOp() + "?");
			}

			String value = "";
			if (!ObrorixUtil.isEmpty(c.getValue())) {
				value = c.getValue().toString();
			}

			if (c.getOp().equals(Criteria.OP_LIKE)) {
				value = "%" + value + "%";
			} else if (Criteria.OP_STARTS_WITH.equals(c.getOp())) {
				value = value + "%";
			}
			if (!Criteria.OP_IN.equals(c.getOp())) {
				params.add(value);
			}
			i++;
		}
		// fields is only a projection here; the result is the cursor's row count.
		Cursor cursor = db.query(table, fields.toArray(new String[0]), crit.toString(), params.toArray(new String[0]), null, null, null, null);
		Integer count = cursor.getCount();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.close();
		return count;
	}

	@Override
	public List<Campaign> findByCrit(Criteria... crits) {
		// The default conjunction is AND.
		return findByCrit("AND", crits);
	}

	/**
	 * conjunctionType is inserted verbatim between clauses: "OR" with two criteria gives "a=? OR
	 * b=?".
	 */
	public List<Campaign> findByCrit(String conjunctionType, Criteria... crits){
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		List<String> params = new ArrayList<String>();
		int i = 0;
		StringBuilder crit = new StringBuilder();
		for (Criteria c : crits) {
			// Keys outside fields are silently dropped, and i counts only kept criteria, so no
			// dangling conjunction appears; if every key is dropped the selection is empty and all
			// rows return.
			if (fields.contains(c.getKey()) || "'1'".equals(c.getKey())) {
				if (i > 0) {
					crit.append(" " + conjunctionType + " ");
				}
				if (Criteria.OP_IN.equals(c.getOp())) {
					crit.append(c.getKey() + c.getOp() + c.getValue());
				} else if (Criteria.OP_IS_NULL.equals(c.getOp())) {
					crit.append(c.getKey() + c.getOp());
				} else {
					crit.append(c.getKey() + c.getOp() + "?");
				}

				String value = "";
				if (!ObrorixUtil.isEmpty(c.getValue())) {
					value = c.getValue().toString();
				}

				if (c.getOp().equals(Criteria.OP_LIKE)) {
					value = "%" + value + "%";
				} else if (Criteria.OP_STARTS_WITH.equals(c.getOp())) {
					value = value + "%";
				}
				// Adds a parameter only for clauses that received a "?", keeping params aligned
				// with the placeholders in order.
				if (!(Criteria.OP_IN.equals(c.getOp()) || Criteria.OP_IS_NULL.equals(c.getOp()))) {
					params.add(value);
				}
				i++;
			}
		}

		List<Campaign> results = new ArrayList<Campaign>();
		Cursor cursor = db.query(table, fields.toArray(new String[0]), crit.toString(), params.toArray(new String[0]), null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Campaign item = new Campaign();
				item.setUid(cursor.getInt(0));
				item.setId(cursor.getInt(1));
				item.setIdExternal(cursor.getString(2));
				item.setDescr(cursor.getString(3));
				item.setImage(cursor.getString(4));
				item.setShortTextContent(cursor.getString(5));
				// Parses the stored text back into a date with the current pattern.
				item.setDateCreate(ObrorixUtil.formatDate(cursor.getString(6), pattern));
				item.setDateValidFrom(ObrorixUtil.formatDate(cursor.getString(7), pattern));
				item.setDateValidUntil(ObrorixUtil.formatDate(cursor.getString(8), pattern));
				item.setIdGroup(cursor.getInt(9));
				item.setNbMaxSent(cursor.getInt(10));
				item.setNbSent(cursor.getInt(11));
				item.setCouponValue(cursor.getString(12));
				item.setCouponUnit(cursor.getString(13));
				item.setOfTheDay(cursor.getInt(14));
				results.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.close();

		return results;
	}

	@Override
	public Campaign findByCommonId(String commonId) {
		return null;
	}

	@Override
	public void synchronise(Date updateDate, Integer dealerId, Context cx) {
	}
	
	/**
	 * Delete all records.
	 */
	@Override
	public boolean deleteAll() {
		boolean success = true;
		try {
			// Deletes each campaign from findAll by uid; the first exception stops the loop, is
			// logged under "SMART_LIB", and makes the method return false with earlier rows
			// already removed.
			List<Campaign> list = findAll();
			for (Campaign campaign : list) {
				delete(campaign);
			}
		} catch (Exception e) {
			success = false;
			Log.e("SMART_LIB", "Error on deleteAll CampaignDAO", e);
		}

		return success;
	}
}
