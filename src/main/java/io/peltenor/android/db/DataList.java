/*
 * Looks up data lists by key and reads, adds and searches the text items that belong to each list.
 * A static map caches whole DataList objects by key, and each cached object in turn memoizes its
 * items and their values. A list fetched twice through findCachedDataList therefore returns the
 * same object and the same item lists until clearCache or one of the static clear methods runs.
 */
package io.peltenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataList extends DataListProperties {

	public DataList(Context context) {
		super(context);
	}

	public DataList(Context context, Cursor cursor) {
		super(context, cursor);
	}

	public void createIndexes(SQLiteDatabase db) {
		db.execSQL("create index data_list_key on " + TABLENAME + " (data_list_key)");
	}

	/**
	 * Keyed by data list key and shared by every caller; entries stay until they are removed or
	 * cleared.
	 */
	public static Map<Long, DataList> m_dataListCache = new HashMap<Long, DataList>();

	public static DataList findCachedDataList(Context context, Long dataListKey) {
		DataList result = DataList.m_dataListCache.get(dataListKey);
		if (result != null) {
			return result;
		}

		result = new DataList(context).findByDataListKey(dataListKey);
		// A missing list is not cached, so each later call for that key queries the database
		// again.
		if (result == null) {
			return null;
		}

		DataList.m_dataListCache.put(dataListKey, result);
		return result;
	}

	public static void clearDataListCache() {
		DataList.m_dataListCache.clear();
	}

    public static void clearDataListFromCache(Long dataListKey) {
		DataList.m_dataListCache.remove(dataListKey);
    }

	public static void cacheDataList(DataList dataList) {
		DataList.m_dataListCache.put(dataList.getDataListKey(), dataList);
	}

	public DataList findByDataListKey(Long dataListKey) {
		// The key is written into the SQL text, so a null key gives "= null", which matches no row
		// and returns null.
		return findOneBySQL("select * from data_list where data_list_key = " + dataListKey, new String[] {});
	}

	/**
	 * Returns the stored value of this list's item whose value equals oldValue exactly, or null
	 * when none does.
	 */
	public String findExactMatch(String oldValue) {
		DataListItem item = new DataListItem(m_context).findOneBySQL("select * from data_list_item where data_list_key = ? "
				+ " and item_value = ? "
				+ " limit 1 ", new String[] { "" + getDataListKey(), oldValue });
		if (item == null) {
			return null;
		}
		return item.getItemValue();
	}

	public List<String> search(String query) {
		// FTS prefix match on item values, the query taken as one phrase without its double quotes:
		// query "ab" gives "\"ab*\"".
		String sql = "\"" + query.replace("\"", "") + "*\"";
		List<DataListItem> items = new DataListItem(m_context)
				.findBySQL("select * from data_list_item where item_value match ? and data_list_key = ? "
						+ " order by item_value collate nocase "
						+ " limit 100 ", new String[] { sql, "" + getDataListKey() });
		List<String> result = new ArrayList<String>();
		for (DataListItem item : items) {
			result.add(item.getItemValue());
		}
		return result;
	}

	public List<String> getValues() throws Exception {
		if (m_values != null) {
			return m_values;
		}

		// Built once from getDataListItems and kept; clearCache drops it together with the item
		// list it was copied from.
		m_values = new ArrayList<String>();
		List<DataListItem> dataListItems = getDataListItems();
		if (dataListItems !=null) {
			for (DataListItem dataListItem : dataListItems) {
				String s = dataListItem.getItemValue();
				m_values.add(s);
			}
		}
		return m_values;
	}

	public DataListItem addDataListItem(String item) throws Exception {
		DataListItem dataListItem = new DataListItem(m_context);
		dataListItem.setDataListKey(getDataListKey());
		dataListItem.setItemValue(item);
		// The new item is not put into m_dataListItems or m_values, so clearCache must run before
		// getDataListItems or getValues will show it.
		dataListItem.save();
		return dataListItem;
	}

	public List<DataListItem> getDataListItems() throws Exception {
		if (m_dataListItems != null) {
			return m_dataListItems;
		}
		m_dataListItems = new DataListItem(m_context).findByDataList(getDataListKey());
		return m_dataListItems;
	}

	public void clearCache() {
		m_dataListItems = null;
		m_values = null;
	}

	protected List<DataListItem> m_dataListItems;
	protected List<String> m_values;
}
