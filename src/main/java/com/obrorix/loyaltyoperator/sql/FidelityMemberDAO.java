package com.obrorix.loyaltyoperator.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.AddressDAO;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for fidelity members in table fid_members. Each member's address is kept
 * separately by AddressDAO and linked through idParent, which holds the member id.
 */
public class FidelityMemberDAO {

	// The different db instances for current user
	protected DbAdapter sqlHelper;
	
    // The data will be stored in this table
	protected String table;	
	
	// Current Context 
	protected Context context;
	
	// The different fields for Fidelity Member, in the column order used when reading the cursor
	private static List<String> fields = new ArrayList<String>(); 
	
	static {
		// Order matters: findByCrit reads the cursor by index, so each position here must match
		// the index it reads, from id at 0 to birthday at 23. findByCrit also ignores any
		// criterion whose key is not in this list.
		fields.add("id");
		fields.add("cardnumber");
		fields.add("email");
		fields.add("emailoptin");
		fields.add("firstname");
		fields.add("gender");
		fields.add("idAlpha");
		fields.add("mailOptin");
		fields.add("mobile");
		fields.add("name");
		fields.add("partneroptin");
		fields.add("pass");
		fields.add("pseudo");
		fields.add("smsoptin");
		fields.add("uid");
		fields.add("uniqueId");
		fields.add("cumulCA");
		fields.add("cumulCredit");
		fields.add("cumulPoint");
		fields.add("montantCA");
		fields.add("nbCredit");
		fields.add("nbPoint");
		fields.add("image");
		fields.add("birthday");
	}
	
	/**
	 * Constructor
	 * 
	 * @param context Current context 
	 */
	public FidelityMemberDAO(Context context) { 
		
		this.sqlHelper = new DbAdapter(context);
		this.table = "fid_members";
		this.context = context;
	}
	
	/**
	 * Create a row in the db based on a fidelity member object
	 * 
	 * @param fidelityMember fidelity member to save 
	 * @return Row ID If success, negative number if error
	 */
	public long create(FidelityMember fidelityMember) {
		
		// Open the database
		SQLiteDatabase myDb = this.sqlHelper.getWritableDatabase();
		
		// Birthday is stored as text in this pattern and parsed back in findByCrit with the same
		// pattern, so all three patterns must stay identical.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm");
		
		// Create the new fidelity member
		ContentValues data = new ContentValues();
		data.put("id", fidelityMember.getId());
		data.put("cardnumber", fidelityMember.getCardnumber());
		data.put("email", fidelityMember.getEmail());
		data.put("emailoptin", fidelityMember.getEmailoptin());
		data.put("firstname", fidelityMember.getFirstname());
		data.put("gender", fidelityMember.getGender());
		data.put("idAlpha", fidelityMember.getIdAlpha());
		data.put("mailOptin", fidelityMember.getMailoptin());
		data.put("mobile", fidelityMember.getMobile());
		data.put("name", fidelityMember.getName());
		data.put("partneroptin", fidelityMember.getPartneroptin());
		data.put("pass", fidelityMember.getPass());
		data.put("pseudo", fidelityMember.getPseudo());
		data.put("smsoptin", fidelityMember.getSmsoptin());
		data.put("uid", fidelityMember.getUid());
		data.put("uniqueId", fidelityMember.getUniqueId());
		data.put("cumulCA", fidelityMember.getCumulCA());
		data.put("cumulCredit", fidelityMember.getCumulCredit());
		data.put("cumulPoint", fidelityMember.getCumulPoint());
		data.put("montantCA", fidelityMember.getMontantCA());
		data.put("nbCredit", fidelityMember.getNbCredit());
		data.put("nbPoint", fidelityMember.getNbPoint());
		data.put("image", fidelityMember.getImage());
		// A null birthday makes format throw, so the birthday column is just left out of the
		// insert.
		try{
			data.put("birthday", sdf.format(fidelityMember.getBirthday()));
		}catch(NullPointerException e){
			// Do nothing if no birthdate
		}
		
		// We insert the member
		long result = myDb.insert(this.table, "", data);
		// Closed before AddressDAO opens its own connection for the address.
		myDb.close();

		// The address is written whatever the insert returned. Its idParent is parsed from the
		// member id, so a non-numeric id throws NumberFormatException after the member row already
		// exists.
		if(fidelityMember.getAddress() != null) {
			fidelityMember.getAddress().setIdParent(Integer.parseInt(fidelityMember.getId()));
			new AddressDAO(context).create(fidelityMember.getAddress());
		}
		
		return result;
	}
	
