package com.valdatra.util;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/**
 * U3: Debug writes timestamped lines to the file named in /application.ini.
 */
public class DebugTest
{
    private static String logged() throws Exception
    {
        Properties ini = new Properties();
        ini.load(DebugTest.class.getResourceAsStream("/application.ini"));
        return Util.readFileIntoString(ini.getProperty("debuglogfile"));
    }

    @Test
    public void writesTimestampedLines() throws Exception
    {
        String line = "visit started " + System.nanoTime();
        Debug.log(line);
        assertTrue(logged().matches("(?s).*\\n?\\[[^\\]]+\\]: " + line + "\\n.*"));
    }

    @Test
    public void alertWritesTheStackTraceLineByLine() throws Exception
    {
        String line = "sync failed " + System.nanoTime();
        Debug.alert(line, new IllegalStateException("no token"));
        String log = logged();
        String tail = log.substring(log.indexOf(line));
        assertTrue(tail.matches("(?s)" + line + "\\n\\[[^\\]]+\\]: java.lang.IllegalStateException: no token\\n"
            + "\\[[^\\]]+\\]:     at com.valdatra.util.DebugTest.*"));
    }
}
