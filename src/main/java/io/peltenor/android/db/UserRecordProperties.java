package io.peltenor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdatra.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for the user_record table: holds one row's columns and the SQL to create, read, write and
 * delete them. Reads always build UserRecord instances.
 */
public abstract class UserRecordProperties {

    /**
     * Underlying SQL table name
     */
    public static final String TABLENAME = "user_record";

    /**
     * If set to true turn on full text search index
     */
    public static final String FULL_TEXT_SEARCH = "template_false";

    /**
     * Caches a reference to master database.
     */
    protected CrioDb m_db;

    /**
     * Caches a reference to app context
     */
    protected Context m_context;

    /**
     * Field that maps to the id column
     */
    public static final String FIELD_Id = "Id";

    /**
     * Uniquely identifies this entity
     */
    protected Long mId;

    /**
     * Field that maps to the username column
     */
    public static final String FIELD_Username = "username";

    protected String mUsername;

    /**
     * Field that maps to the security_token column
     */
    public static final String FIELD_SecurityToken = "security_token";

    protected String mSecurityToken;

    /**
     * Field that maps to the salt column
     */
    public static final String FIELD_Salt = "salt";

    protected String mSalt;

    /**
     * Field that maps to the user_json column
     */
    public static final String FIELD_UserJson = "user_json";

    protected String mUserJson;

    /**
     * Field that maps to the appointments_json column
     */
    public static final String FIELD_AppointmentsJson = "appointments_json";

    protected String mAppointmentsJson;

    /**
     * Field that maps to the last_login column
     */
    public static final String FIELD_LastLogin = "last_login";

    protected Date mLastLogin;

    /**
     * Field that maps to the last_sync_date column
     */
    public static final String FIELD_LastSyncDate = "last_sync_date";

    protected Date mLastSyncDate;

    /**
     * Field that maps to the last_sync_attempt column
     */
    public static final String FIELD_LastSyncAttempt = "last_sync_attempt";

    protected Date mLastSyncAttempt;

    /**
     * Field that maps to the last_updated column
     */
    public static final String FIELD_LastUpdated = "last_updated";

    /**
     * Time when this record was last updated
     */
    protected Date mLastUpdated;

    /**
     * Field that maps to the date_created column
     */
    public static final String FIELD_DateCreated = "date_created";

    /**
     * Time when this record was created
     */
    protected Date mDateCreated;

    /**
     * Creates an empty record bound to the given context
     */
    public UserRecordProperties(Context context) {
        m_context = context;
        // A null context leaves m_db null, so find, save and delete on such an object throw
        // NullPointerException.
        if (context != null) { m_db = CrioDb.getCrioDb(context); }
    }

    /**
     * Populates a UserRecord record from a database cursor.
     */
    public UserRecordProperties(Context context, Cursor cursor) {
        // The cursor must already sit on a row that has every column below. getColumnIndex returns
        // -1 for a missing column, and getString then throws.
        m_db = CrioDb.getCrioDb(context);
        m_context = context;
        setId(com.valdatra.util.Util.toLong(cursor.getString(cursor.getColumnIndex(FIELD_Id)), null));
        setUsername(cursor.getString(cursor.getColumnIndex(FIELD_Username)));
        setSecurityToken(cursor.getString(cursor.getColumnIndex(FIELD_SecurityToken)));
        setSalt(cursor.getString(cursor.getColumnIndex(FIELD_Salt)));
        setUserJson(cursor.getString(cursor.getColumnIndex(FIELD_UserJson)));
        setAppointmentsJson(cursor.getString(cursor.getColumnIndex(FIELD_AppointmentsJson)));
        // Dates are stored as text through CrioDb.parseDate and formatDate, so every read and
        // write of these columns must go through that same pair.
        setLastLoginString(cursor.getString(cursor.getColumnIndex(FIELD_LastLogin)));
        setLastSyncDateString(cursor.getString(cursor.getColumnIndex(FIELD_LastSyncDate)));
        setLastSyncAttemptString(cursor.getString(cursor.getColumnIndex(FIELD_LastSyncAttempt)));
        setLastUpdatedString(cursor.getString(cursor.getColumnIndex(FIELD_LastUpdated)));
        setDateCreatedString(cursor.getString(cursor.getColumnIndex(FIELD_DateCreated)));
    }

    /**
     * Returns a ContentValues object representation of this entity that can be
     * inserted into a database.
     */
    public ContentValues toContentValues() {
        ContentValues contents = new ContentValues();
        // Null fields are left out rather than put as NULL. On insert this lets SQLite assign the
        // autoincrement Id. On update, a field set to null in memory leaves the stored value
        // unchanged.
        if (getId() != null) contents.put(FIELD_Id, getId().toString());
        if (getUsername() != null) contents.put(FIELD_Username, getUsername());
        if (getSecurityToken() != null) contents.put(FIELD_SecurityToken, getSecurityToken());
        if (getSalt() != null) contents.put(FIELD_Salt, getSalt());
        if (getUserJson() != null) contents.put(FIELD_UserJson, getUserJson());
        if (getAppointmentsJson() != null) contents.put(FIELD_AppointmentsJson, getAppointmentsJson());
        if (getLastLoginString() != null) contents.put(FIELD_LastLogin, getLastLoginString());
        if (getLastSyncDateString() != null) contents.put(FIELD_LastSyncDate, getLastSyncDateString());
        if (getLastSyncAttemptString() != null) contents.put(FIELD_LastSyncAttempt, getLastSyncAttemptString());
        if (getLastUpdatedString() != null) contents.put(FIELD_LastUpdated, getLastUpdatedString());
        if (getDateCreatedString() != null) contents.put(FIELD_DateCreated, getDateCreatedString());
        return contents;
    }

