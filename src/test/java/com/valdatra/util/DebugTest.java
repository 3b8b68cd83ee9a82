/*
 * Checks Debug's log output. Lines go to the file named by debuglogfile in /application.ini as
 * "[timestamp]: text". alert also writes the exception and each stack frame as separate
 * timestamped lines. Two tests load Debug afresh in their own class loaders to see how it behaves
 * when switched off and when application.ini cannot be found.
 */
package com.valdatra.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;

/**
 * Debug writes timestamped lines to the file named in /application.ini.
 */
public class DebugTest
{
    /**
     * The log path is read from the same application.ini resource Debug uses, so the test finds
     * the same file.
     */
    private static String logged() throws Exception
    {
        Properties ini = new Properties();
        ini.load(DebugTest.class.getResourceAsStream("/application.ini"));
        return Util.readFileIntoString(ini.getProperty("debuglogfile"));
    }

    @Test
    public void writesTimestampedLines() throws Exception
    {
        // nanoTime makes the text unique, so the match finds this call's line and not one left by
        // an earlier run.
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
        // Everything from this call's line onward is checked, so older entries in the log cannot
        // affect the match.
        String tail = log.substring(log.indexOf(line));
        assertTrue(tail.matches("(?s)" + line + "\\n\\[[^\\]]+\\]: java.lang.IllegalStateException: no token\\n"
            + "\\[[^\\]]+\\]:     at com.valdatra.util.DebugTest.*"));
    }

    @Test
    public void switchedOffWritesNothingFromTheFirstCall() throws Exception
    {
        File dir = java.nio.file.Files.createTempDirectory("debug").toFile();
        File log = new File(dir, "off.log");
        // debuglog=0 and debuglogalert=0 switch off both kinds of output.
        Util.writeStringIntoFile(dir + "/application.ini", "debuglogfile=" + log + "\ndebuglog=0\ndebuglogalert=0\n");
        // a fresh Debug class that reads this application.ini
        ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(),
            Debug.class.getProtectionDomain().getCodeSource().getLocation() }, ClassLoader.getPlatformClassLoader());
        // A new Debug class runs its static setup again and reads the temporary application.ini.
        // The platform class loader is the parent, so the Debug class already loaded for the test
        // is not reused.
        Class debug = loader.loadClass(Debug.class.getName());
        debug.getMethod("log", String.class).invoke(null, "logged");
        debug.getMethod("alert", String.class).invoke(null, "alerted");

        // Neither log nor alert wrote to the file, even on their first call.
        assertEquals("", Util.readFileIntoString(log));
    }

    @Test
    public void withoutApplicationIniLinesGoToStandardError() throws Exception
    {
        // a fresh Debug class that finds no application.ini
        ClassLoader loader = new URLClassLoader(new URL[] { Debug.class.getProtectionDomain().getCodeSource().getLocation() },
            ClassLoader.getPlatformClassLoader()) {
            public URL findResource(String name)
            {
                // Hiding application.ini makes Debug fall back to standard error.
                return name.equals("application.ini") ? null : super.findResource(name);
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try {
            loader.loadClass(Debug.class.getName()).getMethod("log", String.class).invoke(null, "no ini");
        } finally {
            // Standard error is restored even if the reflective call throws, so later tests print
            // normally.
            System.setErr(err);
        }
        assertTrue(out.toString().contains("]: no ini"));
    }
}
