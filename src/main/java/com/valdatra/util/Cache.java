/*
 * Provides a process-wide in-memory cache whose entries carry a store time and expire lazily when
 * read. It also provides a file cache that serializes objects to "<dir><name>.object" and uses the
 * file's modification time as its age. The cache directory comes from cache.directory, falling
 * back to /tmp/cache/, and is set up on first file access by initCacheDir. The default age limit
 * comes from cache.refresh_millis and falls back to 60000 ms.
 */
package com.valdatra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Cache {

	private static Logger				m_log				= Config.getLogger(Cache.class);
	private static long					m_refreshMillis		= -1;
	private static Hashtable			m_cache				= new Hashtable();
	private static Hashtable			m_lastCachedTime	= new Hashtable();
	private static String				m_cacheDir			= null;
	private static Boolean				isInitialized		= Boolean.FALSE;

	private Cache() {
		// do nothing
	}

	public static void initCacheDir() {
		if (isInitialized.equals(Boolean.FALSE)) {
			Config.getInstance();
			m_cacheDir = Config.getProperty("cache.directory");
			// The name is appended directly to this path, so a configured directory needs a
			// trailing separator.
			if (m_cacheDir == null || "".equals(m_cacheDir))
				m_cacheDir = "/tmp/cache/";
			File cacheDir = new File(m_cacheDir);
			if (!cacheDir.exists())
				cacheDir.mkdir();
			isInitialized = Boolean.TRUE;
		}
	}

	public static Integer getInteger(String objectName) {
		return (Integer) getObject(objectName);
	}

	/**
	 * -1 marks the value as not yet read, so after the first call the property is not looked up
	 * again.
	 */
	public static long getDefaultRefreshMillis() {
		if (m_refreshMillis != -1)
			return m_refreshMillis; // avoid property file lookup, efficiency
		Config.getInstance();
		String refreshStr = Config.getProperty("cache.refresh_millis");
		try {
			// A missing or unparsable property throws here and leads to the 60000 ms default.
			m_refreshMillis = new Long(refreshStr);
			return m_refreshMillis;
		} catch (Exception e) {
			m_log.debug("Cache refresh rate not defined correctly in application.ini, using default 60000ms: " + e.toString());
			m_refreshMillis = 60000;
			return m_refreshMillis;
		}
	}

	public static Integer getInteger(String objectName, long milliseconds) {
		return (Integer) getObject(objectName, milliseconds);
	}

	public static void setInteger(String objectName, Integer i) {
		setObject(objectName, i);
	}

	public static Object getObject(String objectName) {
		return getObject(objectName, getDefaultRefreshMillis());
	}

	public static Object getObject(String objectName, long milliseconds) {
		if (m_cache.containsKey(objectName)) {
			Long lastCachedTime = (Long) m_lastCachedTime.get(objectName);
			// An entry without a store time is treated as just stored and is returned.
			if (lastCachedTime == null)
				lastCachedTime = new Long(System.currentTimeMillis());

			// Expiry is strict. An entry stored at 1000 and read at 1600 with a limit of 500 is
			// 600 old, so it is removed and null is returned.
			if ((new Long(System.currentTimeMillis()) - lastCachedTime) > milliseconds) {
				m_lastCachedTime.remove(objectName);
				m_cache.remove(objectName);
				return null;
			} else {
				return m_cache.get(objectName);
			}
		}

		return null;
	}

	public static void setObject(String objectName, Object object) {
		m_cache.put(objectName, object);
		m_lastCachedTime.put(objectName, new Long(System.currentTimeMillis()));
	}

	/**
	 * Only the value is removed; the leftover time is overwritten by the next setObject.
	 */
	public static void removeObject(String objectName) {
		m_cache.remove(objectName);
	}

	public static Object getSerializedObject(String objectName, long milliseconds) {
		initCacheDir();
		try {
			File objFile = new File(m_cacheDir + objectName + ".object");

			if (!objFile.exists()) {
				return null;
			}

			// The same strict age rule applies to the file's modification time, and an expired
			// file is deleted.
			if ((System.currentTimeMillis() - objFile.lastModified()) > milliseconds) {
				removeSerializedObject(objectName);
				return null;
			}

			m_log.debug("Getting serialized object: " + m_cacheDir + objectName + ".object");

			FileInputStream fis = new FileInputStream(m_cacheDir + objectName + ".object");
			ObjectInputStream ois = new ObjectInputStream(fis);

			Object response = ois.readObject();

			ois.close();
			fis.close();

			return response;

		} catch (Exception e) {
			m_log.error("Can't get serialized object: " + e.toString());
		}
		return null;
	}

	public static void setSerializedObject(String objectName, Object object) {
		initCacheDir();
		try {

			FileOutputStream fos = new FileOutputStream(m_cacheDir + objectName + ".object");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {
			// Write errors are logged and not thrown, so callers cannot tell that the object was
			// not stored.
			m_log.error("Can't set serialized object (" + object.getClass() + "): " + e.toString());
		}
	}

	public static void removeSerializedObject(String objectName) {
		initCacheDir();
		try {
			File obj = new File(m_cacheDir + objectName + ".object");
			if (!obj.exists())
				return;
			obj.delete();
		} catch (Exception e) {
			m_log.error("Unable to delete serialized object (" + m_cacheDir + objectName + "): " + e.toString());
		}
	}
}
