/*
 * Maps one row of the subject_binder table to an object holding a JSON text, a subject key and six
 * timestamps, and provides the table's schema plus insert, update, delete and query operations.
 * Rows come in through the cursor constructor, which reads each column as a string and converts
 * ids and dates; they go out through toContentValues, which save hands to insert or update. Every
 * database method uses the shared CrioDb's writable database inside a transaction and logs and
 * swallows any exception. Queries build SubjectBinderRecord objects, so the records they return
 * are that subclass.
 */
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

public abstract class SubjectBinderRecordProperties {

  /**
   * Left null when the one-argument constructor gets a null context; such an instance can hold and
   * format values but cannot reach the database.
   */
  protected CrioDb m_db;
  protected Context m_context;
  /**
   * Null until the row is inserted; save uses null to choose insert over update, and delete needs
   * it set.
   */
  protected Long          mId;
  protected String        mSubjectBinderJson;
  protected Long          mSubjectKey;
  /**
   * Dates are held as Date and become text through CrioDb only when written or read.
   */
  protected Date          mSubjectBinderLastUpdated;
  protected Date          mLastSyncDate;
  protected Date          mLastSyncAttempt;
  protected Date          mLastUpdated;
  protected Date          mDateCreated;

  public static final String TABLENAME = "subject_binder";
  public static final String FULL_TEXT_SEARCH = "template_false";
 
  public static final String FIELD_SubjectBinderJson                          = "subject_binder_json";
  public static final String FIELD_SubjectKey                                 = "subject_key";
  public static final String FIELD_SubjectBinderLastUpdated                   = "subject_binder_last_updated";
  public static final String FIELD_LastSyncDate                               = "last_sync_date";
  public static final String FIELD_LastSyncAttempt                            = "last_sync_attempt";
  public static final String FIELD_LastUpdated                                = "last_updated";
  public static final String FIELD_DateCreated                                = "date_created";
  public static final String FIELD_Id = "Id";


  /**
   * A null context is allowed here, giving an in-memory record with no database handle.
   */
  public SubjectBinderRecordProperties(Context context)
  {
      this.m_context = context;
    if (context != null) {
        this.m_db = CrioDb.getCrioDb (context);
    }
  }

  /**
   * Expects a cursor positioned on a row that has every column named below; unlike the other
   * constructor, it passes the context to CrioDb without a null check.
   */
  public SubjectBinderRecordProperties(Context context, Cursor cursor)
  {
          this.m_db = CrioDb.getCrioDb (context);
    this.m_context = context;

    // Id and SubjectKey are read as strings and turned into Long by Util.toLong, with null passed
    // as the second argument.
    setId(Util.toLong ( cursor.getString (cursor.getColumnIndex(FIELD_Id)), null ) );
    setSubjectBinderJson( cursor.getString (cursor.getColumnIndex(FIELD_SubjectBinderJson)) );
    setSubjectKey( Util.toLong ( cursor.getString (cursor.getColumnIndex(FIELD_SubjectKey)), null ) );
    setSubjectBinderLastUpdatedString( cursor.getString (cursor.getColumnIndex(FIELD_SubjectBinderLastUpdated)) );
    setLastSyncDateString( cursor.getString (cursor.getColumnIndex(FIELD_LastSyncDate)) );
    setLastSyncAttemptString( cursor.getString (cursor.getColumnIndex(FIELD_LastSyncAttempt)) );
    setLastUpdatedString( cursor.getString (cursor.getColumnIndex(FIELD_LastUpdated)) );
    setDateCreatedString( cursor.getString (cursor.getColumnIndex(FIELD_DateCreated)) );

  }