    /**
     * Returns a displayable string representation of this object.
     */
    @Override
    public String toString() {
        // Id is not included in this string.
        List<String> params = new ArrayList<String>();
        params.add("Username = " + getUsername());
        params.add("SecurityToken = " + getSecurityToken());
        params.add("Salt = " + getSalt());
        params.add("UserJson = " + getUserJson());
        params.add("AppointmentsJson = " + getAppointmentsJson());
        params.add("LastLogin = " + getLastLogin());
        params.add("LastSyncDate = " + getLastSyncDate());
        params.add("LastSyncAttempt = " + getLastSyncAttempt());
        params.add("LastUpdated = " + getLastUpdated());
        params.add("DateCreated = " + getDateCreated());
        return "UserRecord [" + com.valdatra.util.Util.join(", ", params) + "]";
    }

    /**
     * Creates database table underlying this object
     */
    public void createDatabaseTable(SQLiteDatabase db) {
        // Any existing table and all its rows are dropped before being recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
        // Only the plain table gets indexes; the fts3 virtual table takes the other branch.
        if (getIsFullTextSearchEnabled()) {
            db.execSQL("create virtual table " + TABLENAME + " using fts3 (username text, security_token text, salt text, user_json text, appointments_json text, last_login text, last_sync_date text, last_sync_attempt text, last_updated text, date_created text, Id integer primary key autoincrement);");
        } else {
            db.execSQL("create table " + TABLENAME + "(username text, security_token text, salt text, user_json text, appointments_json text, last_login text, last_sync_date text, last_sync_attempt text, last_updated text, date_created text, Id integer primary key autoincrement);");
            createIndexes(db);
        }
    }

    /**
     * Creates indexes for this object
     */
    public void createIndexes(SQLiteDatabase db) {
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long value) {
        mId = value;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String value) {
        mUsername = value;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }

    public void setSecurityToken(String value) {
        mSecurityToken = value;
    }

    public String getSalt() {
        return mSalt;
    }

    public void setSalt(String value) {
        mSalt = value;
    }

    public String getUserJson() {
        return mUserJson;
    }

    public void setUserJson(String value) {
        mUserJson = value;
    }

    public String getAppointmentsJson() {
        return mAppointmentsJson;
    }

    public void setAppointmentsJson(String value) {
        mAppointmentsJson = value;
    }

    public Date getLastLogin() {
        return mLastLogin;
    }

    public void setLastLogin(Date value) {
        mLastLogin = value;
    }

    public Date getLastSyncDate() {
        return mLastSyncDate;
    }

    public void setLastSyncDate(Date value) {
        mLastSyncDate = value;
    }

    public Date getLastSyncAttempt() {
        return mLastSyncAttempt;
    }

    public void setLastSyncAttempt(Date value) {
        mLastSyncAttempt = value;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date value) {
        mLastUpdated = value;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date value) {
        mDateCreated = value;
    }

    /**
     * Retrieves this field as a formatted date string
     */
    public String getLastLoginString() {
        return CrioDb.formatDate(getLastLogin());
    }

    /**
     * Uses the specified string representation to set this object's value
     */
    public void setLastLoginString(String value) {
        setLastLogin(CrioDb.parseDate(value));
    }

    /**
     * Retrieves this field as a formatted date string
     */
    public String getLastSyncDateString() {
        return CrioDb.formatDate(getLastSyncDate());
    }

    /**
     * Uses the specified string representation to set this object's value
     */
    public void setLastSyncDateString(String value) {
        setLastSyncDate(CrioDb.parseDate(value));
    }

    /**
     * Retrieves this field as a formatted date string
     */
    public String getLastSyncAttemptString() {
        return CrioDb.formatDate(getLastSyncAttempt());
    }

    /**
     * Uses the specified string representation to set this object's value
     */
    public void setLastSyncAttemptString(String value) {
        setLastSyncAttempt(CrioDb.parseDate(value));
    }

    /**
     * Retrieves this field as a formatted date string
     */
    public String getLastUpdatedString() {
        return CrioDb.formatDate(getLastUpdated());
    }

    /**
     * Uses the specified string representation to set this object's value
     */
    public void setLastUpdatedString(String value) {
        setLastUpdated(CrioDb.parseDate(value));
    }

    /**
     * Retrieves this field as a formatted date string
     */
    public String getDateCreatedString() {
        return CrioDb.formatDate(getDateCreated());
    }

