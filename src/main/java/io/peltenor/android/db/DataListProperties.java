/*
 * Maps one row of the data_list table to fields and back, and carries its create, find, save and
 * delete code. The flow matches the item properties class: the cursor constructor reads rows in,
 * toContentValues writes them out, and all database work goes through the shared CrioDb helper in
 * m_db. The last-updated time is kept as a Date and stored as text, converted through CrioDb's
 * formatDate and parseDate. Errors in save, delete and the finders are logged and swallowed.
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

public abstract class DataListProperties {

	protected Context m_context;
	protected CrioDb m_db;
	
	public static final String TABLENAME = "data_list";
	public static final String FIELD_Id = "Id";
	protected Long mId;

	public static final String FIELD_DataListKey = "data_list_key";
	protected Long mDataListKey;

	public static final String FIELD_LastUpdated = "last_updated";
	protected Date mLastUpdated;

	
	public DataListProperties(Context context) {
		m_context = context;
		// Set only for a non-null context; onCreate builds this with null and only calls
		// createDatabaseTable.
		if (context != null) {
			m_db = CrioDb.getCrioDb(context);
		}
	}

	public DataListProperties(Context context, Cursor cursor) {
		m_db = CrioDb.getCrioDb(context);
		m_context = context;
		setId(Util.toLong(cursor.getString(cursor.getColumnIndex(FIELD_Id)),null));
		setDataListKey(Util.toLong(cursor.getString(cursor.getColumnIndex(FIELD_DataListKey)),null));
		// A blank or unparseable stored value gives a null date.
		setLastUpdatedString(cursor.getString(cursor.getColumnIndex(FIELD_LastUpdated)));
	}

	public ContentValues toContentValues() {
		ContentValues content = new ContentValues();
		if (getId() != null) {
			content.put(FIELD_Id, getId().toString());
		}
		if (getDataListKey() != null) {
			content.put(FIELD_DataListKey, getDataListKey().toString());
		}
		// A null date formats to null and so is left out, which leaves the column unset on insert
		// and unchanged on update.
		if (getLastUpdatedString() != null) {
			content.put(FIELD_LastUpdated, getLastUpdatedString());
		}
		return content;
	}

	public String toString() {
		List<String> text = new ArrayList<String>();
		text.add("DataListKey = "+getDataListKey());
		text.add("LastUpdated = "+getLastUpdated());
		return "DataList ["+Util.join(", ", text)+"]";
	}

	public void createDatabaseTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		// FULL_TEXT_SEARCH is not "true", so this is a plain table with Id as its integer primary
		// key. createIndexes runs, and DataList overrides it to index data_list_key.
		if (getIsFullTextSearchEnabled()) {
			db.execSQL("create virtual table " + TABLENAME + " using fts3 ("
						+ FIELD_LastUpdated+" text, "
						+ FIELD_DataListKey+" integer, "
						+ FIELD_Id + " integer primary key autoincrement"
						+ ");");
		}
		else {
			db.execSQL("create table " + TABLENAME + "("
						+ FIELD_LastUpdated+" text, "
						+ FIELD_DataListKey+" integer, "
						+ FIELD_Id + " integer primary key autoincrement"
						+ ");");
			createIndexes(db);
		}
	}

	public void createIndexes(SQLiteDatabase db) {
	}

	public boolean getIsFullTextSearchEnabled() {
		return FULL_TEXT_SEARCH.equals("true");
	}

	public String getDbTableName() {
		return TABLENAME;
	}

	public Long getId() {
		return mId;
	}
	public void setId(Long id) {
		this.mId = id;
	}

	public DataList findById(Long id) {
		return findOneBySQL("select * from "+TABLENAME+" where "
				+ FIELD_Id + " = ?", new String[] { id.toString() });
	}

	public List<DataList> findAll() {
		return findBySQL("select * from "+TABLENAME, new String[] {});
	}

	public void deleteAll() {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from "+TABLENAME, new String[] {});
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataList", "Error in deleteAll: " + ex);
		}
		finally {
			db.endTransaction();
		}
	}

	public void delete() {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			// With a null Id the NullPointerException is caught and logged, and no row is deleted.
			db.execSQL("delete from "+TABLENAME+" where "+FIELD_Id+" = ?", new String[] { getId().toString() });
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataList", "Error in delete: " + ex);
		}
		finally {
			db.endTransaction();
		}
	}

	public void save() {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			if (getId() == null) {
				// On this plain table Id is an integer primary key and so is the rowid itself. The
				// returned rowid is the new Id, and no second update is needed.
				setId(db.insertOrThrow(TABLENAME, null, toContentValues()));
			}
			else {
				db.update(TABLENAME, toContentValues(), FIELD_Id+" = ?", new String[] { getId().toString() });	
			}
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataList", "Error during save: "+ex);
		}
		finally {
			db.endTransaction();
		}
	}

	public DataList findOneBySQL(String sql, String[] params) {
		List<DataList> result = findBySQL(sql, params);
		if (result.size() == 0) {
			return null;
		}
		return result.get(0);
	}

	public List<DataList> findBySQL(String sql, String[] params) {
		Cursor cursor = null;
		List<DataList> result = new ArrayList<DataList>();
		SQLiteDatabase db = m_db.getWritableDatabase();
		try {
    		// As in the item finder, an error is logged and any rows read so far are returned.
    		db.beginTransaction();
    		cursor = db.rawQuery(sql, params);
			while (cursor.moveToNext()) {
				DataList sf = new DataList(m_context, cursor);
				result.add(sf);
			}
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataList", "Error during findBySQL: "+sql+" -> ("+Util.join(", ", params)+") -> "+ex);
		}
		finally {
			if (cursor != null && (! cursor.isClosed())) cursor.close();
			db.endTransaction();
		}
		return result;
	}

	public Long getDataListKey() {
		return mDataListKey;
	}

	public void setDataListKey(Long dataListKey) {
		this.mDataListKey = dataListKey;
	}

	public Date getLastUpdated() {
		return mLastUpdated;
	}

	public String getLastUpdatedString() {
		// Formatted in CrioDb.DATE_FORMAT to whole seconds only, so a date with 500 ms saves and
		// reloads 500 ms earlier.
		return CrioDb.formatDate(getLastUpdated());
	}

	public void setLastUpdated(Date lastUpdated) {
		this.mLastUpdated = lastUpdated;
	}

	public void setLastUpdatedString(String lastUpdatedString) {
		setLastUpdated(CrioDb.parseDate(lastUpdatedString));
	}

	public static final String FULL_TEXT_SEARCH = "template_false";
}