  /**
   * Leaves out each field whose value, or formatted date string, is null, so an update keeps the
   * stored value of that column instead of clearing it, and an insert leaves it null.
   */
  public ContentValues toContentValues ()
  {
    ContentValues contentValues = new ContentValues();

    // Id is absent for a new record, so SQLite's autoincrement assigns it on insert.
    if (getId() != null)
    { contentValues.put(FIELD_Id, getId().toString()); }
    if (getSubjectBinderJson() != null)
    { contentValues.put(FIELD_SubjectBinderJson, getSubjectBinderJson()); }
    if (getSubjectKey() != null)
    { contentValues.put(FIELD_SubjectKey, getSubjectKey().toString()); }
    if (getSubjectBinderLastUpdatedString() != null)
    { contentValues.put(FIELD_SubjectBinderLastUpdated, getSubjectBinderLastUpdatedString()); }
    if (getLastSyncDateString() != null)
    { contentValues.put(FIELD_LastSyncDate, getLastSyncDateString()); }
    if (getLastSyncAttemptString() != null)
    { contentValues.put(FIELD_LastSyncAttempt, getLastSyncAttemptString()); }
    if (getLastUpdatedString() != null)
    { contentValues.put(FIELD_LastUpdated, getLastUpdatedString()); }
    if (getDateCreatedString() != null)
    { contentValues.put(FIELD_DateCreated, getDateCreatedString()); }

    return contentValues;
  }

/**
 * Lists every field except Id, and dates print through Date.toString rather than CrioDb's storage
 * format.
 */
public String toString()
  {
    // Build the string field for all database fields ...

    List<String> fields = new ArrayList<String>();

    fields.add( "SubjectKey = " + getSubjectKey() );
    fields.add( "SubjectBinderJson = " + getSubjectBinderJson() );
    fields.add( "SubjectBinderLastUpdated = " + getSubjectBinderLastUpdated() );
    fields.add( "LastSyncDate = " + getLastSyncDate() );
    fields.add( "LastSyncAttempt = " + getLastSyncAttempt() );
    fields.add( "LastUpdated = " + getLastUpdated() );
    fields.add( "DateCreated = " + getDateCreated() );

    String info = "SubjectBinderRecord [" + Util.join ( ", ", fields ) + "]";

    return info;
  }
  
  public void createDatabaseTable(SQLiteDatabase sql_database)
  {
          // Drops any existing table first, so running this on a populated database discards every
          // stored row.
          sql_database.execSQL("DROP TABLE IF EXISTS " + TABLENAME );
    // Always false in this class, so the plain table branch runs unless a subclass overrides it;
    // the fts3 branch never calls createIndexes.
    if ( getIsFullTextSearchEnabled() ) {
            sql_database.execSQL(
            "create virtual table " + TABLENAME + " using fts3 ("+
                FIELD_SubjectBinderJson + " text, "+
                FIELD_SubjectBinderLastUpdated + " text, "+
                FIELD_LastSyncDate + " text, "+
                FIELD_LastSyncAttempt + " text, "+
                FIELD_LastUpdated + " text, "+
                FIELD_DateCreated + " text, "+
                FIELD_SubjectKey + " integer, "+
                FIELD_Id + " integer primary key autoincrement"+
              ");");
    }
    else {
      sql_database.execSQL(
      "create table " + TABLENAME + "("+
        FIELD_SubjectBinderJson + " text, "+
        FIELD_SubjectBinderLastUpdated + " text, "+
        FIELD_LastSyncDate + " text, "+
        FIELD_LastSyncAttempt + " text, "+
        FIELD_LastUpdated + " text, "+
        FIELD_DateCreated + " text, "+
        FIELD_SubjectKey + " integer, "+
        FIELD_Id + " integer primary key autoincrement"+
      ");");
      createIndexes(sql_database);
    }

  }
  
  /**
   * Empty hook for subclasses; it runs only after the plain table is created.
   */
  public void createIndexes(SQLiteDatabase sql_database)
  {
  }
  
  /**
   * Returns the same text as TABLENAME, written out again, so the two must change together.
   */
  public String getDbTableName()
  {
    return "subject_binder";
  }
  
  public boolean getIsFullTextSearchEnabled() {
    return false;
  }

  public Long getId()
  {
    return mId;
  }