    /**
     * Uses the specified string representation to set this object's value
     */
    public void setDateCreatedString(String value) {
        setDateCreated(CrioDb.parseDate(value));
    }

    /**
     * Finds the record with the given id, or null if there is none
     */
    public UserRecord findById(Long id) {
        String sql = "select * from user_record where Id = ?";
        // id must be non-null; toString on null throws before any query runs.
        return findOneBySQL(sql, new String[] { id.toString() });
    }

    /**
     * Retrieves all records from this table
     */
    public List<UserRecord> findAll() {
        return findBySQL("select * from " + TABLENAME, new String[] { });
    }

    /**
     * Utility method that executes arbitrary SQL statement against this db and
     * returns the first item (or null if no such item). The SQL string has to
     * be for the underlying table represented by this object (since field names
     * are mapped from this table). The SQL must select a list of items.
     */
    public UserRecord findOneBySQL(String sql, String[] params) {
        List<UserRecord> result = findBySQL(sql, params);
        // An empty result gives null. When several rows match, only the first is returned, and
        // with no ORDER BY that is whichever row SQLite yields first.
        if (result.size() == 0) return null;
        else return result.get(0);
    }

    /**
     * Utility method that executes arbitrary SQL statement against this db and
     * returns the result. The SQL string has to be for the underlying table
     * represented by this object (since field names are mapped from this
     * table). The SQL must select a list of items.
     */
    public List<UserRecord> findBySQL(String sql, String[] params) {
        List<UserRecord> result = new ArrayList<UserRecord>();
        // A writable handle is needed because a transaction is opened, even though this only
        // reads.
        SQLiteDatabase db = m_db.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Any exception is logged and swallowed. The caller then gets the rows read so far,
            // possibly none, and cannot tell a failure from an empty table.
            db.beginTransaction();
            cursor = db.rawQuery(sql, params);
            while (cursor.moveToNext()) { result.add(new UserRecord(m_context, cursor)); }
            db.setTransactionSuccessful();
        } catch (Exception e) { Log.d("UserRecord", "Error during findBySQL: " + sql + " -> (" + com.valdatra.util.Util.join(", ", params) + ") -> " + e); }
        finally {
            // The cursor is closed before the transaction ends, and endTransaction always runs to
            // balance beginTransaction.
            if (cursor != null && !cursor.isClosed()) cursor.close();
            db.endTransaction();
        }
        return result;
    }

    /**
     * If this record already exists in the database, performs an UPDATE.
     * Otherwise performs an INSERT
     */
    public void save() {
        SQLiteDatabase db = m_db.getWritableDatabase();
        db.beginTransaction();
        try {
            // A null Id means the row was never inserted. Insert stamps date_created only if it is
            // unset and never sets last_updated. Update restamps last_updated every time.
            if (getId() == null) {
                if (getDateCreated() == null) setDateCreated(CrioDb.getCurrentDate());
                // If insertOrThrow fails, Id stays null and the exception is logged and thrown on,
                // so a later save tries a fresh insert.
                setId(db.insertOrThrow(TABLENAME, null, this.toContentValues()));
            } else {
                // last_updated changes in memory even when the update below fails.
                setLastUpdated(CrioDb.getCurrentDate());
                // If no row has this Id, nothing is written and no insert follows.
                db.update(TABLENAME, this.toContentValues(), "Id = ?", new String[] { getId().toString() });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) { Log.d("UserRecord", "Error during save: " + e); throw e; }
        finally { db.endTransaction(); }
    }

    /**
     * Deletes this object from the database
     */
    public void delete() {
        SQLiteDatabase db = m_db.getWritableDatabase();
        db.beginTransaction();
        try {
            String deleteSQL = "delete from user_record where Id = ?";
            // A null Id throws here; it is caught and logged and nothing is deleted. Id is not
            // cleared after a delete, so a later save issues an UPDATE that matches no row.
            db.execSQL(deleteSQL, new String[] { getId().toString() });
            db.setTransactionSuccessful();
        } catch (Exception e) { Log.d("UserRecord", "Error in delete: " + e); }
        finally { db.endTransaction(); }
    }

    /**
     * Deletes all entries from this table
     */
    public void deleteAll() {
        SQLiteDatabase db = m_db.getWritableDatabase();
        db.beginTransaction();
        try {
            // The table is kept. With autoincrement, new Ids continue after the highest one ever
            // issued rather than restarting.
            String deleteSQL = "delete from user_record";
            db.execSQL(deleteSQL, new String[] { });
            db.setTransactionSuccessful();
        } catch (Exception e) { Log.d("UserRecord", "Error in deleteAll: " + e); }
        finally { db.endTransaction(); }
    }

    /**
     * Returns underlying table name
     */
    public String getDbTableName() {
        return TABLENAME;
    }

    /**
     * Returns True if full text search is enabled
     */
    public boolean getIsFullTextSearchEnabled() {
        // Only the exact value "template_true" enables full text search; with FULL_TEXT_SEARCH as
        // declared, this returns false.
        return FULL_TEXT_SEARCH.equals("template_true");
    }
}
