/*
 * Keeps one record per subject key in the subject_binder table and stores that subject's binder as
 * encrypted JSON in a file named by the key. setSubjectBinder encrypts and writes the file at
 * once. getSubjectBinder reads and decrypts it on first use and caches the result in
 * m_subjectBinder. The table row is written separately by save. updateSubjectBinderRecord ties
 * both together, and deleteOldSubjectBinders removes rows and files older than a cutoff.
 */
package io.peltenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdatra.util.Util;

import io.peltenor.android.util.AppUtil;
import io.peltenor.webservice.data.SubjectBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubjectBinderRecord extends SubjectBinderRecordProperties {
	
	public SubjectBinderRecord(Context context) {
		super(context);
	}

	public SubjectBinderRecord(Context context, Cursor cursor) {
		super(context, cursor);
	}

	public void createIndexes(SQLiteDatabase db) {
		db.execSQL("create index subject_key on subject_binder (subject_key)");
	}

	public SubjectBinderRecord findBySubjectKey(Long subjectKey) {
		return findOneBySQL("select * from subject_binder where subject_key = ?",
						new String[] { subjectKey.toString() });
	}

	public static void writeUtf8StringIntoFile(String fileName, String string) throws Exception {
		File file = new File(fileName);
		// Parent directories are made only for paths that contain "/"; an existing file is
		// overwritten.
		if (fileName.indexOf("/") > -1) {
			File dir = new File(fileName.substring(0, fileName.lastIndexOf("/")));
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		writer.write(string);
		writer.close();
	}

	public static String readUtf8File(String fileName) throws Exception {
		File file = new File(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		String line;
		// readLine drops line terminators and the lines are passed to Util.join with "\n", so the
		// returned text may differ from the file in its line endings.
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
	    reader.close();
		return Util.join("\n", lines);
	}
	
	protected String getJsonEncryptedFileName() {
		// Each subject key gets its own file, directly in the app's files directory.
		return (m_context.getFilesDir().getPath() + "/" + getSubjectKey());
	}
	
	public SubjectBinder getSubjectBinder() throws Exception {
		// The cached binder is returned even if the subject key has changed since it was loaded.
		if (m_subjectBinder != null) {
			return m_subjectBinder;
		}
		String encryptedJson = readUtf8File(getJsonEncryptedFileName());
		m_subjectBinder = SubjectBinder.createFromJson(SubjectBinder.aesDecrypt(AppUtil.getSecurityToken(),AppUtil.getSalt(),encryptedJson));
		return m_subjectBinder;
	}

	public void setSubjectBinder(SubjectBinder subjectBinder) throws Exception {
		m_subjectBinder = subjectBinder;
		String encryptedJson = SubjectBinder.aesEncrypt(AppUtil.getSecurityToken(),AppUtil.getSalt(), subjectBinder.toJson());
		writeUtf8StringIntoFile(getJsonEncryptedFileName(), encryptedJson);
	}
	
    public void deleteOldSubjectBinders(Date oldestDate) {
		SQLiteDatabase db = m_db.getWritableDatabase();
		db.beginTransaction();
		try {
			// The cutoff is compared as text, which follows time order for values in
			// CrioDb.DATE_FORMAT's fixed-width layout.
			db.execSQL("delete from subject_binder where last_sync_date < ?",
			      new String[] {
	                     CrioDb.formatDate(oldestDate)
                      });
			// The transaction is marked successful before the file loop, so a failure while
			// deleting files is logged but the row deletion still commits.
			db.setTransactionSuccessful();

		    // Remove stored binder files that are older than the cutoff date
		    File[] fileList = new File(m_context.getFilesDir().getPath()).listFiles();
		    for (File file : fileList) {
		        // Binder files are named by their subject key; other files are left alone.
		        if (file.isFile() && file.getName().matches("\\d+") && (file.lastModified() < oldestDate.getTime())) {
		            file.delete();
		        }
		    }
		}
		catch (Exception ex) {
			Log.d("SubjectBinderRecord", "Error while trying to delete old binders: "+ex);
		}
		finally {
			db.endTransaction();
		}
    }

	public static void updateSubjectBinderRecord(Context context, SubjectBinder subjectBinder, Date lastSyncDate) throws Exception {
	    SubjectBinderRecord record = new SubjectBinderRecord(context).findBySubjectKey(subjectBinder.getSubject().getSubjectKey());
	    if (record == null) {
	        record = new SubjectBinderRecord(context);
	    }
	    // Set before setSubjectBinder, whose file name is built from the subject key.
	    record.setSubjectKey(subjectBinder.getSubject().getSubjectKey());
	    record.setSubjectBinderLastUpdated(subjectBinder.getSubjectBinderLastUpdated());
	    record.setSubjectBinder(subjectBinder);
	    record.setLastSyncDate(lastSyncDate);
	    record.setLastSyncAttempt(lastSyncDate);
	    record.save();
	}

	protected SubjectBinder m_subjectBinder;
}
