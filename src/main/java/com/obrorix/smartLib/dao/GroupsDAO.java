/*
 * Maps Group beans to rows of the groups SQLite table through a DbAdapter. create and update
 * flatten a bean into ContentValues, and findByCrit rebuilds beans by column position. find,
 * filteredFind and findAll each wrap a single Criteria around findByCrit. The class also reads
 * bulk facts straight from the table, the highest id and a comma list of all ids, and expands IN
 * criteria into one bound placeholder per list entry through inPlaceholders. The static fields
 * list is the projection for every bean query and the key whitelist for findByCrit, so its order
 * fixes the indices read back.
 */
package com.obrorix.smartLib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.sql.DbAdapter;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupsDAO extends DAO<Group> {
    /**
     * Column names in the order findByCrit reads them, from 0 for uid to 24 for openingHours.
     * findByCrit accepts only these keys, plus the literal '1'; count does not check keys against
     * this list.
     */
    private static List<String> fields = new ArrayList<String>();
    static {
        fields.add("uid");
        fields.add("id");
        fields.add("idExternal");
        fields.add("codeGroup");
        fields.add("companyBrief");
        fields.add("companyName");
        fields.add("type");
        fields.add("descrGroup");
        fields.add("salesDescr");
        fields.add("shortSalesDescr");
        fields.add("sharingMember");
        fields.add("walletLevel");
        fields.add("dateValidUntil");
        fields.add("tel");
        fields.add("tel2");
        fields.add("webSite");
        fields.add("email");
        fields.add("favorite");
        fields.add("image");
        fields.add("tags");
        fields.add("imgUrl");
        fields.add("defaultImage");
        fields.add("managementType");
        fields.add("ofTheDay");
        fields.add("openingHours");
    }

    /**
     * Only stores the adapter in the inherited sqlHelper and sets the table name; every query
     * method opens and closes its own database through it.
     */
    public GroupsDAO(Context context) {
        sqlHelper = new DbAdapter(context);
        this.table = "groups";
    }

	@Override
	public Group findByCommonId(String iCommonId) {
		return null;
	}
	
 
    /**
     * Inserts the bean and returns the new row id, or -1 when SQLiteDatabase.insert fails. There
     * is no try block here, unlike update, so a database exception reaches the caller.
     */
    public long create(Group iObject2Persist) {
        long result = 0;
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
    	ContentValues initialValues = new ContentValues();
        initialValues.put("id", iObject2Persist.getId());
        initialValues.put("idExternal", iObject2Persist.getIdExternal());
        initialValues.put("codeGroup", iObject2Persist.getCodeGroup());
        initialValues.put("companyBrief", iObject2Persist.getCompanyBrief());
        initialValues.put("companyName", iObject2Persist.getCompanyName());
        initialValues.put("type", iObject2Persist.getType());
        initialValues.put("descrGroup", iObject2Persist.getDescrGroup());
        initialValues.put("salesDescr", iObject2Persist.getSalesDescr());
        initialValues.put("shortSalesDescr", iObject2Persist.getShortSalesDescr());
        // Stored as the text "true" or "false", and a null flag stays null. findByCrit reads a
        // null back as false, because Boolean.valueOf(null) is false.
        initialValues.put("sharingMember", iObject2Persist.getSharingMember() == null ? null : Boolean.toString(iObject2Persist.getSharingMember()));
        initialValues.put("walletLevel", iObject2Persist.getWalletLevel());  
    	// The date keeps minute precision in dd-MM-yyyy HH:mm form. Any NullPointerException while
    	// formatting is swallowed and dateValidUntil is left out of the values. findByCrit parses
    	// with the same pattern, so the two must change together.
    	try {
            initialValues.put("dateValidUntil", ObrorixUtil.formatDate(iObject2Persist.getDateValidUntil(), "dd-MM-yyyy HH:mm"));
    	} catch (NullPointerException e) {
		}
    	initialValues.put("tel", iObject2Persist.getTel());
    	initialValues.put("tel2", iObject2Persist.getTel2());
    	initialValues.put("webSite", iObject2Persist.getWebSite());
    	initialValues.put("email", iObject2Persist.getEmail());
        initialValues.put("favorite", iObject2Persist.getFavorite()); 
        initialValues.put("image", iObject2Persist.getImage()); 	
    	initialValues.put("tags", iObject2Persist.getTags());
    	initialValues.put("imgUrl", iObject2Persist.getImgUrl());
    	initialValues.put("defaultImage", iObject2Persist.getDefaultImage());
    	initialValues.put("managementType", iObject2Persist.getManagementType());
    	initialValues.put("ofTheDay", iObject2Persist.getOfTheDay());
    	initialValues.put("openingHours", iObject2Persist.getOpeningHours());
    	// timezone is written from getDefaultTZ but is not in fields, so findByCrit never reads it
    	// back.
    	initialValues.put("timezone", iObject2Persist.getDefaultTZ());
        result = db.insert(table, "", initialValues);
        db.close();
        return result;
    }

    /**
     * Deletes by uid alone and returns true only when exactly one row was removed. A null uid
     * throws on toString.
     */
    public boolean delete(Group iObject2Delete) {
        boolean result = false;
        SQLiteDatabase db = sqlHelper.getReadableDatabase();

        int res = db.delete(table, "uid=?", new String[]{iObject2Delete.getUid().toString()});
        if (res == 1)
            result = true;
        db.close();
        return result;
    }

    /**
     * Writes the create column set to the row with the bean's uid and returns true only when
     * exactly one row changed. Any exception, including a null uid, is logged and turned into
     * false. The finally block closes the database on every path that obtained one.
     */
    public boolean update(Group iObject2Update) {
    	SQLiteDatabase db = null;
    	try {
	        db = sqlHelper.getWritableDatabase();
	
	        ContentValues initialValues = new ContentValues();
	        initialValues.put("id", iObject2Update.getId());
	        initialValues.put("idExternal", iObject2Update.getIdExternal());
	        initialValues.put("codeGroup", iObject2Update.getCodeGroup());
	        initialValues.put("companyBrief", iObject2Update.getCompanyBrief());
	        initialValues.put("companyName", iObject2Update.getCompanyName());
	        initialValues.put("type", iObject2Update.getType());
	        initialValues.put("descrGroup", iObject2Update.getDescrGroup());
	        initialValues.put("salesDescr", iObject2Update.getSalesDescr());
	        initialValues.put("shortSalesDescr", iObject2Update.getShortSalesDescr());
	        // stored as "true"/"false" text, as read back by findByCrit
	        initialValues.put("sharingMember", iObject2Update.getSharingMember() == null ? null : Boolean.toString(iObject2Update.getSharingMember()));
	        
	        initialValues.put("walletLevel", iObject2Update.getWalletLevel());
        	try {
                // Same swallowed NullPointerException as in create, so a missing date leaves the
                // stored dateValidUntil untouched.
                initialValues.put("dateValidUntil", ObrorixUtil.formatDate(iObject2Update.getDateValidUntil(), "dd-MM-yyyy HH:mm"));
        	} catch (NullPointerException e) {
			}
        	initialValues.put("tel", iObject2Update.getTel());
        	initialValues.put("tel2", iObject2Update.getTel2());
        	initialValues.put("webSite", iObject2Update.getWebSite());
        	initialValues.put("email", iObject2Update.getEmail());
            initialValues.put("favorite", iObject2Update.getFavorite());
            initialValues.put("image", iObject2Update.getImage());
        	initialValues.put("tags", iObject2Update.getTags());
        	initialValues.put("imgUrl", iObject2Update.getImgUrl());
        	initialValues.put("defaultImage", iObject2Update.getDefaultImage());
        	initialValues.put("managementType", iObject2Update.getManagementType());
        	initialValues.put("ofTheDay", iObject2Update.getOfTheDay());
        	initialValues.put("openingHours", iObject2Update.getOpeningHours());
        	initialValues.put("timezone", iObject2Update.getDefaultTZ());
	        if (db.update(table, initialValues, "uid=?", new String[]{iObject2Update.getUid().toString()}) == 1)
	            return true;
	        return false;
    	} catch (Exception e) {
    		Log.e("SMART_LIB", "Exception : "+ e.getMessage(), e);
    		return false;
    	}
    	finally {
    		db.close();
    	}
    }

   

    /**
     * Matches on the id column and returns the first row, or null when the list is empty.
     */
    public Group find(int iIdGroup) {
    	List<Group> iObject = filteredFind("id", iIdGroup);
        if (iObject.size()==0)
            return null;
        return iObject.get(0);
    }

    /**
     * Builds one Criteria from the key and the value's text. A null value throws on toString.
     */
    public List<Group> filteredFind(String iKey, Object iValue) {
    	return findByCrit(new Criteria(iKey, iValue.toString()));
    }

    /**
     * With the key '1' and the value "1" the clause is true for every row, so this returns the
     * whole table.
     */
    public List<Group> findAll() {
        // "'1' = 1" matches every row
        return this.filteredFind("'1'", "1");
    }
    /**
     * Unlike findByCrit, every criterion is used: its key is not checked against fields, and it is
     * always compared with = whatever its operator. Criteria on type and id give "type=? and id=?"
     * with one argument each. With no criteria the clause is empty and all rows are counted.
     */
    public int count(Criteria... crit){
    	SQLiteDatabase db = sqlHelper.getReadableDatabase();
    	Cursor cursor;
        int i=0;
        String[] whereArgs = new String [crit.length];
        
        StringBuilder where = new StringBuilder();
        for (Criteria iCrit : crit) {
            if (i > 0) {
                    where.append(" and ");
                }
                where.append(iCrit.getKey()+"=?");
                
                whereArgs[i] = iCrit.getValue().toString();
                i++;
        }
        cursor = db.query(table, fields.toArray(new String[fields.size()]), where.toString(), whereArgs, null, null, null, null);
        int result = cursor.getCount();
        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return result;
    }
   
    /**
     * Returns the highest id. An aggregate such as MAX yields one row even on an empty table, so
     * the branch runs whenever the query succeeds. null remains only if the cursor has no row.
     */
    public Integer getLastId() {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor;
		Integer result =  null;
		// '1' = ? bound to "1" is true for every row, so MAX spans the whole table.
		cursor = db.query(table, new String[] {"MAX(id)"}, "'1' = ?", new String[] {"1"}, null, null, null, null);
		if(cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return result;
    }
    
	/**
	 * Lists every id as text, each followed by a comma: ids 3 and 7 give "3,7,", and an empty
	 * table gives an empty string. Row order is left to the database.
	 */
	public String getIdList() {
		StringBuilder ids = new StringBuilder();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor;
		cursor = db.query(table, new String[] {"id"}, "'1' = ?", new String[] {"1"}, null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				ids.append(cursor.getInt(0));
				ids.append(",");
			} while(cursor.moveToNext());
		}
        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return ids.toString();
	}
	
    /**
     * Joins the accepted criteria with "and" and maps each row to a Group by column index. With no
     * accepted criteria the clause is empty and all rows come back. No match gives an empty list.
     */
    public List<Group> findByCrit(Criteria... crit) {
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        
        List<String> lArgs = new ArrayList<String>();
        
        StringBuilder lSbWhereClause = new StringBuilder();
        
        int i=0;
        for (Criteria iCrit : crit) {

            // Keys outside fields, other than the literal '1', are skipped without error and add
            // no argument.
            if (fields.contains(iCrit.getKey()) || "'1'".equals(iCrit.getKey())) {
                if (i > 0) {
                    lSbWhereClause.append(" and ");
                }
                // IN criteria bind each entry of their value list as its own argument
                if(Criteria.OP_IN.equals(iCrit.getOp())) {
                    // inPlaceholders both writes the placeholders and appends the arguments, so a
                    // two-entry list yields "key IN (?,?)" with its two values bound in list
                    // order.
                    lSbWhereClause.append(iCrit.getKey()+" IN "+inPlaceholders(iCrit.getValue(), lArgs));
                }
                else
                	lSbWhereClause.append(iCrit.getKey()+iCrit.getOp()+"?");
                
                // An empty value binds as the empty string. Only LIKE adds wildcards here, giving
                // %value%; every other operator, STARTS_WITH included, binds the text as is.
                String value = (ObrorixUtil.isEmpty(iCrit.getValue())) ? "" : iCrit.getValue().toString();
                value = iCrit.getOp().equals(Criteria.OP_LIKE) ? "%" + value + "%" : value;
                
                // IN arguments were already added by inPlaceholders; adding the value again would
                // shift every later argument one place.
                if(!Criteria.OP_IN.equals(iCrit.getOp())) {
                	lArgs.add(value);
                }
                i++;
            }
        }
        List<Group> result = new ArrayList<Group>();
     
        Cursor cursor = db.query(table, fields.toArray(new String[fields.size()]), lSbWhereClause.toString(), lArgs.toArray(new String[]{}), null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	Group iObject = new Group();
                // Indices follow the order of fields, so adding or reordering a field means
                // changing the indices below.
                iObject.setUid(cursor.getInt(0));
                iObject.setId(cursor.getInt(1));
                iObject.setIdExternal(cursor.getString(2));
                iObject.setCodeGroup(cursor.getString(3));
                iObject.setCompanyBrief(cursor.getString(4));
                iObject.setCompanyName( cursor.getString(5));
                iObject.setType( cursor.getString(6));
                iObject.setDescrGroup( cursor.getString(7));
                iObject.setSalesDescr( cursor.getString(8));
                iObject.setShortSalesDescr( cursor.getString(9));
                // Only the text "true", in any letter case, gives true; null or any other text
                // gives false.
                iObject.setSharingMember( Boolean.valueOf(cursor.getString(10)));
                iObject.setWalletLevel(cursor.getInt(11));
                // If parsing throws, for instance on text not in dd-MM-yyyy HH:mm form, the date
                // falls back to the current time.
                try {
					iObject.setDateValidUntil(ObrorixUtil.formatDate(cursor.getString(12), "dd-MM-yyyy HH:mm"));
				} catch (Exception e) {
					iObject.setDateValidUntil(new Date());
				}
                iObject.setTel(cursor.getString(13));
                iObject.setTel2(cursor.getString(14));
                iObject.setWebSite(cursor.getString(15));
                iObject.setEmail(cursor.getString(16));
                iObject.setFavorite(cursor.getInt(17));
				iObject.setImage(cursor.getString(18));
				iObject.setTags( cursor.getString(19));
                iObject.setImgUrl( cursor.getString(20));
				iObject.setDefaultImage( cursor.getString(21));
				iObject.setManagementType( cursor.getString(22));
				iObject.setOfTheDay( cursor.getInt(23));
				iObject.setOpeningHours( cursor.getString(24));
                result.add(iObject);
            } while (cursor.moveToNext());
        }

        if(cursor!=null && !cursor.isClosed())
        	cursor.close();
        db.close();
        return result;
    }

    /**
     * Turns a list such as "('a','b''c', 5)" into "(?,?,?)" and appends a, b'c and 5 to oArgs. A
     * null or blank value gives "()" with no arguments.
     */
    private static String inPlaceholders(Object iValue, List<String> oArgs) {
        String list = iValue == null ? "" : iValue.toString().trim();
        // One pair of outer parentheses is optional and is removed before splitting.
        if (list.startsWith("(") && list.endsWith(")"))
            list = list.substring(1, list.length() - 1);
        StringBuilder placeholders = new StringBuilder("(");
        for (String item : list.split(",")) {
            item = item.trim();
            // A single-quoted entry loses its quotes and has doubled quotes collapsed, so 'b''c'
            // binds as b'c. Other entries are bound trimmed but otherwise unchanged.
            if (item.length() > 1 && item.startsWith("'") && item.endsWith("'"))
                item = item.substring(1, item.length() - 1).replace("''", "'");
            // Empty entries are skipped, so "a,,b" yields only two placeholders.
            if (item.length() == 0)
                continue;
            // A comma goes before every placeholder except the first; the opening parenthesis
            // makes the length 1 until then.
            if (placeholders.length() > 1)
                placeholders.append(",");
            placeholders.append("?");
            oArgs.add(item);
        }
        return placeholders.append(")").toString();
    }

	@Override
	public boolean deleteAll() {
    	try{
	    	List<Group> iObjects = findAll();
	    	for(Group iObject: iObjects){
	    		delete(iObject);
	    	}
	    	return true;
    	}
    	catch(Exception e){
			Log.e("SMART_LIB","Error on deleteAll GroupDAO",e);
			return false;
    	}
    	
    
	}


	/**
	 * Does nothing.
	 */
	@Override
	public void synchronise(Date since, Integer limit, Context ctx) {
		
		
	}
}
