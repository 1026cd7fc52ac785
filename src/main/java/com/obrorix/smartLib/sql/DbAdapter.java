/*
 * SQLiteOpenHelper for the local "LoyaltyAvenue" database with six tables: deals, groups, address,
 * sent, fidresa and item. onCreate builds all six on first open. Any version change runs
 * onUpgrade, which drops and recreates all six, discarding every stored row. A schema change
 * therefore needs both a new CREATE string and a higher DATABASE_VERSION.
 */
package com.obrorix.smartLib.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter extends SQLiteOpenHelper {

    /**
     * File name under the app's database directory; changing it opens a new empty database instead
     * of migrating the old file.
     */
    private static final String DATABASE_NAME = "LoyaltyAvenue";

    // !!!!!!!!!!!!!
    // Increase DATABASE_VERSION and add in onUpgrade the 2 drop/create command for table
    // !!!!!!!!!!!!!

    private static final String CREATE_SENT = "CREATE TABLE sent (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "idCampaign INTEGER, " +
            "media VARCHAR(64), " +
            "type VARCHAR(64), " +
            "message VARCHAR(64), " +
            "date DATETIME, " +
            "startDate DATETIME, " +
            "endDate DATETIME, " +
            "fValue FLOAT, " +
            "idMember INTEGER, " +
            "idGroup INTEGER, " +
            "user VARCHAR(64), " +
            "status1 INTEGER(1), " +
            "status2 INTEGER(1), " +
            "status3 INTEGER(1), " +
            "dateUpdateStatus1 DATETIME, " +
            "dateUpdateStatus2 DATETIME, " +
            "dateUpdateStatus3 DATETIME, " +
            "used INTEGER(1));";
    /**
     * SQLite does not enforce the VARCHAR(n) lengths used here and in the other tables, so longer
     * strings are stored whole. idaddress, like address.idParent, is a plain integer with no
     * foreign-key constraint.
     */
    private static final String CREATE_GROUPS = "CREATE TABLE groups (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "idExternal VARCHAR(64)," +
            "codeGroup VARCHAR(64)," +
            "companyBrief VARCHAR(128)," +
            "companyName VARCHAR(128)," +
            "type VARCHAR(64)," +
            "descrGroup VARCHAR(64)," +
            "salesDescr VARCHAR(128)," +
            "shortSalesDescr VARCHAR(128)," +
            "idaddress INTEGER," +
            "sharingMember INTEGER," +
            "walletLevel INTEGER," +
            "dateValidUntil DATETIME," +
            "tel VARCHAR(10)," +
            "tel2 VARCHAR(10)," +
            "webSite VARCHAR(128)," +
            "email VARCHAR(128)," +
            "favorite INT," +
            "image VARCHAR(128)," +
            "tags VARCHAR(128)," +
            "imgUrl VARCHAR(256)," +
            "defaultImage VARCHAR(256)," +
            "managementType VARCHAR(256)," +
            "ofTheDay INT," +
            "openingHours VARCHAR(256));";
    /**
     * In every table, uid is INTEGER PRIMARY KEY AUTOINCREMENT, which aliases the rowid and never
     * reuses a value after deletes. id is a separate column with no uniqueness constraint.
     */
    private static final String CREATE_ADDRESS = "CREATE TABLE address (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "idParent INT," +
            "addrType VARCHAR(64)," +
            "line1 VARCHAR(128)," +
            "line2 VARCHAR(128)," +
            "zip VARCHAR(10)," +
            "state VARCHAR(128)," +
            "town VARCHAR(128)," +
            "country VARCHAR(128)," +
            "imgUrl VARCHAR(256), " +
            "clat FLOAT, " +
            "clong FLOAT);";
    /**
     * fidresa repeats sent's columns except idCampaign, media and used, and adds code, quantite,
     * validite and idItem.
     */
    private static final String CREATE_FIDRESA = "CREATE TABLE fidresa (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "type VARCHAR(64), " +
            "message VARCHAR(64), " +
            "date DATETIME, " +
            "startDate DATETIME, " +
            "endDate DATETIME, " +
            "fValue FLOAT, " +
            "idMember INTEGER, " +
            "idGroup INTEGER, " +
            "user VARCHAR(64), " +
            "status1 INTEGER(1), " +
            "status2 INTEGER(1), " +
            "status3 INTEGER(1), " +
            "dateUpdateStatus1 DATETIME, " +
            "dateUpdateStatus2 DATETIME, " +
            "dateUpdateStatus3 DATETIME, " +
            "code VARCHAR(128), " +
            "quantite INTEGER, " +
            "validite INTEGER, " +
            "idItem INTEGER);";
    /**
     * deals declares DATE where other tables use DATETIME. Both get numeric affinity in SQLite, so
     * date text that is not a number is stored unchanged as text.
     */
    private static final String CREATE_DEALS = "CREATE TABLE deals (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "idExternal VARCHAR(64), " +
            "descr VARCHAR(256), " +
            "image VARCHAR(256), " +
            "shortTextContent VARCHAR(128), " +
            "dateCreate DATE, " +
            "dateValidFrom DATE, " +
            "dateValidUntil DATE," +
            "idGroup INT, " +
            "nbMaxSent INT, " +
            "nbSent INT, " +
            "couponValue VARCHAR(128), " +
            "couponUnit VARCHAR(128), " +
            "ofTheDay INT);";
    private static final String CREATE_ITEM = "CREATE TABLE item (" +
            "uid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "idExternal VARCHAR(256), " +
            "descr VARCHAR(1024), " +
            "detail VARCHAR(512), " +
            "image VARCHAR(256), " +
            "image2 VARCHAR(256), " +
            "startDate DATETIME, " +
            "endDate DATETIME, " +
            "idGroup INTEGER, " +
            "category INTEGER, " +
            "idCatalog INTEGER, " +
            "criteria INTEGER, " +
            "point INTEGER, " +
            "stock FLOAT, " +
            "price FLOAT, " +
            "discountedPrice FLOAT, " +
            "discount FLOAT);";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. Lowering it reaches the
     * default onDowngrade, which throws because this class does not override it.
     */
    private static final int DATABASE_VERSION = 25;

    /**
     * Constructing the helper neither opens nor creates the database file; that happens on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DbAdapter(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet, inside a transaction managed by
        // SQLiteOpenHelper.
        database.execSQL(CREATE_DEALS);
        database.execSQL(CREATE_GROUPS);
        database.execSQL(CREATE_ADDRESS);
        database.execSQL(CREATE_SENT);
        database.execSQL(CREATE_FIDRESA);
        database.execSQL(CREATE_ITEM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // These drops run on every upgrade whatever oldVersion is, so all local rows are lost. IF
        // EXISTS keeps a missing table from failing the step.
        database.execSQL("DROP TABLE IF EXISTS deals");
        database.execSQL("DROP TABLE IF EXISTS groups");
        database.execSQL("DROP TABLE IF EXISTS address");
        database.execSQL("DROP TABLE IF EXISTS sent");
        database.execSQL("DROP TABLE IF EXISTS fidresa");
        database.execSQL("DROP TABLE IF EXISTS item");
        // Recreation must follow the drops because the CREATE strings lack IF NOT EXISTS and would
        // fail on a table that still exists.
        database.execSQL(CREATE_DEALS);
        database.execSQL(CREATE_GROUPS);
        database.execSQL(CREATE_ADDRESS);
        database.execSQL(CREATE_SENT);
        database.execSQL(CREATE_FIDRESA);
        database.execSQL(CREATE_ITEM);
    }

}
