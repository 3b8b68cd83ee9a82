package com.valdatra.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Sets up, queries and shuts down DBCP database connection pools.
 */
public class DatabasePool
{
    /**
     * The main method shows an example of how to use a database pool.
     * @param args
     */
    public static void main(String[] args)
    {
        // Setup the driver
        System.out.println("Setting up driver.");
        try
        {
            // Driver loading errors are only printed; the run carries on to the query.
            new Database().loadDrivers();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("Done.");

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        
        try
        {
            // Create the database connection
            System.out.println("Creating connection.");
            // The dbcp URL prefix plus a pool name selects the pool registered under that name, so
            // "mysql" must be registered before this call.
            connection = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + "mysql");

            // Create the database statement
            System.out.println("Creating statement.");
            statement = connection.createStatement();

            // Execute the SQL statement
            System.out.println("Executing statement.");
            // The SQL text is taken from the second command-line argument; args[0] is not read
            // here.
            resultSet = statement.executeQuery(args[1]);

            // Display the query results
            System.out.println("Results:");
            // JDBC columns are 1-based, so the loop runs from 1 to the column count inclusive.
            int numcols = resultSet.getMetaData().getColumnCount();
            while (resultSet.next())
            {
                for (int i = 1; i <= numcols; i++)
                {
                    System.out.print("\t" + resultSet.getString(i));
                }
                System.out.println("");
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Clean up the database resources
            if (resultSet != null)
                try
                {
                    // Resources close in reverse order of creation, each with its own empty catch,
                    // so one failed close does not skip the ones after it.
                    resultSet.close();
                }
                catch (Exception e)
                {
                }
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                }
            if (connection != null)
                try
                {
                    connection.close();
                }
                catch (Exception e)
                {
                }
        }

        // Print out the current statistics
        try
        {
            // Printed after the connection is closed, which returns it to the pool, so it counts
            // as idle rather than active.
            printDriverStats("mysql");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Closing the pool comes last because the stats call above reads from it.
            shutdownDriver("mysql");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the driver.
     *
     * @param poolName
     * @param connectURI
     * @throws Exception
     */
    public static void setupDriver(String poolName, String connectURI, String username, String password, String validationQuery, int maxActive, int maxIdle, long maxWait) throws Exception
    {
        //
        // First, we'll create a ObjectPool that serves as the
        // actual pool of connections.
        //
        // We'll use a GenericObjectPool instance, although
        // any ObjectPool implementation will suffice.
        //
        ObjectPool connectionPool = new GenericObjectPool(null);

        ((GenericObjectPool)connectionPool).setMaxActive(maxActive);
        ((GenericObjectPool)connectionPool).setMaxIdle(maxIdle);
        ((GenericObjectPool)connectionPool).setMaxWait(maxWait);

        //
        // You should ensure the pool is valid before opening new connections
        //
        ((GenericObjectPool)connectionPool).setTestOnBorrow(true);

        //
        // Next, we'll create a ConnectionFactory that the
        // pool will use to create Connections.
        // We'll use the DriverManagerConnectionFactory,
        // using the given connect string.
        //
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI, username, password);

        //
        // Now we'll create the PoolableConnectionFactory, which wraps
        // the "real" Connections created by the ConnectionFactory with
        // the classes that implement the pooling functionality.
        //
        PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null, validationQuery, false, true);

        //
        // Finally, we create the PoolingDriver itself,
        // passing in the object pool we created.
        //
        Class.forName("org.apache.commons.dbcp.PoolingDriver");
        // The pool is created without a factory because the PoolableConnectionFactory constructor
        // installs itself as the pool's factory. Loading PoolingDriver registers it with
        // DriverManager, so getDriver on the dbcp prefix returns that instance. With testOnBorrow
        // set, each borrowed connection is checked with validationQuery; new connections default
        // to read-write with auto-commit on.
        PoolingDriver driver = (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");

        //
        // Update the database pool with the database alias name
        //
        driver.registerPool(poolName, connectionPool);
    }

    /**
     * Prints the driver statistics.
     *
     * @throws Exception
     */
    public static void printDriverStats(String poolName) throws Exception
    {
        PoolingDriver driver = (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");
        // The cast holds for pools built by setupDriver; the statistics getters below exist on
        // GenericObjectPool, not on ObjectPool.
        GenericObjectPool connectionPool = (GenericObjectPool)driver.getConnectionPool(poolName);

        System.out.println("NumActive: " + connectionPool.getNumActive());
        System.out.println("MaxActive: " + connectionPool.getMaxActive());

        System.out.println("NumIdle: "   + connectionPool.getNumIdle());
        System.out.println("MaxIdle: "   + connectionPool.getMaxIdle());

        System.out.println("MaxWait: "  + connectionPool.getMaxWait());
    }

    /**
     * Gets the pool.
     *
     * @param poolName
     * @throws Exception
     */
    public static GenericObjectPool getConnectionPool(String poolName) throws Exception
    {
        PoolingDriver driver = (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");
        // Same cast as printDriverStats, so callers get the GenericObjectPool setters and
        // statistics.
        return (GenericObjectPool)driver.getConnectionPool(poolName);
    }

    /**
     * Shuts down the driver.
     *
     * @param poolName
     * @throws Exception
     */
    public static void shutdownDriver(String poolName) throws Exception
    {
        PoolingDriver driver = (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");
        // Removes the pool name from the driver and closes the pool; later connects with this name
        // no longer resolve to it.
        driver.closePool(poolName);
    }
}
