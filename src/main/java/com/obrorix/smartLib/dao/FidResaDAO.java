/*
 * Maps FidResa beans to rows of the fidresa SQLite table through a DbAdapter. create and update
 * flatten a bean into ContentValues: dates become yyyy-MM-dd HH:mm:ss text, the three status flags
 * become "1"/"0", and the linked member, group and item are stored by id. findByCrit rebuilds
 * beans from cursor rows by column position, and find, filteredFind and findAll each wrap a single
 * Criteria around it. count shares the same where-clause building. The static fields list serves
 * every query as both the projection and the set of keys a criterion may use, so its order fixes
 * the column indices read back.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FidResaDAO extends DAO<FidResa> {

    /**
     * Column names in the order findByCrit reads them by index, from 0 for uid to 20 for idItem.
     * Also the whitelist of criterion keys in count and findByCrit, where the literal '1' is the
     * only other key accepted.
     */
    private static List<String> fields = new ArrayList<String>();
    static {
    	fields.add("uid");
    	fields.add("id");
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
    	fields.add("code");
    	fields.add("quantite");
    	fields.add("validite");
    	fields.add("idItem");

    }
    /**
     * Only stores the adapter in the inherited sqlHelper and sets the table name; each method
     * later asks sqlHelper for its own database and closes it before returning.
     */
    public FidResaDAO(Context context) {
        sqlHelper = new DbAdapter(context);
        this.table = "fidresa";
    }

	@Override
	public FidResa findByCommonId(String iCommonId) {
		// Returns null for any input.
		return null;
	}
 
    /**
     * Inserts the bean and returns the new row id as reported by SQLiteDatabase.insert, which is
     * -1 when the insert fails. uid is not set here.
     */
    public long create(FidResa iObject2Persist) {
        long result = 0;
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("id", iObject2Persist.getId());
    	initialValues.put("type", iObject2Persist.getType());
    	initialValues.put("message", iObject2Persist.getMessage());
    	// Null dates are left out of the values rather than written as null. Set dates are stored
    	// as yyyy-MM-dd HH:mm:ss text, which findByCrit parses back with the same pattern, so the
    	// two patterns must change together.
    	if(iObject2Persist.getDate() != null)
    		initialValues.put("date", ObrorixUtil.formatDate(iObject2Persist.getDate(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Persist.getStartDate()!=null)
        	initialValues.put("startDate", ObrorixUtil.formatDate(iObject2Persist.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Persist.getEndDate()!=null)
    		initialValues.put("endDate", ObrorixUtil.formatDate(iObject2Persist.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
    	initialValues.put("fValue", iObject2Persist.getFvalue()); 
    	// Member, group and item are stored only as their ids, and only when the link is present.
    	if(iObject2Persist.getMember()!=null)
    		initialValues.put("idMember", iObject2Persist.getMember().getId()); 
    	if(iObject2Persist.getGroup()!=null)
    		initialValues.put("idGroup", iObject2Persist.getGroup().getId());
    	initialValues.put("user", iObject2Persist.getUser()); 
    	// A null or false Boolean is stored as "0" and true as "1". findByCrit maps only 1 back to
    	// true, so a null flag reads back as false.
    	initialValues.put("status1", iObject2Persist.getStatus1()!=null && iObject2Persist.getStatus1() ? "1" : "0");
    	initialValues.put("status2", iObject2Persist.getStatus2()!=null && iObject2Persist.getStatus2() ? "1" : "0");
    	initialValues.put("status3", iObject2Persist.getStatus3()!=null && iObject2Persist.getStatus3() ? "1" : "0"); 
    	if(iObject2Persist.getDateUpdateStatus1()!=null)
    		initialValues.put("dateUpdateStatus1",  ObrorixUtil.formatDate(iObject2Persist.getDateUpdateStatus1(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Persist.getDateUpdateStatus2()!=null)
    		initialValues.put("dateUpdateStatus2",  ObrorixUtil.formatDate(iObject2Persist.getDateUpdateStatus2(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Persist.getDateUpdateStatus3()!=null)
    		initialValues.put("dateUpdateStatus3",  ObrorixUtil.formatDate(iObject2Persist.getDateUpdateStatus3(), "yyyy-MM-dd HH:mm:ss"));
    	initialValues.put("code",iObject2Persist.getCode());
    	initialValues.put("quantite", iObject2Persist.getQuantity());
    	if(iObject2Persist.getItem()!=null)
    		initialValues.put("idItem", iObject2Persist.getItem().getId());
        result = db.insert(table, "", initialValues);
        db.close();
        return result;
    }

    /**
     * Deletes by uid alone and returns true only when exactly one row was removed. A null uid
     * throws on toString before the delete runs.
     */
    public boolean delete(FidResa iObject2Delete) {
        boolean result = false;
        SQLiteDatabase db = sqlHelper.getReadableDatabase();

        int res = db.delete(table, "uid=?", new String[]{iObject2Delete.getUid().toString()});
        if (res == 1)
            result = true;
        db.close();
        return result;
    }

    /**
     * Loads every row through findAll and deletes each by uid, so one database is opened and
     * closed per row. Returns true whenever no exception escapes, even if some delete call
     * returned false. An exception is logged under SMART_LIB and yields false.
     */
    public boolean deleteAll() {
    	try{
	    	List<FidResa> iObjects = findAll();
	    	for(FidResa iObject: iObjects){
	    		delete(iObject);
	    	}
	    	return true;
    	}
    	catch(Exception e){
			Log.e("SMART_LIB","Error on deleteAll FidResaDAO",e);
			return false;
    	}
    	
    }
    /**
     * Writes the same column set as create to the row with the bean's uid. Null dates and links
     * are skipped, so those stored values stay as they were instead of being cleared. The result
     * of db.update is not checked, so true comes back even when no row matched.
     */
    public boolean update(FidResa iObject2Update) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
    	initialValues.put("id", iObject2Update.getId());
    	initialValues.put("type", iObject2Update.getType());
    	initialValues.put("message", iObject2Update.getMessage());
    	if(iObject2Update.getDate() != null)
    		initialValues.put("date", ObrorixUtil.formatDate(iObject2Update.getDate(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Update.getStartDate()!=null)
        	initialValues.put("startDate", ObrorixUtil.formatDate(iObject2Update.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Update.getEndDate()!=null)
    		initialValues.put("endDate", ObrorixUtil.formatDate(iObject2Update.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
    	initialValues.put("fValue", iObject2Update.getFvalue()); 
    	if(iObject2Update.getMember()!=null)
    		initialValues.put("idMember", iObject2Update.getMember().getId()); 
    	if(iObject2Update.getGroup()!=null)
    		initialValues.put("idGroup", iObject2Update.getGroup().getId());
    	initialValues.put("user", iObject2Update.getUser()); 
    	initialValues.put("status1", iObject2Update.getStatus1()!=null && iObject2Update.getStatus1() ? "1" : "0");
    	initialValues.put("status2", iObject2Update.getStatus2()!=null && iObject2Update.getStatus2() ? "1" : "0");
    	initialValues.put("status3", iObject2Update.getStatus3()!=null && iObject2Update.getStatus3() ? "1" : "0"); 
    	if(iObject2Update.getDateUpdateStatus1()!=null)
    		initialValues.put("dateUpdateStatus1",  ObrorixUtil.formatDate(iObject2Update.getDateUpdateStatus1(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Update.getDateUpdateStatus2()!=null)
    		initialValues.put("dateUpdateStatus2",  ObrorixUtil.formatDate(iObject2Update.getDateUpdateStatus2(), "yyyy-MM-dd HH:mm:ss"));
    	if(iObject2Update.getDateUpdateStatus3()!=null)
    		initialValues.put("dateUpdateStatus3",  ObrorixUtil.formatDate(iObject2Update.getDateUpdateStatus3(), "yyyy-MM-dd HH:mm:ss"));
    	initialValues.put("code",iObject2Update.getCode());
    	initialValues.put("quantite", iObject2Update.getQuantity());
    	if(iObject2Update.getItem()!=null)
    		initialValues.put("idItem", iObject2Update.getItem().getId());
        db.update(table, initialValues, "uid=?", new String[]{iObject2Update.getUid().toString()});
        db.close();
        return true;
    }

   

    /**
     * Matches on the id column, not uid. Returns the first match, or null when ObrorixUtil.isEmpty
     * reports no result. If several rows share the id, the database decides which comes first.
     */
    public FidResa find(int iId) {
    	List<FidResa> iObject = filteredFind("id", iId);
        if (ObrorixUtil.isEmpty(iObject))
            return null;
        return iObject.get(0);
    }

    /**
     * Builds one Criteria from the key and the value's text. A null value throws on toString.
     */
    public List<FidResa> filteredFind(String iKey, Object iValue) {
    	return findByCrit(new Criteria(iKey, iValue.toString()));
    }

    /**
     * With the key '1' and the value "1" the clause is true for every row, so this returns the
     * whole table.
     */
    public List<FidResa> findAll() {
        // "'1' = 1" matches every row
        return this.filteredFind("'1'", "1");
    }
    /**
     * Builds the where clause exactly as findByCrit does and returns the number of matching rows.
     * The full projection is queried only to count the cursor's rows.
     */
    public int count(Criteria... crit){
    	SQLiteDatabase db = sqlHelper.getReadableDatabase();
    	 Integer result = 0;
        List<String> lArgs = new ArrayList<String>();
        
        StringBuilder lSbWhereClause = new StringBuilder();
        
        int i=0;
        for (Criteria iCrit : crit) {

            // Keys outside fields, other than the literal '1', are dropped without error. If no
            // criterion is accepted, the clause is empty and every row is counted.
            if (fields.contains(iCrit.getKey()) || "'1'".equals(iCrit.getKey())) {
                if (i > 0) {
                    lSbWhereClause.append(" and ");
                }
                lSbWhereClause.append(iCrit.getKey());
                lSbWhereClause.append(iCrit.getOp());
                lSbWhereClause.append("?");
                
                // A LIKE value becomes %value% and a STARTS_WITH value becomes value%, so "ab"
                // binds as "%ab%" or "ab%". Any other operator binds the text as is.
                lArgs.add(iCrit.getOp().equals(Criteria.OP_LIKE) ? "%" + iCrit.getValue().toString() + "%" : Criteria.OP_STARTS_WITH.equals(iCrit.getOp()) ? iCrit.getValue() + "%" : iCrit.getValue().toString());
                i++;
            }
        }
        Cursor cursor = db.query(table,  fields.toArray(new String[fields.size()]), lSbWhereClause.toString(), lArgs.toArray(new String[]{}), null, null, null, null);
        result = cursor.getCount();
        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return result;
    }
   
    

    /**
     * Joins the accepted criteria with "and", each written as key, operator and a bound ?, then
     * maps every row to a FidResa by column index. With no accepted criteria the clause is empty
     * and all rows come back. No match gives an empty list, not null.
     */
    public List<FidResa> findByCrit(Criteria... crit) {
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        
        List<String> lArgs = new ArrayList<String>();
        
        StringBuilder lSbWhereClause = new StringBuilder();
        
        int i=0;
        for (Criteria iCrit : crit) {

            // For example, a criterion on type with an equality operator plus one on an unknown
            // key yields the clause type=? with a single argument.
            if (fields.contains(iCrit.getKey()) || "'1'".equals(iCrit.getKey())) {
                if (i > 0) {
                    lSbWhereClause.append(" and ");
                }
                lSbWhereClause.append(iCrit.getKey());
                lSbWhereClause.append(iCrit.getOp());
                lSbWhereClause.append("?");
                
                lArgs.add(iCrit.getOp().equals(Criteria.OP_LIKE) ? "%" + iCrit.getValue().toString() + "%" : Criteria.OP_STARTS_WITH.equals(iCrit.getOp()) ? iCrit.getValue() + "%" : iCrit.getValue().toString());
                i++;
            }
        }
        List<FidResa> result = new ArrayList<FidResa>();
     
        Cursor cursor = db.query(table, fields.toArray(new String[fields.size()]), lSbWhereClause.toString(), lArgs.toArray(new String[]{}), null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                
            	FidResa iObject = new FidResa();
                // Indices follow the order of fields, so adding or reordering a field means
                // changing the indices below.
                iObject.setUid(cursor.getInt(0));
            	iObject.setId(cursor.getInt(1));
            	iObject.setType(cursor.getString(2));
            	iObject.setMessage(cursor.getString(3));
            	// A null date column is filled with the current time instead of null, so an unset
            	// date cannot be told apart from one set at read time. The same holds for the
            	// other date columns below.
            	if(cursor.getString(4)!=null)
                	iObject.setDate(ObrorixUtil.formatDate(cursor.getString(4), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setDate(new Date());
            	if(cursor.getString(5)!=null)
                	iObject.setStartDate(ObrorixUtil.formatDate(cursor.getString(5), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setStartDate(new Date());
            	if(cursor.getString(6)!=null)
                	iObject.setEndDate(ObrorixUtil.formatDate(cursor.getString(6), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setEndDate(new Date());
            	iObject.setFvalue(cursor.getDouble(7));
            	// Only the ids of member and group are restored, not the linked beans.
            	iObject.setIdMember(cursor.getInt(8));
            	iObject.setIdGroup(cursor.getInt(9));
            	iObject.setUser(cursor.getString(10));
            	// Only the stored value 1 gives true; 0, null or any other number gives false.
            	iObject.setStatus1(cursor.getInt(11)==1 ? true : false);
            	iObject.setStatus2(cursor.getInt(12)==1 ? true : false);
            	iObject.setStatus3(cursor.getInt(13)==1 ? true : false);
            	if(cursor.getString(14)!=null)
                	iObject.setDateUpdateStatus1(ObrorixUtil.formatDate(cursor.getString(14), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setDateUpdateStatus1(new Date());
            	if(cursor.getString(15)!=null)
                	iObject.setDateUpdateStatus2(ObrorixUtil.formatDate(cursor.getString(15), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setDateUpdateStatus2(new Date());
            	if(cursor.getString(16)!=null)
                	iObject.setDateUpdateStatus3(ObrorixUtil.formatDate(cursor.getString(16), "yyyy-MM-dd HH:mm:ss"));
                else
                	iObject.setDateUpdateStatus3(new Date());
            	iObject.setCode( cursor.getString(17));
            	iObject.setQuantity(cursor.getInt(18));
            	// Reads column 20, idItem. Column 19 is not read into the bean.
            	iObject.setIdItem(cursor.getInt(20));

                result.add(iObject);
            } while (cursor.moveToNext());
        }

        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return result;
    }

	/**
	 * Does nothing.
	 */
	@Override
	public void synchronise(Date since, Integer limit, Context ctx) {
				
	}
}
