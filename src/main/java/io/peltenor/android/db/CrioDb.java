/*
 * Opens the app's single SQLite database, creates its tables, and supplies the date-to-text
 * conversion that the record classes use for date columns. getCrioDb hands every record class the
 * same helper. onCreate builds each table through createDatabaseTable on a record made with a null
 * context, and any version change reruns onCreate.
 */
package io.peltenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdatra.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrioDb extends SQLiteOpenHelper {

	/**
	 * Created by the first getCrioDb call from that caller's context; the contexts passed on later
	 * calls are ignored.
	 */
	protected static CrioDb m_crioDb;

	private CrioDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static CrioDb getCrioDb(Context context) {
		if (m_crioDb == null) {
			m_crioDb = new CrioDb(context);
		}
		return m_crioDb;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    new DataList(null).createDatabaseTable(db);
	    new DataListItem(null).createDatabaseTable(db);
	    new UserRecord(null).createDatabaseTable(db);
		new SubjectBinderRecord(null).createDatabaseTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// createDatabaseTable drops each table before it creates it, so the data_list and
		// data_list_item tables come back empty after any version change.
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

    public static Date parseDate(String string) {
        // Blank text, or text not in DATE_FORMAT, gives null rather than an error.
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            return sdf.parse(string);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String result = sdf.format(date);
        return result;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

	public static List<String> showTables(Context context) {
		List<String> result = new ArrayList<String>();
		SQLiteDatabase db = CrioDb.getCrioDb(context).getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sqlite_master where type = ?", new String[] { "table" });
		while (cursor.moveToNext()) {
			// Each entry is one table's CREATE statement from the sql column, passed through
			// Util.join as a one-element list.
			String sql = cursor.getString(cursor.getColumnIndex("sql"));
			List<String> strings = new ArrayList<String>();
			strings.add(sql);

			String s = Util.join(", ", strings);										
			result.add(s);
		}
		cursor.close();
		return result;
	}
	
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "crio.db";
	protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
