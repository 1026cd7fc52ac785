/*
 * Creates and versions the local "LoyaltyOperator" SQLite database, which holds one fid_members
 * table of member profiles and loyalty totals. onCreate runs only when the database file does not
 * exist yet. Raising DATABASE_VERSION makes onUpgrade rebuild the schema from scratch.
 */
package com.obrorix.loyaltyoperator.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter extends SQLiteOpenHelper{
	
	/* CREATE TABLE */
	 private static final String CREATE_FID_MEMBERS =
	      "CREATE TABLE fid_members (" +
		  "id VARCHAR(64), "+
		  "cardnumber VARCHAR(64), " +
		  "email VARCHAR(64), "+
		  "emailoptin VARCHAR(64), "+
		  "firstname VARCHAR(64), "+
		  "gender VARCHAR(64), "+
		  "idAlpha INTEGER, "+
		  "mailOptin VARCHAR(64), "+
		  "mobile VARCHAR(64), "+
		  "name VARCHAR(64), "+
		  "partneroptin VARCHAR(64), "+
		  "pass VARCHAR(64), "+
		  "pseudo VARCHAR(64), "+
		  "smsoptin VARCHAR(64), "+
		  "uid VARCHAR(64), "+
		  "uniqueId VARCHAR(64), "+
		  "cumulCA FLOAT, "+
		  "cumulCredit FLOAT, "+
		  "cumulPoint INTEGER, "+
		  "montantCA FLOAT, "+
		  "nbCredit FLOAT, "+
		  "nbPoint INTEGER, "+
		  "image VARCHAR(256), "+
		  "birthday DATE);";
	 
	 private static final String DATABASE_NAME = "LoyaltyOperator";
     private static final int DATABASE_VERSION = 1;
     
     public DbAdapter(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
     }

     @Override
     public void onCreate(SQLiteDatabase db) {
          // SQLite does not enforce the VARCHAR lengths; they only give the columns text affinity.
          db.execSQL(CREATE_FID_MEMBERS);
     }

     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          // The drops are unconditional, so an upgrade discards all stored members, and only
          // fid_members is recreated by onCreate.
          db.execSQL("DROP TABLE IF EXISTS fid_members");
          db.execSQL("DROP TABLE IF EXISTS groups");
          db.execSQL("DROP TABLE IF EXISTS address");
          db.execSQL("DROP TABLE IF EXISTS sent");
          onCreate(db);
     }
}