  public void setId(Long id)
  {
    mId = id;
  }

  /**
   * id must be non-null because toString is called on it before the query; the result is null when
   * no row matches or the query fails.
   */
  public SubjectBinderRecord findById( Long id )
  {
    String sql = "select * from " + TABLENAME + " where " + FIELD_Id + " = ?";
    return findOneBySQL ( sql, new String[]{id.toString()} );
  }

  public List<SubjectBinderRecord> findAll()
  {
    return findBySQL ( "select * from " + TABLENAME, new String[0] );
  }

  public void deleteAll ()
  {
    SQLiteDatabase db = m_db.getWritableDatabase();

    db.beginTransaction();
    try {
      // If this throws, setTransactionSuccessful is skipped and endTransaction rolls back, so the
      // table is left as it was.
      db.execSQL( "delete from " + TABLENAME, new String[0] );
      db.setTransactionSuccessful();
    }
    catch (Exception ex)
    { Log.d ( "SubjectBinderRecord", "Error in deleteAll: " + ex ); }
    finally
    {
      db.endTransaction();
    }
  }

  public void delete ()
  {
    SQLiteDatabase db = m_db.getWritableDatabase();

    db.beginTransaction();
    try {
      // Requires a saved record; with a null Id the call throws inside the try, is logged, and no
      // row is deleted. The in-memory fields, Id included, are left as they are.
      db.execSQL( "delete from " + TABLENAME + " where Id = ?", new String[]{getId().toString()} );
      db.setTransactionSuccessful();
    }
    catch (Exception ex)
    { Log.d ( "SubjectBinderRecord", "Error in delete: " + ex ); }
    finally
    {
      db.endTransaction();
    }
  }

  public void save ()
  {
    SQLiteDatabase db = m_db.getWritableDatabase();

    db.beginTransaction();
    try {
      if ( getId() == null )
      {
        // A creation date the caller already set is kept; only a missing one is stamped.
        if ( getDateCreated() == null )
        { setDateCreated (CrioDb.getCurrentDate()); }
        // insertOrThrow returns the new row id, which becomes this record's Id so a later save
        // updates rather than inserting again. If it throws, Id stays null but DateCreated remains
        // set.
        setId( db.insertOrThrow(TABLENAME, null, toContentValues() ) );
      }
      else
      {
        // LastUpdated is stamped only on updates, never on the first insert.
        setLastUpdated (CrioDb.getCurrentDate());
        // An Id with no matching row updates nothing and raises no error.
        db.update(TABLENAME, toContentValues(), "Id = ?", new String[]{getId().toString()} );
      }
      // Reached only when the write did not throw; otherwise endTransaction rolls back and the
      // error is only logged, so callers cannot tell that save failed.
      db.setTransactionSuccessful();
    }
    catch (Exception ex)
    { Log.d ( "SubjectBinderRecord", "Error during save: " + ex ); }
    finally
    {
      db.endTransaction();
    }
  }


  /**
   * Returns the first row or null, but the query is not limited, so every matching row is built
   * first; callers can add a limit to their SQL.
   */
  public SubjectBinderRecord findOneBySQL (String sql, String[] args)
  {
    List<SubjectBinderRecord> results = findBySQL(sql, args);
    if (results.size() == 0)
    {
      return null;
    }
    else
    {
      return results.get(0);
    }
  }

