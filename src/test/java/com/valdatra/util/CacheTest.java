/*
 * Checks the two stores of Cache: objects held in memory, which expire after cache.refresh_millis,
 * and serialised objects written as files under cache.directory, which are read back only while
 * newer than a given age. It also checks that stale files are deleted, that an object that cannot
 * be serialised is never returned, and the integer helpers.
 */
package com.valdatra.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * Cache: objects with expiry in memory, serialised objects in cache.directory.
 */
public class CacheTest
{
    @Test
    public void objectExpiresAndSerialisedObjectIsReadBackAndRemoved() throws Exception
    {
        // Config is loaded first so the shortened refresh time is not replaced when it loads
        // later.
        Config.getInstance();
        Config.setProperty("cache.refresh_millis", "200");
        Vector visits = new Vector();
        visits.add("09:00 Smith");

        Cache.setObject("visits", visits);
        // The in-memory store hands back the same instance; after 300 ms, longer than the 200 ms
        // refresh, it is gone.
        assertSame(visits, Cache.getObject("visits"));
        Thread.sleep(300);
        assertNull(Cache.getObject("visits"));

        Cache.setSerializedObject("visits", visits);
        // Read back from disk, the result is only equal to the original, not the same object.
        assertEquals(visits, Cache.getSerializedObject("visits", 60000));
        Cache.removeSerializedObject("visits");
        assertNull(Cache.getSerializedObject("visits", 60000));
    }

    @Test
    public void staleOrUnserialisableObjectsAreNotReturned() throws Exception
    {
        Cache.setSerializedObject("old", "x");
        // The file name is cache.directory, then the key, then ".object".
        File file = new File(Config.getProperty("cache.directory") + "old.object");
        file.setLastModified(System.currentTimeMillis() - 10000);
        // A file ten seconds old is past the 5000 ms limit, so nothing is returned and the file is
        // deleted.
        assertNull(Cache.getSerializedObject("old", 5000));
        assertFalse(file.exists());

        Cache.setSerializedObject("thread", new Object());
        // A plain Object is not Serializable, so nothing comes back.
        assertNull(Cache.getSerializedObject("thread", 60000));
        Cache.removeSerializedObject("thread");

        Cache.setInteger("count", Integer.valueOf(3));
        assertEquals(Integer.valueOf(3), Cache.getInteger("count", 60000));
        Cache.removeObject("count");
        assertNull(Cache.getInteger("count", 60000));
    }
}
