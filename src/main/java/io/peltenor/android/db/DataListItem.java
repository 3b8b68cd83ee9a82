/*
 * Queries and deletes the items of one data list by list key, and finds a single item by exact
 * value. It works through the generic finders of its properties base.
 */
package io.peltenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DataListItem extends DataListItemProperties {

	public DataListItem(Context context) {
		super(context);
	}

	public DataListItem(Context context, Cursor cursor) {
		super(context, cursor);
	}

	public void clearByDataList(Long dataListKey) {
		SQLiteDatabase db = m_db.getWritableDatabase();
		// Runs outside any transaction, with the key written into the SQL text; a null key matches
		// no rows.
		db.execSQL("delete from data_list_item where "
				+ FIELD_DataListKey + " = " + dataListKey);
	}

	public DataListItem findByDataListAndValue(Long dataListKey, String itemValue) throws Exception {
		return findOneBySQL(
				"select * from data_list_item where "
				+ FIELD_DataListKey + " = ? "
				+ " and " + FIELD_ItemValue + " = ? ",
				new String[] {
					dataListKey.toString(),
					itemValue
				}
				);
	}

	public List<DataListItem> findByDataList(Long dataListKey) throws Exception {
		return findBySQL("select * from data_list_item where "
				+ FIELD_DataListKey + " = ? ",
				new String[] { dataListKey.toString() });
	}
}