  public List<SubjectBinderRecord> findBySQL (String sql, String[] args)
  {
    List<SubjectBinderRecord> results = new ArrayList<SubjectBinderRecord>();
    // Reads also go through the writable database and a transaction, the same as writes.
    SQLiteDatabase db = m_db.getWritableDatabase();

    Cursor cursor = null;

    try {
      db.beginTransaction();
      cursor = db.rawQuery (sql, args);
      while (cursor.moveToNext()) {
        // Each row becomes a SubjectBinderRecord built through the cursor constructor, sharing
        // this object's context.
        results.add (new SubjectBinderRecord (m_context, cursor));
      }
      db.setTransactionSuccessful();
    }
    catch (Exception ex) {
      // The rows gathered before the error are still returned, so a failed query looks like an
      // empty or shorter result.
      Log.d("SubjectBinderRecord", "Error during findBySQL: " + sql + " -> (" + Util.join(", ", args) + ") -> " + ex);
      // swallow it.
    }
    finally
    {
      // The cursor is closed before endTransaction, whether the loop finished or threw.
      if ( cursor != null && ! cursor.isClosed() )
      { cursor.close(); }
      db.endTransaction();
    }

    return results;
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public String getSubjectBinderJson ()
  {
    return mSubjectBinderJson;
  }
  public void setSubjectBinderJson (String subject_binder_json)
  {
    this.mSubjectBinderJson = subject_binder_json;
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Long getSubjectKey ()
  {
    return mSubjectKey;
  }
  public void setSubjectKey (Long subject_key)
  {
    this.mSubjectKey = subject_key;
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Date getSubjectBinderLastUpdated ()
  {
    return mSubjectBinderLastUpdated;
  }

  public String getSubjectBinderLastUpdatedString ()
  {
    // This text is what toContentValues stores, and the column is skipped when it is null.
    return CrioDb.formatDate( getSubjectBinderLastUpdated() );
  }

  public void setSubjectBinderLastUpdated (Date subject_binder_last_updated)
  {
    this.mSubjectBinderLastUpdated = subject_binder_last_updated;
  }

  public void setSubjectBinderLastUpdatedString (String subject_binder_last_updated)
  {
    // Used by the cursor constructor to turn the stored text back into a Date; the other date
    // setters with a String suffix do the same for their columns.
    this.setSubjectBinderLastUpdated (CrioDb.parseDate(subject_binder_last_updated));
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Date getLastSyncDate ()
  {
    return mLastSyncDate;
  }

  public String getLastSyncDateString ()
  {
    return CrioDb.formatDate( getLastSyncDate() );
  }

  public void setLastSyncDate (Date last_sync_date)
  {
    this.mLastSyncDate = last_sync_date;
  }

  public void setLastSyncDateString (String last_sync_date)
  {
    this.setLastSyncDate (CrioDb.parseDate(last_sync_date));
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Date getLastSyncAttempt ()
  {
    return mLastSyncAttempt;
  }

  public String getLastSyncAttemptString ()
  {
    return CrioDb.formatDate( getLastSyncAttempt() );
  }

  public void setLastSyncAttempt (Date last_sync_attempt)
  {
    this.mLastSyncAttempt = last_sync_attempt;
  }

  public void setLastSyncAttemptString (String last_sync_attempt)
  {
    this.setLastSyncAttempt (CrioDb.parseDate(last_sync_attempt));
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Date getLastUpdated ()
  {
    return mLastUpdated;
  }

  public String getLastUpdatedString ()
  {
    return CrioDb.formatDate( getLastUpdated() );
  }

  public void setLastUpdated (Date last_updated)
  {
    this.mLastUpdated = last_updated;
  }

  public void setLastUpdatedString (String last_updated)
  {
    this.setLastUpdated (CrioDb.parseDate(last_updated));
  }

/**
 * Valid for table columns:
 * <ul>
 * <li> Id  </li>
 * <li> subject_binder_json  </li>
 * <li> subject_key  </li>
 * <li> subject_binder_last_updated  </li>
 * <li> last_sync_date  </li>
 * <li> last_sync_attempt  </li>
 * <li> last_updated  </li>
 * <li> date_created  </li>
 */

  public Date getDateCreated ()
  {
    return mDateCreated;
  }

  public String getDateCreatedString ()
  {
    return CrioDb.formatDate( getDateCreated() );
  }

  public void setDateCreated (Date date_created)
  {
    this.mDateCreated = date_created;
  }

  public void setDateCreatedString (String date_created)
  {
    this.setDateCreated (CrioDb.parseDate(date_created));
  }

}
