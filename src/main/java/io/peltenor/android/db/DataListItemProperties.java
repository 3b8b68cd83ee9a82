/*
 * Maps one row of the data_list_item table to fields and back, and carries the table's create,
 * find, save and delete code. Rows come in through the cursor constructor and go out through
 * toContentValues. Every database call goes through the shared CrioDb helper in m_db. That helper
 * is set only when a context is given, so an instance built with null can only run
 * createDatabaseTable on a database passed in. Write and delete errors are logged, not thrown.
 */
package io.peltenor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdatra.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class DataListItemProperties {

	protected Context m_context;
	protected CrioDb m_db;
	
	public static final String TABLENAME = "data_list_item";
	public static final String FIELD_Id = "Id";
	protected Long mId;

	public static final String FIELD_ItemValue = "item_value";
	protected String mItemValue;

	public static final String FIELD_DataListKey = "data_list_key";
	protected Long mDataListKey;

	
	public DataListItemProperties(Context context) {
		m_context = context;
		// onCreate passes a null context; m_db then stays null, so the find, save and delete
		// methods cannot be used on such an instance.
		if (context != null) {
			m_db = CrioDb.getCrioDb(context);
		}
	}

	public DataListItemProperties(Context context, Cursor cursor) {
		m_db = CrioDb.getCrioDb(context);
		m_context = context;
		// Every column is read as text, and Id and DataListKey go through Util.toLong with null as
		// the second argument.
		setId(Util.toLong(cursor.getString(cursor.getColumnIndex(FIELD_Id)),null));
		setItemValue(cursor.getString(cursor.getColumnIndex(FIELD_ItemValue)));
		setDataListKey(Util.toLong(cursor.getString(cursor.getColumnIndex(FIELD_DataListKey)),null));
	}

	public ContentValues toContentValues() {
		// Null fields are left out, so an insert leaves those columns unset and an update leaves
		// their stored values unchanged.
		ContentValues content = new ContentValues();
		if (getId() != null) {
			content.put(FIELD_Id, getId().toString());
		}
		if (getItemValue() != null) {
			content.put(FIELD_ItemValue, getItemValue());
		}
		if (getDataListKey() != null) {
			content.put(FIELD_DataListKey, getDataListKey().toString());
		}
		return content;
	}

	public String toString() {
		List<String> text = new ArrayList<String>();
		text.add("DataListKey = "+getDataListKey());
		text.add("ItemValue = "+getItemValue());
		return "DataListItem ["+Util.join(", ", text)+"]";
	}

	public void createDatabaseTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		// FULL_TEXT_SEARCH is "true" here, so this is an fts3 virtual table and createIndexes
		// never runs for it. Its Id column is a plain column that save fills.
		if (getIsFullTextSearchEnabled()) {
			db.execSQL("create virtual table " + TABLENAME + " using fts3 ("
						+ FIELD_ItemValue+" text, "
						+ FIELD_DataListKey+" integer, "
						+ FIELD_Id + " integer primary key autoincrement"
						+ ");");
		}
		else {
			db.execSQL("create table " + TABLENAME + "("
						+ FIELD_ItemValue+" text, "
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

	public DataListItem findById(Long id) {
		return findOneBySQL("select * from "+TABLENAME+" where "
				+ FIELD_Id + " = ?", new String[] { id.toString() });
	}

	public List<DataListItem> findAll() {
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
			Log.d("DataListItem", "Error in deleteAll: " + ex);
		}
		finally {
			db.endTransaction();
		}
	}

	public void delete() {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			// An unsaved item has a null Id, so the NullPointerException raised here is caught and
			// logged, and nothing is deleted.
			db.execSQL("delete from "+TABLENAME+" where "+FIELD_Id+" = ?", new String[] { getId().toString() });
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataListItem", "Error in delete: " + ex);
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * A null Id inserts and takes the new row id, which is written into the Id column too (the fts3
	 * table has no primary key to fill it); otherwise updates by Id. Failures are logged, not
	 * thrown, so callers cannot tell.
	 */
	public void save() {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			if (getId() == null) {
				setId(db.insertOrThrow(TABLENAME, null, toContentValues()));
				// For example, if the insert returns rowid 7, this sets Id to 7 in that row, so
				// findById(7) finds it.
				db.update(TABLENAME, toContentValues(), "rowid = ?", new String[] { getId().toString() });
			}
			else {
				db.update(TABLENAME, toContentValues(), FIELD_Id+" = ?", new String[] { getId().toString() });	
			}
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataListItem", "Error during save: "+ex);
		}
		finally {
			db.endTransaction();
		}
	}

	public DataListItem findOneBySQL(String sql, String[] params) {
		// Reads every matching row and returns the first in cursor order, or null when there are
		// none or the query failed.
		List<DataListItem> result = findBySQL(sql, params);
		if (result.size() == 0) {
			return null;
		}
		return result.get(0);
	}

	public List<DataListItem> findBySQL(String sql, String[] params) {
		Cursor cursor = null;
		List<DataListItem> result = new ArrayList<DataListItem>();
		// The read runs in a transaction on the writable database. On an error the message is
		// logged and the rows collected so far are returned, possibly none.
		SQLiteDatabase db = m_db.getWritableDatabase();
		try {
    		db.beginTransaction();
    		cursor = db.rawQuery(sql, params);
			while (cursor.moveToNext()) {
				DataListItem sf = new DataListItem(m_context, cursor);
				result.add(sf);
			}
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Log.d("DataListItem", "Error during findBySQL: "+sql+" -> ("+Util.join(", ", params)+") -> "+ex);
		}
		finally {
			if (cursor != null && (! cursor.isClosed())) cursor.close();
			db.endTransaction();
		}
		return result;
	}

	public String getItemValue() {
		return mItemValue;
	}

	public void setItemValue(String itemValue) {
		this.mItemValue = itemValue;
	}

	public Long getDataListKey() {
		return mDataListKey;
	}

	public void setDataListKey(Long dataListKey) {
		this.mDataListKey = dataListKey;
	}

	/**
	 * getIsFullTextSearchEnabled compares this with "true", which picks the fts3 table form.
	 */
	public static final String FULL_TEXT_SEARCH = "true";
}
