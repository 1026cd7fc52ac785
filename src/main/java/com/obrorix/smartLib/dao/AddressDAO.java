/*
 * Stores Address beans in the "address" table through a DbAdapter, each method opening the
 * database and closing it before it returns. Writes map every bean getter onto the column of the
 * same name, and reads rebuild beans from a fixed column list by position. find, filteredFind and
 * findAll all funnel into findByCrit, and deleteAll reuses findAll and then delete, so every
 * lookup shares one clause builder. count builds its own clause and compares with equality only.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddressDAO extends DAO<Address> {
	/**
	 * Constructor to use in order to get a DAO working
	 * 
	 *            context of the calling activity
	 */
	public AddressDAO(Context ctx) {
		// sqlHelper and table are inherited from DAO, and every query below targets table, so both
		// must be set before any other call.
		sqlHelper = new DbAdapter(ctx);
		table = "address";
	}

	@Override
	public long create(Address obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", obj.getId());
		initialValues.put("idParent", obj.getIdParent()); 
		initialValues.put("addrType",obj.getAddrType());
		initialValues.put("line1",obj.getLine1());
		initialValues.put("line2",obj.getLine2());
		initialValues.put("zip",obj.getZip());
		initialValues.put("state",obj.getState());
		initialValues.put("town",obj.getTown());
		initialValues.put("country", obj.getCountry());
		initialValues.put("clat", obj.getClat());
		initialValues.put("clong", obj.getClong());
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// value is passed straight back to the caller.
		long id = db.insert(table, "", initialValues);
		db.close();
		return id;
	}

	@Override
	public boolean delete(Address obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		// Rows are matched by id alone, and true is returned however many rows db.delete removed.
		db.delete(table, "id=?", new String[] { String.valueOf(obj.getId()) });
		db.close();

		return true;
	}

	@Override
	public boolean update(Address obj) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("id", obj.getId());
		args.put("idParent", obj.getIdParent()); 
		args.put("addrType",obj.getAddrType());
		args.put("line1",obj.getLine1());
		args.put("line2",obj.getLine2());
		args.put("zip",obj.getZip());
		args.put("state",obj.getState());
		args.put("town",obj.getTown());
		args.put("country",obj.getCountry());
		args.put("clat", obj.getClat());
		args.put("clong", obj.getClong());
		// id is both written and used as the key, so an update keeps the row's id; the
		// affected-row count is not checked.
		db.update(table, args, "id=?", new String[] { String.valueOf(obj.getId()) });
		db.close();
		return true;
	}

	@Override
	public Address find(int commonId) {
		List<Address> addresses = filteredFind("id", commonId);
		// Returns the first matching row, or null when no row has that id.
		return addresses.size() == 0 ? null : addresses.get(0);
	}

	@Override
	public List<Address> filteredFind(String crit, Object critValue) {
		// critValue.toString() runs first, so a null value throws NullPointerException before any
		// query is made.
		return findByCrit(new Criteria(crit, critValue.toString()));
	}

	@Override
	public List<Address> findAll() {
		// '1'=? with "1" bound as text always matches
		return filteredFind("'1'", "1");
	}

	@Override
	public int count(Criteria... crits) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		int i = 0;
		String[] cols = { "id", "idparent", "addrType", "line1", "line2", "zip", "state", "town", "country", "clat", "clong" };
		String[] params = new String[crits.length];
		StringBuilder crit = new StringBuilder();
		for (Criteria c : crits) {
			if (i > 0) {
				crit.append(" and ");
			}
			// Always uses "=" whatever operator the Criteria holds, so a LIKE criterion counts
			// exact matches only. With no criteria the selection is empty and every row is
			// counted.
			crit.append(c.getKey() + "=?");

			params[i] = c.getValue().toString();
			i++;
		}

		Cursor cursor = db.query(table, cols, crit.toString(), params, null, null, null, null);
		Integer count = cursor.getCount();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.close();
		return count;
	}

	@Override
	public List<Address> findByCrit(Criteria... crits) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		String[] params = new String[crits.length];
		int i = 0;
		StringBuilder crit = new StringBuilder();
		for (Criteria c : crits) {
			if (i > 0) {
				crit.append(" and ");
			}
			// Builds "key op ?" from the Criteria, so the operator text must form valid SQL when
			// placed between the key and the placeholder.
			crit.append(c.getKey() + c.getOp() + "?");

			String value = "";
			// A value that ObrorixUtil.isEmpty rejects is bound as an empty string instead of
			// being skipped.
			if (!ObrorixUtil.isEmpty(c.getValue())) {
				value = c.getValue().toString();
			}

			// Wraps the bound value for pattern matching: "ab" becomes "%ab%" for OP_LIKE and
			// "ab%" for OP_STARTS_WITH.
			if (c.getOp().equals(Criteria.OP_LIKE)) {
				value = "%" + value + "%";
			} else if (Criteria.OP_STARTS_WITH.equals(c.getOp())) {
				value = value + "%";
			}

			params[i] = value;
			i++;
		}

		String[] cols = { "id", "idParent", "addrType", "line1", "line2", "zip", "state", "town", "country", "clat", "clong" };
		List<Address> results = new ArrayList<Address>();
		Cursor cursor = db.query(table, cols, crit.toString(), params, null, null, null, null);
		// moveToFirst is false on an empty result, which leaves the list empty rather than null.
		if (cursor.moveToFirst()) {
			do {
				Address item = new Address();
				// Cursor indexes follow the order of cols above, so adding or moving a column
				// means changing both places together.
				item.setId(cursor.getInt(0));
				item.setIdParent(cursor.getInt(1)); 
				item.setAddrType(cursor.getString(2));
				item.setLine1(cursor.getString(3));
				item.setLine2(cursor.getString(4));
				item.setZip(cursor.getString(5));
				item.setState(cursor.getString(6));
				item.setTown(cursor.getString(7));
				item.setCountry(cursor.getString(8));
				item.setClat(cursor.getFloat(9));
				item.setClong(cursor.getFloat(10));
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
	public Address findByCommonId(String commonId) {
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
			// Loads every row and then deletes them one id at a time, each delete opening and
			// closing the database; an exception stops the loop with earlier rows already gone and
			// makes the method return false.
			List<Address> list = findAll();
			for (Address address : list) {
				delete(address);
			}
		} catch (Exception e) {
			success = false;
			Log.e("SMART_LIB", "Error on deleteAll AddressDAO", e);
		}

		return success;
	}
}
