/*
 * Maps Item objects to rows of the SQLite table "item". Each call opens a database handle through
 * a DbAdapter and closes it before returning. Writes copy every column except uid into
 * ContentValues, storing dates as "dd-MM-yyyy HH:mm" text and the group as its id. All reads go
 * through findByCrit, which turns Criteria into a parameterised where clause and rebuilds one Item
 * per row by column position; count repeats that filtering but only counts rows.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class ItemDAO extends DAO<Item>
{
	/**
	 * Column names in the order the query returns them. findByCrit reads columns by index, so this
	 * order must match its setter order. The list also decides which criterion keys are accepted.
	 */
	private static List<String> fields = new ArrayList<String>();
	
	static{
		fields.add("uid");
		fields.add("id");
		fields.add("idExternal");
		fields.add("descr");
		fields.add("detail");
		fields.add("image");
		fields.add("image2");
		fields.add("startDate");
		fields.add("endDate");
		fields.add("idGroup");
		fields.add("point");
		fields.add("stock");
		fields.add("price");
		fields.add("discountedPrice");
		fields.add("discount");
	}
	
	public ItemDAO(Context context) {
		this.sqlHelper = new DbAdapter(context);
		this.table = "item";
	}

    /**
     * Inserts a row without uid and returns SQLiteDatabase.insert's result, the new row id or -1
     * on failure. The item's group must be non-null, since only its id is stored.
     */
    @Override
    public long create(Item item) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();

        initialValues.put("id", item.getId());
        initialValues.put("idExternal", item.getIdExternal());
        initialValues.put("descr", item.getDescr());
        initialValues.put("detail", item.getDetail());
        initialValues.put("image", item.getImage());
        initialValues.put("image2", item.getImage2());
        initialValues.put("startDate", ObrorixUtil.formatDate(item.getStartDate(), "dd-MM-yyyy HH:mm"));
        initialValues.put("endDate", ObrorixUtil.formatDate(item.getEndDate(), "dd-MM-yyyy HH:mm"));
        initialValues.put("idGroup", item.getGroup().getId());
        initialValues.put("point", item.getPoint());
        initialValues.put("stock", item.getStock());
        initialValues.put("price", item.getPrice());
        initialValues.put("discountedPrice", item.getDiscountedPrice());
        initialValues.put("discount", item.getDiscount());

        long ret = db.insert(table, "", initialValues);
        db.close();
        return ret;
    }

	/**
	 * Deletes by uid and returns true only when exactly one row went, so an unknown uid gives
	 * false. The uid must be non-null.
	 */
	@Override
	public boolean delete(Item obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
        int deletionned = db.delete(table, "uid=?", new String[]{obj.getUid().toString()});
        db.close();

        if(deletionned == 1){
        	return true;
        }
        
		return false;
	}

	/**
	 * Deletes rows one by one, each delete opening and closing its own handle. Any exception is
	 * logged and gives false, and rows already deleted stay deleted.
	 */
	@Override
	public boolean deleteAll() {
		try{
			List<Item> cats = this.findAll();
			for(Item c : cats){
				this.delete(c);
			}
			
			return true;
		}catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll ItemDAO", e);
		}
		
		return false;
	}
	
	/**
	 * Overwrites every column but uid in the row with the item's uid. The row count from update is
	 * not read, so true is returned even when no row matched.
	 */
	@Override
	public boolean update(Item item) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();

        ContentValues args = new ContentValues();

        args.put("id", item.getId());
        args.put("idExternal", item.getIdExternal());
        args.put("descr", item.getDescr());
        args.put("detail", item.getDetail());
        args.put("image", item.getImage());
        args.put("image2", item.getImage2());
        args.put("startDate", ObrorixUtil.formatDate(item.getStartDate(), "dd-MM-yyyy HH:mm"));
        args.put("endDate", ObrorixUtil.formatDate(item.getEndDate(), "dd-MM-yyyy HH:mm"));
        args.put("idGroup", item.getGroup().getId());
        args.put("point", item.getPoint());
        args.put("stock", item.getStock());
        args.put("price", item.getPrice());
        args.put("discountedPrice", item.getDiscountedPrice());
        args.put("discount", item.getDiscount());

        db.update(table, args, "uid=?",	new String[] { item.getUid().toString() });
        db.close();

        return true;
	}

	@Override
	public void synchronise(Date dateFrom, Integer idMember, Context c){
	}

	/**
	 * Matches the id column, not uid; the first row returned wins, and no match gives null.
	 */
	@Override
	public Item find(int id) {
		List<Item> objs = this.filteredFind("id", id);
		
		if(ObrorixUtil.isEmpty(objs)){
			return null;
		}
		
		return objs.get(0);
	}

	/**
	 * Value is turned into a string, so it must not be null.
	 */
	@Override
	public List<Item> filteredFind(String key, Object value) {
		return this.findByCrit(new Criteria(key, value.toString()));
	}

	/**
	 * The key '1' is let through by a special case in findByCrit, so the clause compares the
	 * literal '1' with the bound "1".
	 */
	@Override
	public List<Item> findAll() {
		return this.filteredFind("'1'", "1");
	}

	@Override
	public int count(Criteria... criterias) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		List<String> values = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		int j = 0;
		for (int i = 0; i < criterias.length; i++) {
			// Keys outside fields, other than '1', are skipped without error and do not narrow the
			// count. Accepted criteria are joined with and.
			if(fields.contains(criterias[i].getKey()) || "'1'".equals(criterias[i].getKey())){
				if(j > 0){
					where.append(" and ");
				}
				
				where.append(criterias[i].getKey() + criterias[i].getOp() + "?");
				
				if(criterias[i].getOp().equals(Criteria.OP_LIKE)){		
					values.add("%" + criterias[i].getValue().toString() + "%");
				}else if(Criteria.OP_STARTS_WITH.equals(criterias[i].getOp())){
					values.add(criterias[i].getValue() + "%");
				}else{
					values.add(criterias[i].getValue().toString());
				}
				
				j++;
			}
		}

		Cursor cursor = db.query(this.table, fields.toArray(new String[0]), where.toString(), values.toArray(new String[0]),
                                 null, null, null, null);

		Integer count = cursor.getCount();

        if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        db.close();
        return count;
	}
	
	/**
	 * Values are bound as ? arguments, not written into the SQL. With no accepted criterion the
	 * where string stays empty, and every row comes back.
	 */
	@Override
	public List<Item> findByCrit(Criteria... criterias) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		List<String> values = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		int j = 0;
		for (int i = 0; i < criterias.length; i++) {
			if(fields.contains(criterias[i].getKey()) || "'1'".equals(criterias[i].getKey())){
				if(j > 0){
					where.append(" and ");
				}
				
				where.append(criterias[i].getKey() + criterias[i].getOp() + "?");
				
				// A LIKE value tea is bound as %tea%, a starts-with value as tea%; other operators
				// bind the value unchanged.
				if(criterias[i].getOp().equals(Criteria.OP_LIKE)){		
					values.add("%" + criterias[i].getValue().toString() + "%");
				}else if(Criteria.OP_STARTS_WITH.equals(criterias[i].getOp())){
					values.add(criterias[i].getValue() + "%");
				}else{
					values.add(criterias[i].getValue().toString());
				}
				
				j++;
			}
		}

		List<Item> list = new ArrayList<Item>();
		Cursor cursor = db.query(this.table, fields.toArray(new String[0]), where.toString(), values.toArray(new String[0]),
								 null, null, null, null);
		Item item;

		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				item = new Item();
				
				// i follows fields: uid is 0, id is 1, and so on up to discount at 14.
				int i = 0;
				item.setUid(cursor.getInt(i++));
				item.setId(cursor.getInt(i++));
                item.setIdExternal(cursor.getString(i++));
                item.setDescr(cursor.getString(i++));
                item.setDetail(cursor.getString(i++));
                item.setImage(cursor.getString(i++));
                item.setImage2(cursor.getString(i++));

                // A null date column becomes the current time, so a read item never has a null
                // start or end date. The text is read with the pattern that create and update
                // write.
                if(cursor.getString(i) != null) {
                    item.setStartDate(ObrorixUtil.formatDate(cursor.getString(i), "dd-MM-yyyy HH:mm"));
                }else {
					item.setStartDate(new Date());
				}
                i++;

                if(cursor.getString(i) != null) {
                    item.setEndDate(ObrorixUtil.formatDate(cursor.getString(i), "dd-MM-yyyy HH:mm"));
                }else {
					item.setEndDate(new Date());
				}
                i++;

                // Only the group id is restored here, not a group object.
                item.setIdGroup(cursor.getInt(i++));

                item.setPoint(cursor.getInt(i++));
                item.setStock(cursor.getDouble(i++));
                item.setPrice(cursor.getDouble(i++));
                item.setDiscountedPrice(cursor.getDouble(i++));
                item.setDiscount(cursor.getDouble(i++));

				list.add(item);
				cursor.moveToNext();
			}
		}
		
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		
		db.close();
		
		return list;
	}

	@Override
	public Item findByCommonId(String idString) {
		return null;
	}
	
}
