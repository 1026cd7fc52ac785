/*
 * Maps Sent objects to rows of the SQLite table "sent". Each call opens a database handle through
 * a DbAdapter and closes it before returning. create and update copy bean fields into
 * ContentValues, leaving out null references and dates, writing dates as "dd-MM-yyyy HH:mm" text
 * and booleans as "1" or "0". Every read goes through findByCrit, which turns Criteria into a
 * parameterised where clause and rebuilds one Sent per row by column position. find, filteredFind,
 * findAll and deleteAll are built on it, and count shares its filtering but only counts rows.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class SentDAO extends DAO<Sent>
{
	/**
	 * Column order of every query. findByCrit reads columns by index in exactly this order, so
	 * adding or moving a name here means changing the reads there too. The list also limits which
	 * keys a criterion may name.
	 */
	private static List<String> fields = new ArrayList<String>();
	
	static{
		fields.add("uid");
		fields.add("id");
		fields.add("idCampaign");
		fields.add("media");
		fields.add("type");
		fields.add("message");
		fields.add("date");
		fields.add("startDate");
		fields.add("endDate");
		fields.add("fValue");
		fields.add("idMember");
		fields.add("idGroup");
		fields.add("user");
		fields.add("status1");
		fields.add("status2");
		fields.add("status3");
		fields.add("dateUpdateStatus1");
		fields.add("dateUpdateStatus2");
		fields.add("dateUpdateStatus3");
		fields.add("used");
	}
	
	/**
	 * Each DAO owns its own DbAdapter, and table names the SQLite table that every insert, update,
	 * delete and query uses.
	 */
	public SentDAO(Context context) {
		this.sqlHelper = new DbAdapter(context);
		this.table = "sent";
	}

    /**
     * Inserts a row without uid and returns SQLiteDatabase.insert's result, the new row id or -1
     * on failure.
     */
    @Override
    public long create(Sent sent) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();

        // Campaign, member, group and each date are put only when set. A null leaves the column
        // out of the insert, so it takes whatever default the schema gives.
        if(sent.getCampaign() != null) {
            initialValues.put("idCampaign", sent.getCampaign().getId());
        }
        
        initialValues.put("id", sent.getId());
        initialValues.put("media", sent.getMedia());
        initialValues.put("type", sent.getType());
        initialValues.put("message", sent.getMessage());

        if(sent.getDate() != null) {
            initialValues.put("date", ObrorixUtil.formatDate(sent.getDate(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getStartDate() != null) {
            initialValues.put("startDate", ObrorixUtil.formatDate(sent.getStartDate(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getEndDate() != null) {
            initialValues.put("endDate", ObrorixUtil.formatDate(sent.getEndDate(), "dd-MM-yyyy HH:mm"));
        }

        initialValues.put("fValue", sent.getFvalue());

        if(sent.getMember() != null) {
            initialValues.put("idMember", sent.getMember().getId());
        }

        if(sent.getGroup() != null){
            initialValues.put("idGroup", sent.getGroup().getId());
        }

        initialValues.put("user", sent.getUser());
        // A null Boolean is stored as "0", so findByCrit later reads it back as false, never null;
        // true becomes "1".
        initialValues.put("status1", (sent.getStatus1() != null && sent.getStatus1()) ? "1" : "0");
        initialValues.put("status2", (sent.getStatus2() != null && sent.getStatus2()) ? "1" : "0");
        initialValues.put("status3", (sent.getStatus3() != null && sent.getStatus3()) ? "1" : "0");

        if(sent.getDateUpdateStatus1() != null) {
            initialValues.put("dateUpdateStatus1", ObrorixUtil.formatDate(sent.getDateUpdateStatus1(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getDateUpdateStatus2() != null) {
            initialValues.put("dateUpdateStatus2", ObrorixUtil.formatDate(sent.getDateUpdateStatus2(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getDateUpdateStatus3() != null) {
            initialValues.put("dateUpdateStatus3", ObrorixUtil.formatDate(sent.getDateUpdateStatus3(), "dd-MM-yyyy HH:mm"));
        }

        initialValues.put("used", (sent.getUsed() != null && sent.getUsed()) ? "1" : "0");

        long ret = db.insert(table, "", initialValues);
        db.close();
        return ret;
    }

	/**
	 * Deletes by uid and returns true only when exactly one row was removed, so an unknown uid
	 * gives false. The bean's uid must be non-null.
	 */
	@Override
	public boolean delete(Sent obj) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
        int deletionned = db.delete(table, "uid=?", new String[]{obj.getUid().toString()});
        db.close();

        if(deletionned == 1){
        	return true;
        }
        
		return false;
	}

	/**
	 * Loads all rows and deletes them one at a time, each delete opening and closing its own
	 * handle. Any exception is logged and gives false, and rows deleted before it stay deleted.
	 */
	@Override
	public boolean deleteAll() {
		try{
			List<Sent> sents = this.findAll();
			for(Sent c : sents){
				this.delete(c);
			}
			
			return true;
		}catch(Exception e){
			Log.e("SMART_LIB", "Error on deleteAll SentDAO", e);
		}
		
		return false;
	}
	
	/**
	 * Writes the bean back to the row with its uid and returns true without reading the row count
	 * from update, so a uid with no row still gives true.
	 */
	@Override
	public boolean update(Sent sent) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues args = new ContentValues();

        // Columns left out of args keep their stored values, so setting the campaign, member,
        // group or any date to null does not clear it in the row. The status and used flags are
        // always written, with null becoming "0".
        if(sent.getCampaign() != null) {
            args.put("idCampaign", sent.getCampaign().getId());
        }

        args.put("id", sent.getId());
        args.put("media", sent.getMedia());
        args.put("type", sent.getType());
        args.put("message", sent.getMessage());

        if(sent.getDate() != null) {
            args.put("date", ObrorixUtil.formatDate(sent.getDate(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getStartDate() != null) {
            args.put("startDate", ObrorixUtil.formatDate(sent.getStartDate(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getEndDate() != null) {
            args.put("endDate", ObrorixUtil.formatDate(sent.getEndDate(), "dd-MM-yyyy HH:mm"));
        }

        args.put("fValue", sent.getFvalue());

        if(sent.getMember() != null) {
            args.put("idMember", sent.getMember().getId());
        }

        if(sent.getGroup() != null) {
            args.put("idGroup", sent.getGroup().getId());
        }

        args.put("user", sent.getUser());
        args.put("status1", (sent.getStatus1() != null && sent.getStatus1()) ? "1" : "0");
        args.put("status2", (sent.getStatus2() != null && sent.getStatus2()) ? "1" : "0");
        args.put("status3", (sent.getStatus3() != null && sent.getStatus3()) ? "1" : "0");

        if(sent.getDateUpdateStatus1() != null){
            args.put("dateUpdateStatus1", ObrorixUtil.formatDate(sent.getDateUpdateStatus1(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getDateUpdateStatus2() != null) {
            args.put("dateUpdateStatus2", ObrorixUtil.formatDate(sent.getDateUpdateStatus2(), "dd-MM-yyyy HH:mm"));
        }

        if(sent.getDateUpdateStatus3() != null) {
            args.put("dateUpdateStatus3", ObrorixUtil.formatDate(sent.getDateUpdateStatus3(), "dd-MM-yyyy HH:mm"));
        }

        args.put("used", (sent.getUsed() != null && sent.getUsed()) ? "1" : "0");

        db.update(table, args, "uid=?",	new String[] { sent.getUid().toString() });
        db.close();

        return true;
	}

	/**
	 * Matches the id column, not uid, and returns the first row the query yields, or null when
	 * none match.
	 */
	@Override
	public Sent find(int id) {
		List<Sent> objs = this.filteredFind("id", id);
		
		if(objs.size() == 0){
			return null;
		}
		
		return objs.get(0);
	}

	/**
	 * Wraps one key and value in a Criteria; value is turned into a string, so it must not be
	 * null.
	 */
	@Override
	public List<Sent> filteredFind(String key, Object value) {
		return this.findByCrit(new Criteria(key, value.toString()));
	}

	/**
	 * The key '1' passes the special case in findByCrit, giving a clause that compares the literal
	 * '1' with the bound "1" instead of naming a column.
	 */
	@Override
	public List<Sent> findAll() {
		return this.filteredFind("'1'", "1");
	}
	
	@Override
	public Sent findByCommonId(String idString) {
		return null;
	}

	@Override
	public void synchronise(Date lastUpdate, Integer idMember, Context c) {
	}

	/**
	 * Builds the same where clause as findByCrit and returns how many rows the query yields,
	 * without reading any row data.
	 */
	@Override
	public int count(Criteria... criterias) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		List<String> values = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		int j = 0;
		for (int i = 0; i < criterias.length; i++) {
			// Keys outside fields, other than the literal '1', are dropped without error, so such
			// a criterion does not narrow the count. Accepted criteria are joined with and.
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

		Integer result = 0;

		result = cursor.getCount();
		
		if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		db.close();
		
		return result;
	}
	
	/**
	 * Values are bound as ? arguments and never written into the SQL text. With no accepted
	 * criterion the where string stays empty, and every row is returned.
	 */
	@Override
	public List<Sent> findByCrit(Criteria... criterias) {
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

                // A LIKE value abc is bound as %abc% and matches anywhere; a starts-with value
                // becomes abc% and matches only at the front. Other operators bind the value
                // unchanged.
                if(criterias[i].getOp().equals(Criteria.OP_LIKE)) {
                    values.add("%" + criterias[i].getValue().toString() + "%");
                }else if(Criteria.OP_STARTS_WITH.equals(criterias[i].getOp())) {
                    values.add(criterias[i].getValue() + "%");
                }else {
                    values.add(criterias[i].getValue().toString());
                }

                j++;
			}
		}

		List<Sent> list = new ArrayList<Sent>();
		Cursor cursor = db.query(this.table, fields.toArray(new String[0]), where.toString(), values.toArray(new String[0]),
                                 null, null, null, null);
		Sent sent;

        // Same pattern create and update write. The formatter is local to this call, since
        // SimpleDateFormat keeps internal state and is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date;

		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
                sent = new Sent();

				// i follows the fields order: uid is 0, id is 1, idCampaign is 2, and so on up to
				// used at 19.
				int i = 0;
				sent.setUid(cursor.getInt(i++));

                sent.setId(cursor.getInt(i++));
                sent.setIdCampaign(cursor.getInt(i++));
                sent.setMedia(cursor.getString(i++));
                sent.setType(cursor.getString(i++));
                sent.setMessage(cursor.getString(i++));

                // A null date column leaves the date unset on the bean, while text that fails to
                // parse becomes the current time. i is advanced outside the try, so a failure
                // never shifts the columns read after it.
                try{
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setDate(date);
                    }
                }catch(ParseException e){
                    sent.setDate(new Date());
                }
                i++;

                try {
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setStartDate(date);
                    }
                }catch(ParseException e){
                    sent.setStartDate(new Date());
                }
                i++;

                try {
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setEndDate(date);
                    }
                }catch(ParseException e){
                    sent.setEndDate(new Date());
                }
                i++;

                sent.setFvalue(cursor.getDouble(i++));
                sent.setIdMember(cursor.getInt(i++));
                sent.setIdGroup(cursor.getInt(i++));
                sent.setUser(cursor.getString(i++));
                // A flag is true only when the stored value is 1, matching the "1" and "0" that
                // create and update write.
                sent.setStatus1(cursor.getInt(i++) == 1);
                sent.setStatus2(cursor.getInt(i++) == 1);
                sent.setStatus3(cursor.getInt(i++) == 1);

                try {
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setDateUpdateStatus1(date);
                    }
                }catch(ParseException e) {
                    sent.setDateUpdateStatus1(new Date());
                }
                i++;

                try {
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setDateUpdateStatus2(date);
                    }
                }catch(ParseException e) {
                    sent.setDateUpdateStatus2(new Date());
                }
                i++;

                try {
                    if(cursor.getString(i) != null) {
                        date = sdf.parse(cursor.getString(i));
                        sent.setDateUpdateStatus3(date);
                    }
                }catch(ParseException e) {
                    sent.setDateUpdateStatus3(new Date());
                }
                i++;

                sent.setUsed(cursor.getInt(i++) == 1);

				list.add(sent);
				cursor.moveToNext();
			}
		}
		
		// The cursor and the database handle are closed before returning, so the returned beans
		// hold no open database resources.
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		
		db.close();
		
		return list;
	}
	
}
