package com.valdatra.database;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks that each configured database pool can be queried.
 */
public class CheckDatabase
{
    /**
     * Logger is declared but unused in main; results go to standard output.
     */
    private static Logger m_log = Config.getLogger(CheckDatabase.class);

    /**
     * Runs a simple query against every configured database pool and prints the result.
     * 
     * @param args
     *            no arguments needed
     */
    public static void main(String args[])
    {
        // Load the configuration
        Config.getInstance();
        // Config.getInstance() above is called before any property read so the configuration is
        // loaded first.
        System.out.println("Loaded configuration for host: "+Config.getHostName());
        System.out.println("Default database pool: "+Config.getProperty("database.defaultPool"));
        System.out.println("Read only pool: "+Config.getProperty("database.defaultReadOnlyPool"));

        // Pool names come from the comma-separated database.pools property; each name keys its own
        // url and user properties below.
        List<String> databasePools = Util.split(",", Util.toSingleSpace(Config.getProperty("database.pools", "")));
        for (String databasePool : databasePools)
        {
            String url = Config.getProperty("database.pool." + databasePool + ".url");
            String username = Config.getProperty("database.pool." + databasePool + ".user");

            // Any exception from the test query is caught per pool, so one failing pool does not
            // stop the others being checked.
            Database database = new Database(databasePool);
            try
            {
                // Check the connection
                database.executeQuery("select 1").next();

                // Successful
                System.out.println("Checking " + databasePool + ": Success ("+url+")");
            }
            catch (Exception e)
            {
                // Failed; the password is masked
                System.out.println("Checking " + databasePool + ": Failed ("+url+" using "+username+"/****, "+e+")");
            }
            finally
            {
                // Closed in finally so each pool's Database is released whether the query
                // succeeded or failed.
                database.close();
            }
        }
    }
}