	/**
	 * Delete a row in the db based on a fidelity member
	 * 
	 * @param fidelityMember fidelity member to delete 
	 * @return True if success, false if error
	 */
	public boolean delete(FidelityMember fidelityMember) {
		
		// Open the database
		SQLiteDatabase myDb = this.sqlHelper.getReadableDatabase();
		
		// A null id throws here. Only exactly one deleted row counts as success; zero or several
		// matching rows return false.
		int result = myDb.delete(this.table, "id=?", new String[]{fidelityMember.getId().toString()});
		
		myDb.close();
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Update a row in the db based on a fidelity member
	 * 
	 * @param fidelityMember fidelity member to modify
	 * @return True if success, false if error
	 */
	public boolean update(FidelityMember fidelityMember) {
		
		// Any exception, including a null id, is turned into false.
		try {

			// Open the database
			SQLiteDatabase myDb = this.sqlHelper.getWritableDatabase();
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm");
			
			// Create key
			ContentValues data = new ContentValues();
			data.put("id", fidelityMember.getId());
			data.put("cardnumber", fidelityMember.getCardnumber());
			data.put("email", fidelityMember.getEmail());
			data.put("emailoptin", fidelityMember.getEmailoptin());
			data.put("firstname", fidelityMember.getFirstname());
			data.put("gender", fidelityMember.getGender());
			data.put("idAlpha", fidelityMember.getIdAlpha());
			data.put("mailOptin", fidelityMember.getMailoptin());
			data.put("mobile", fidelityMember.getMobile());
			data.put("name", fidelityMember.getName());
			data.put("partneroptin", fidelityMember.getPartneroptin());
			data.put("pass", fidelityMember.getPass());
			data.put("pseudo", fidelityMember.getPseudo());
			data.put("smsoptin", fidelityMember.getSmsoptin());
			data.put("uid", fidelityMember.getUid());
			data.put("uniqueId", fidelityMember.getUniqueId());
			data.put("cumulCA", fidelityMember.getCumulCA());
			data.put("cumulCredit", fidelityMember.getCumulCredit());
			data.put("cumulPoint", fidelityMember.getCumulPoint());
			data.put("montantCA", fidelityMember.getMontantCA());
			data.put("nbCredit", fidelityMember.getNbCredit());
			data.put("nbPoint", fidelityMember.getNbPoint());
			data.put("image", fidelityMember.getImage());
			// Same as create: no birthday means the column is not updated.
			try{
				data.put("birthday", sdf.format(fidelityMember.getBirthday()));
			}catch(NullPointerException e){
				// Do nothing if no birthdate
			}
			
			// Update user
			int result = myDb.update(this.table, data, "id=?", new String[] {fidelityMember.getId().toString()});			

			// Only exactly one updated row counts as success.
			myDb.close();
			if (result == 1) {
				return true;
			} else {
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Select a row in the db based on an ID
	 * 
	 * @param id ID of the row to get
	 * @return fidelityMember object
	 */
	public FidelityMember find(int id){

		// Select the members with this ID
		List<FidelityMember> members = filteredFind("id", id);
		// Null when no row has this id; with duplicates only the first row is kept.
		if(members.size() == 0) return null;
		
		// We keep the first one
		return members.get(0);
	}
	
	/**
	 * Select a row in the db based on an ID, and a filter
	 * 
	 * @param key Key to filter on
	 * @param value Value to filter on
	 * @return List of FidelityMember
	 */
	public List<FidelityMember> filteredFind(String key, Object value){

		// Select the matching members
		return this.findByCrit(new Criteria(key, value.toString()));
	}
	
	/**
	 * Find all the fidelity for the db
	 * 
	 * @return List of FidelityMember
	 */
	public List<FidelityMember> findAll(){
		
		// Select all the members
		return this.filteredFind("'1'", "1");
	}
	
	/**
	 * Count the number of rows
	 * 
	 * @param criterias a list of criteria
	 * @return Number of matching rows
	 */
	public int count(Criteria... criterias){
		
		// Unlike findByCrit, keys are not checked against fields and every criterion uses "=",
		// whatever its op. With no criteria the where clause is empty and all rows are counted.
		SQLiteDatabase myDb;
		Cursor cursor = null;
					
		// Open the database
		myDb = this.sqlHelper.getReadableDatabase();			
		List<String> queryArgs = new ArrayList<String>();
		
		StringBuilder whereClause = new StringBuilder();
		
		// We generate the filter
		int i = 0;
		for (Criteria crit : criterias) {
			
			if(i > 0) whereClause.append(" and ");
			whereClause.append(crit.getKey()+"=?");
			queryArgs.add(crit.getValue().toString());
			i++;
		}
		
		// Count the fidelity member	
		cursor = myDb.query(table, fields.toArray(new String[0]), whereClause.toString(), queryArgs.toArray(new String[0]), null, null, null, null);
		
		// Counting uses the size of a full-column query rather than COUNT.
		Integer count = cursor.getCount();

		// We close the cursor
		if ((cursor != null) && (!cursor.isClosed())) cursor.close();
		myDb.close();
		return count;		
	}
			
	/**
	 * Get the highest ID stored in the table
	 * 
	 * @return Max ID, or null if no row was returned
	 */
	public Integer getLastId(){
		
		SQLiteDatabase myDb;
		Cursor cursor = null;
					
		// Open the database
		myDb = this.sqlHelper.getReadableDatabase();
				
		// Get the max ID
		cursor = myDb.query(table, new String[]{"MAX(id)"}, "'1' = ?", new String[]{"1"}, null, null, null, null);
		
		Integer id = null;
		// MAX always yields one row, even on an empty table, so null comes back only if the query
		// yields no row at all.
		if(cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		
		// We close the cursor
		if ((cursor != null) && (!cursor.isClosed())) cursor.close();
		myDb.close();
		
		return id;
	}
		
	/**
	 * Get all the ids
	 * 
	 * @return String with all ids concatenated
	 */
	public String getIdList(){
		
		SQLiteDatabase myDb;
		Cursor cursor = null;
		StringBuilder builder = new StringBuilder();
					
		// Open the database
		myDb = this.sqlHelper.getReadableDatabase();
				
		// Get the list of ids
		cursor = myDb.query(table, new String[]{"id"}, "'1' = ?", new String[]{"1"}, null, null, null, null);
		
		String id;
		// Every id gets a trailing comma: ids 3 and 7 give "3,7,", and an empty table gives "".
		if(cursor.moveToFirst()) {
			do{
				id = ""+cursor.getInt(0);
				builder.append(id).append(",");
			}while(cursor.moveToNext());
		}
		
		// We close the cursor
		if ((cursor != null) && (!cursor.isClosed())) cursor.close();
		myDb.close();
		
		return builder.toString();
	}
		
	/**
	 * Select the rows in the db based on a list of criterias
	 * 
	 * @param criterias List of criterias to use for filtering
	 * @return List of FidelityMember
	 */
	public List<FidelityMember> findByCrit(Criteria... criterias){
		
		// Shared by find, filteredFind and findAll. findAll passes the literal key '1' with value
		// "1", which becomes '1'=? and matches every row.
		SQLiteDatabase myDb;
		
		// Open the database
		myDb = this.sqlHelper.getReadableDatabase();			
		List<String> queryArgs = new ArrayList<String>();
		
		StringBuilder whereClause = new StringBuilder();
		
		// We generate the filter
		int i = 0;
		for (Criteria crit : criterias) {
			
			// We only query based on the list of columns from the DB
			if(fields.contains(crit.getKey()) || "'1'".equals(crit.getKey())) {
					
				// Criteria with unknown keys are skipped without adding a clause or an argument,
				// so " and " is driven by the accepted count i.
				if(i > 0) whereClause.append(" and ");
				
				// We have to treat the IN case
				if(Criteria.OP_IN.equals(crit.getOp())){
					// For OP_IN the value is written straight into the SQL text and no argument is
					// bound, so it must already be in the form the op expects.
					whereClause.append(crit.getKey()+crit.getOp()+crit.getValue());
				}else{
					whereClause.append(crit.getKey()+crit.getOp()+"?");
				}
				
				String value;
				// An empty value is bound as "".
				if(ObrorixUtil.isEmpty(crit.getValue())){
					value = "";
				}else{
					value = crit.getValue().toString();
				}
				
				// LIKE wraps the value on both sides, so "ab" becomes "%ab%". Starts-with only
				// appends, giving "ab%".
				if(Criteria.OP_LIKE.equals(crit.getOp())){
					value = "%"+value+"%";
				}else if(Criteria.OP_STARTS_WITH.equals(crit.getOp())){
					value = value+"%";
				}
				// Arguments are added only for "?" placeholders, which keeps them aligned with the
				// clause.
				if(!Criteria.OP_IN.equals(crit.getOp())) queryArgs.add(value);
				i++;
			}
		}
		
		// Query the table
		Cursor cursor = null;
		List<FidelityMember> result = new ArrayList<FidelityMember>();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm");
		
		cursor = myDb.query(table, fields.toArray(new String[0]) , whereClause.toString(), queryArgs.toArray(new String[0]), null, null, null, null);
		
		// Loop for all the members
		if (cursor.moveToFirst()) {
			do {
				// Get the different fields
				FidelityMember fidelityMember = new FidelityMember();
				fidelityMember.setId(cursor.getString(0));
				fidelityMember.setCardnumber(cursor.getString(1));
				fidelityMember.setEmail(cursor.getString(2));
				// SQLite keeps the booleans as 1 and 0, so only a non-zero value gives true.
				try{
					fidelityMember.setEmailoptin(cursor.getInt(3) != 0);
				}catch(Exception e){
					// Do nothing if error
				}
				fidelityMember.setFirstname(cursor.getString(4));
				fidelityMember.setGender(cursor.getString(5));
				fidelityMember.setIdAlpha(cursor.getInt(6));
				try{
					fidelityMember.setMailoptin(cursor.getInt(7) != 0);
				}catch(Exception e){
					// Do nothing if error
				}
				fidelityMember.setMobile(cursor.getString(8));
				fidelityMember.setName(cursor.getString(9));
				try{
					fidelityMember.setPartneroptin(cursor.getInt(10) != 0);
				}catch(Exception e){
					// Do nothing if error
				}
				fidelityMember.setPass(cursor.getString(11));
				fidelityMember.setPseudo(cursor.getString(12));
				try{
					fidelityMember.setSmsoptin(cursor.getInt(13) != 0);
				}catch(Exception e){
					// Do nothing if error
				}
				fidelityMember.setUid(cursor.getString(14));
				fidelityMember.setUniqueId(cursor.getString(15));
				fidelityMember.setCumulCA(cursor.getDouble(16));
				fidelityMember.setCumulCredit(cursor.getDouble(17));
				fidelityMember.setCumulPoint(cursor.getInt(18));
				fidelityMember.setMontantCA(cursor.getDouble(19));
				fidelityMember.setNbCredit(cursor.getDouble(20));
				fidelityMember.setNbPoint(cursor.getInt(21));
				fidelityMember.setImage(cursor.getString(22));
				// A missing or unparsable birthday leaves the field unset instead of failing the
				// whole row.
				try{
					fidelityMember.setBirthday(sdf.parse(cursor.getString(23)));
				}catch(Exception e){
					// Do nothing if error
				}

				result.add(fidelityMember);
			} while (cursor.moveToNext());
		}
		
		// We close the cursor
		if ((cursor != null) && (!cursor.isClosed())) cursor.close();
		// Closed before the address lookups, which run one AddressDAO query per member.
		myDb.close();

		AddressDAO adao = new AddressDAO(context);
		for (FidelityMember member : result) {			
			List<Address> faddr = adao.findByCrit(new Criteria("idParent", member.getId()));
			// Only the first address is kept; a member with none gets null.
			member.setAddress(faddr != null && !faddr.isEmpty() ? faddr.get(0) : null);
		}

		return result;
	}
}
