package com.valdatra.database;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This is the database interface.
 */
public class Database
{

  /**
   * Type of sequence used to return unique id's from the table.
   */
  public static final String S_SEQUENCE_TYPE_AUTOINCREMENT = "autoincrement";
  
  /**
   * Type of sequence used to return unique id's from the table.
   */
  public static final String S_SEQUENCE_TYPE_MYSQL = "mysql";
  
  /**
   * The default database, if we are using static methods.
   */
  private static String m_defaultDatabase = null;

  /**
   * The logging area.
   */
  private static Logger m_log = Config.getLogger( Database.class );

  /**
   * The loaded database drivers.
   */
  protected static boolean m_loadedDrivers = false;

  /**
   * The table of queries we are tracking metrics for
   */
  public static Hashtable m_databaseQueryMetrics = new Hashtable();

  /**
   * The result set iterator.
   */
  protected ResultSet m_resultset;

  /**
   * The JDBC connection.
   */
  protected Connection m_conn;
  
  /**
   * The JDBC prepared statement.
   */
  protected PreparedStatement  m_statement;

  /**
   * If the connection is initialized.
   */
  protected boolean m_initialized = false;

  /**
   * Do we need to filter bind parameters, or has someone handled this themselves?
   */
  protected boolean m_isQueryBindParameterFilteringOn = true;

  /**
   * Do we need to filter bind parameters, or has someone handled this themselves?
   */
  protected boolean m_isUpdateBindParameterFilteringOn = true;

  /**
   * The database alias.
   */
  protected String m_alias;

  /**
   * List of sequence numbers to be used for inserting new records.
   */
  static public Hashtable m_currentSequenceNumber;

  /**
   * List of sequence numbers to be used for inserting new records.
   */
  static public Hashtable m_lastLoadedSequenceNumber;

  /**
   * The static block loads the drivers once per class load, through a throwaway instance. That
   * instance's constructor already reads the default pool from Config.
   */
  static
  {
    new Database().loadDrivers();
    m_currentSequenceNumber = new Hashtable();
    m_lastLoadedSequenceNumber = new Hashtable();
  }

  /**
   * Database constructor.  The alias is filled in as the default database.
   */
  public Database()
  {
    m_alias = defaultDatabase();
  }

  /**
   * Database constructor.
   * 
   * @param alias The database alias.
   */
  public Database( String alias )
  {
    m_alias = alias;
  }

  /**
   * Return our current query counts 
   */
  static public Hashtable getDatabaseQueryMetrics( String alias )
  {
    // The first lookup for an alias creates its table and stores it. Later calls get the same
    // table back.
    Hashtable h = (Hashtable)m_databaseQueryMetrics.get( alias );
    if ( h == null )
      h = new Hashtable();
    m_databaseQueryMetrics.put( alias, h );
    return h;
  }
  
  /**
   * Return our current query counts 
   */
  public Hashtable getQueryMetrics()
  {
    return getDatabaseQueryMetrics( getDatabaseAlias() );
  }
  
  /**
   * Set the default database alias.
   */
  static public void setDefaultDatabase( String s )
  {
    m_defaultDatabase = s;
  }

  /**
   * Get the database alias.
   * @return the alias
   */
  public String getDatabaseAlias()
  {
    return m_alias;
  }

  /**
   * Get the default database.
   * 
   * @return the alias.
   */
  public String defaultDatabase()
  {
    // The configured default is read once and cached in a static field shared by all instances.
    // setDefaultDatabase replaces it.
    if ( m_defaultDatabase == null )
    {
      m_defaultDatabase = Config.getInstance().getProperty( "database.defaultPool" );
    }
    
    return m_defaultDatabase;
  }

  /**
   * Open the connection if it is not open yet, retrying up to ten times on failure.
   */
  protected void init()
  {
    // Nothing is done once a connection is open, so repeated calls to init are cheap. close()
    // clears the flag so that the next call reconnects.
    if ( !m_initialized )
    {
      try
      {
        long time = System.currentTimeMillis();
        m_conn = getNewConnection();
        time = System.currentTimeMillis() - time;
        
        // Connections that take longer than 2000 ms are logged at error level but are still used.
        if ( (time > 2000) )
        {          
          m_log.error( Thread.currentThread().hashCode() + ", " + m_conn.hashCode() + ":connection took " + time );
        }      
      }
      catch( Exception e )
      {
        try
        {
          m_log.error( "Can't get connection (" + m_alias + ") trying again: " + e.toString());
          m_conn = null;

          // Up to ten more attempts are made, with no pause between them. The loop stops at the
          // first non-null connection.
          for( int i = 0; i < 10; i++ )
          {
            try
            {
              long time = System.currentTimeMillis();
              m_conn = getNewConnection();
              time = System.currentTimeMillis() - time;              
              
              if ( (time > 2000) )
              {          
                m_log.error( Thread.currentThread().hashCode() + ":connection took " + time );
              }         
            }
            catch( Exception f )
            {
              m_log.error( "Can't get connection trying again: " + f.toString());
            }

            if ( m_conn != null )
            {
              break;
            }
          }
        }
        catch( Exception f )
        {
          m_log.error( "Can't create connection: " + f.toString());
          return;
        }
      }

      try
      {
        m_initialized = ( m_conn != null );
        m_log.debug( "connection opened: " + m_alias );
      }
      catch( Exception e )
      {
        m_log.error( "Can't create connection: " + e.toString());
      }

    }
  }

  /**
   * Load the JDBC drivers from the configuration file and set up a pool for each
   * name listed in database.pools.
   */
  public void loadDrivers()
  {
    if ( m_loadedDrivers )
    {
      return;
    }

    try
    {
      // database.pools is a comma-separated list of pool names. Each name becomes the alias used
      // in getNewConnection.
      List<String> pools = Util.split( ",", Util.toSingleSpace( Config.getInstance().getProperty( "database.pools", "" ) ) );

      for( String poolName : pools )
      {
        // Blank entries, such as one left by a trailing comma, are logged and skipped.
        if ( Util.isBlankOrNull( poolName ) )
        {
          m_log.debug("No Pools defined: ");
        }
        else
        {
          String key = "database.pool." + poolName;
          // When no driver is configured for a pool, the Oracle driver class name is used.
          String drivers = Config.getInstance().getProperty( key + ".driver", "oracle.jdbc.driver.OracleDriver" );

          try
          {
            Class.forName( drivers ).newInstance();

            String connectURI = Config.getProperty(key + ".url");
            String username = Config.getInstance().getProperty( key + ".user" );
            String password = Config.getInstance().getProperty( key + ".password" );
            // Defaults when a pool sets none: maxconn 100, maxidle 20, maxwait 1000, and
            // validation query "select 1".
            Integer maxActive = Util.toInteger( Config.getInstance().getProperty( key + ".maxconn" ), new Integer(100) );
            Integer maxIdle = Util.toInteger( Config.getInstance().getProperty( key + ".maxidle" ), new Integer(20) );
            Long maxWait= Util.toLong( Config.getInstance().getProperty( key + ".maxwait" ), new Long(1000) );
            String validationQuery= Util.toString( Config.getInstance().getProperty( key + ".validationQuery" ), "select 1" );
            
            DatabasePool.setupDriver( poolName, connectURI, username, password, validationQuery, maxActive, maxIdle, maxWait );
          }
          catch( Throwable t )
          {
            m_log.error( "Unable to load driver: " + drivers );
          }
        }
      }
      // The flag is set only after the whole list has been processed. An exception while reading
      // or splitting the list leaves it false, so a later call tries again.
      m_loadedDrivers = true;
    }
    catch( Exception e )
    {
      m_log.error( "Unable to initialize DB pools" + e.toString());
    }
  }

  /**
   * Set to true if we are going to filter the parameters. See
   * Bindable for more information.
   * 
   * @param filterOn
   *          Whether to filter bind parameters.
   */
  public void setIsQueryBindParameterFilteringOn( boolean filterOn )
  {
    m_isQueryBindParameterFilteringOn = filterOn;
  }

  /**
   * Return whether we are filtering the bind parameters.
   * 
   * @return Whether we are filtering the bind parameters.
   */
  public boolean getIsQueryBindParameterFilteringOn()
  {
    return m_isQueryBindParameterFilteringOn;
  }

  /**
   * Set to true if we are going to filter the parameters. See
   * Bindable for more information.
   * 
   * @param filterOn
   *          Whether to filter bind parameters.
   */
  public void setIsUpdateBindParameterFilteringOn( boolean filterOn )
  {
    m_isUpdateBindParameterFilteringOn = filterOn;
  }

  /**
   * Return whether we are filtering the bind parameters.
   * 
   * @return Whether we are filtering the bind parameters.
   */
  public boolean getIsUpdateBindParameterFilteringOn()
  {
    return m_isUpdateBindParameterFilteringOn;
  }

  /**
   * Prepare a callable statement.
   * 
   * @return The newly prepared statement.
   * @param sql The SQL string
   * @exception java.sql.SQLException If an error occurs.
   */
  public CallableStatement prepareCall( String sql ) throws SQLException
  {
    init();
    return m_conn.prepareCall( sql );
  }

  /**
   * Prepare a callable statement.
   * 
   * @return The newly prepared statement.
   * @param sql The SQL string
   * @param values The parameters
   * @exception java.sql.SQLException If an error occurs.
   */
  public CallableStatement prepareCall( String sql, Object[] values ) throws SQLException
  {
    init();
    CallableStatement s = m_conn.prepareCall( sql );
    // Values bind to positions 1 through n in array order, and the array must not be null.
    for( int i = 0; i < values.length; i++ )
    {
      s.setObject( i + 1, values[i] );
    }
    return s;
  }

  /**
   * Get the connection, opening it if needed.
   * 
   * @return The connection.
   */
  public Connection getConnection()
  {
    init();    
    return m_conn;
  } 
  
  /**
   * Convert an sql.date to a date.
   * 
   * @param sqlDate
   *          The original sql date.
   * @return The new date.
   */
  static public Date toDate( java.sql.Date sqlDate )
  {
    // sqlDate must not be null. Only the millisecond value is copied.
    return new Date(sqlDate.getTime());
  }

  /**
   * Convert an sql.timestamp to a date.
   * 
   * @param sqlTime
   *          The original sql timestamp.
   * @return The new date.
   */
  static public Date toDate( Timestamp sqlTime )
  {
    return new Date(sqlTime.getTime());
  }

  /**
   * Return a fully resolved array of data based on the query passed in.
   * 
   * @param alias
   *          The database alias.
   * @param sql
   *          The SQL.
   * @param bindparams
   *          The bind parameters.
   * @exception Exception
   *              If there is a failure.
   */
  static public Object[][] getRecords( String alias, String sql, Object[] bindparams ) throws Exception
  {
    // A separate instance is used and is always closed after reading. Rows are fully copied, so
    // the data stays usable after the close.
    Database db = new Database( alias );    
    Vector v = new Vector();    

    try
    {
      ResultSet rs = db.executeQuery( sql, bindparams );     

      // A null result set gives null, an empty one gives a zero-length array, and a SQLException
      // while reading is reported and thrown.
      if ( rs == null )
      {
        return null;
      }

      ResultSetMetaData metadata = rs.getMetaData();
      int columns = metadata.getColumnCount();

      while( rs.next() )
      {
        Object[] o = new Object[columns];

        for( int j = 0; j < columns; j++ )
        {
          o[j] = rs.getObject( j + 1 );
        }

        v.addElement( o );
      }
      
    }
    catch( SQLException sqle )
    {
      db.reportException(sqle, sql, bindparams );
      throw sqle;
    }
    finally
    {
      db.close();
    }
    
    Object[][] data = new Object[v.size()][];
    v.copyInto( data );
    return data;   
  }

  /**
   * Return a fully resolved integer based on the query passed in, using this database's alias.
   * 
   * @param sql The SQL.
   * @param bindparams The bind parameters.
   * @exception Exception
   *              If there is a failure.
   */
  public Integer getInteger( String sql, Object[] bindparams ) throws Exception
  {
    return getInteger( getDatabaseAlias(), sql, bindparams );
  }

  /**
   * Return a fully resolved integer based on the query passed in.
   * 
   * @param alias The database alias.
   * @param sql The SQL.
   * @param bindparams The bind parameters.
   * @exception Exception If there is a failure.
   */
  public Integer getInteger( String alias, String sql, Object[] bindparams ) throws Exception
  {
    // This opens its own Database on the given alias and closes it afterwards. It returns the
    // first column of the first row, or null when there are no rows.
    Database d = new Database( alias );
    Integer i = null;
    try
    {
      ResultSet rs = d.executeQuery( sql, bindparams );
      if ( rs != null )
      {
        if ( rs.next() )
        {
          i = new Integer( rs.getInt( 1 ) );
        }
      }
    }
    finally
    {
      d.close();
    }

    return i;
  }

  /**
   * Log a failed call together with its bind parameters.
   */
  public void reportException( Exception ex, String sql, Object[] bindparams )
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "Unable to execute call (" );
    sb.append( sql );
    sb.append( ")" );

    if ( bindparams != null )
    {
      sb.append( " using bind_params(" );
      for( int i = 0; i < bindparams.length; i++ )
      {
        if ( i > 0 )
        {
          sb.append( ", " );
        }

        if ( bindparams[i] == null )
        {
          sb.append( "ERROR-NULL" );
        }
        else
        {
          sb.append( bindparams[i].toString() );
        }
      }
      sb.append( ")" );
    }

    sb.append( ": " ).append( ex.toString() );
    m_log.debug( sb.toString() );
  }

  /**
   * Execute a stored procedure call.
   * 
   * @param sql
   *          The SQL for the sproc.
   * @exception Exception
   *              If the call fails.
   */
  public void executeCall( String sql ) throws Exception
  {
    executeCall( sql, new Object[0] );
  }

  /**
   * Execute a stored procedure call.
   * 
   * @param sql
   *          The SQL for the sproc.
   * @param bind
   *          The bind parameters.
   * @exception Exception
   *              If the call fails.
   */
  public void executeCall( String sql, Object[] bind ) throws Exception
  {
    // Failures are logged at debug level and thrown. The statement is closed but the connection
    // stays open.
    init();

    CallableStatement stmt = null;

    try
    {
      stmt = m_conn.prepareCall( sql );
      for( int i = 0; i < bind.length; i++ )
      {
    	stmt.setObject( i+1, bind[i] );    	 
      }      

      m_log.debug( "Execute call: " + sql );

      stmt.execute();
    }
    catch( Exception e )
    {
      reportException( e, sql, bind );
      throw e;
    }
    finally
    {
      if ( stmt != null )
      {
        try
        {
          stmt.close();
        }
        catch( SQLException e )
        {
          m_log.error( "Cannot close Callable statment. " + e.toString() );
        }
      }
    }
  }

  /**
   * Execute an SQL query string.
   * 
   * @param sql
   *          The SQL to prepare.
   * @return The results.
   * @exception Exception
   *              If there is a failure.
   */
  public ResultSet executeQuery( String sql ) throws Exception
  {
    return executeQuery( sql, new Object[0] );
  }

  /**
   * Execute an SQL query string.
   * 
   * @param sql
   *          The SQL to prepare.
   * @param vbind
   *          The bind parameters.
   * @return The results.
   * @exception Exception
   *              If there is a failure.
   */
  public ResultSet executeQuery( String sql, Vector vbind ) throws Exception
  {
    Object[] bind = new Object[vbind.size()];
    for( int j = 0; j < vbind.size(); j++ )
    {
      bind[j] = vbind.elementAt( j );
    }

    return executeQuery( sql, bind );
  }

  /**
   * Execute an SQL query string.
   * 
   * @param sql
   *          The SQL to prepare.
   * @param bindparams
   *          The bind parameters.
   * @return The results.
   * @exception Exception
   *              If there is a failure.
   */
  public ResultSet executeQuery( String sql, Object[] bindparams ) throws Exception
  {
    // This holds the raw SQL until metrics tracking replaces it with the lowercased, trimmed form.
    // The error message shows whichever form it holds at that moment.
    String patternForKey = sql;
    
    init();

    // A null bind array is treated as no parameters and is sent through the one-argument overload.
    if ( bindparams == null )
    {
      return executeQuery( sql );
    }

    ResultSet rs = null;

    try
    {
      // A failed prepare is taken to mean a stale connection. The connection is closed, reopened
      // and the prepare is tried once more, and a second failure propagates.
      try
      {
        m_statement = m_conn.prepareStatement( sql );
      }
      catch( Exception e )
      {
        try
        {
          m_log.error( "Connection stale: getting new connection/statement: " + e.toString());
          close();
          init();
          m_statement = m_conn.prepareStatement( sql );
        }
        catch( Exception f )
        {
          throw f;
        }
      }

      for( int i = 0; i < bindparams.length; i++ )
      {
        Object value = bindparams[i];
        // Any java.util.Date, including its SQL subclasses, is bound as a Timestamp so the time of
        // day is kept.
        if ( value instanceof Date )
        {
          m_statement.setTimestamp( i + 1, new Timestamp( ((Date)value).getTime() ) );
        }
        else
        {
          m_statement.setObject( i + 1, value );
        }
      }

      
      
      // Timing happens only when one of the two properties is present. Logging needs
      // logQueriesLongerThan to be non-blank, and metrics need trackQueryMetrics to equal "1".
      if ( (Config.getProperty( "database.logQueriesLongerThan") != null) || (Config.getProperty( "database.trackQueryMetrics") != null) )
      {      
        long time = System.currentTimeMillis();
        rs = m_statement.executeQuery();
        time = System.currentTimeMillis() - time;
        
        if ( !Util.isBlankOrNull( Config.getProperty( "database.logQueriesLongerThan" ) ) )
        {          
          StringBuffer sb = new StringBuffer();
          sb.append( "Query (" + getDatabaseAlias() + "): " + sql );

          if ( bindparams != null )
          {
            sb.append( " using bind_params(" );
            for( int i = 0; i < bindparams.length; i++ )
            {
              if ( i > 0 )
              {
                sb.append( ", " );
              }

              if ( bindparams[i] == null )
              {
                sb.append( "ERROR-NULL" );
              }
              else
              {
                sb.append( bindparams[i].toString() );
              }
            }

            sb.append( ")" );
          }
          
          sb.append( ", query took: " + time + " ms" );         

          // Queries slower than the configured limit are logged at info level, the rest at debug
          if ( Util.toLong( Config.getProperty( "database.logQueriesLongerThan" ), Util.S_LONG_ZERO ) < time )
          {
            m_log.info( sb.toString() );
          }
          else
          {
            m_log.debug( sb.toString() );
          }
        }
        
        if ( "1".equals( Config.getProperty( "database.trackQueryMetrics") ) )
        {
          // Metrics are keyed by the lowercased, trimmed SQL, so "SELECT 1 " and "select 1" share
          // one QueryMetric. Bind values are not part of the key.
          patternForKey = sql.toLowerCase().trim();
          Hashtable metrics = getQueryMetrics();
          QueryMetric qm = (QueryMetric)metrics.get( patternForKey );
          if ( qm == null )
            metrics.put( patternForKey, new QueryMetric( getDatabaseAlias(), patternForKey, time ) );
          else
            qm.addQuery(time);
        }        
      }
      else
      {
        rs = m_statement.executeQuery();
      }       
    }
    catch( Exception e )
    {
      StringBuffer sb = new StringBuffer();

      sb.append( "Unable to execute query (" );
      sb.append( patternForKey );
      sb.append( ")" );

      if ( bindparams != null )
      {
        sb.append( " using bind_params(" );
        for( int i = 0; i < bindparams.length; i++ )
        {
          if ( i > 0 )
          {
            sb.append( ", " );
          }

          if ( bindparams[i] == null )
          {
            sb.append( "ERROR-NULL" );
          }
          else
          {
            sb.append( bindparams[i].toString() );
          }
        }

        sb.append( ")" );
      }

      sb.append( ": " ).append( e.toString() );
      m_log.error( sb.toString(), e );
      throw new Exception( sb.toString(), e );
    }

    // The result set is returned open, and m_statement and m_conn stay open behind it. The caller
    // must call close(), which invalidates the result set.
    return rs;
  }

  /**
   * Execute an SQL update string.
   * 
   * @param sql
   *          The SQL to prepare.
   * @return The number of records changed.
   * @exception Exception
   *              If there is a failure.
   */
  public int executeUpdate( String sql ) throws Exception
  {
    return executeUpdate( sql, new Object[0] );
  }

  /**
   * Execute an SQL update string.
   * 
   * @param sql
   *          The SQL to prepare.
   * @param vbind
   *          The bind parameters.
   * @return The number or records changed.
   * @exception Exception
   *              If there is a failure.
   */
  public int executeUpdate( String sql, Vector vbind ) throws Exception
  {
    Object[] bind = new Object[vbind.size()];
    for( int j = 0; j < vbind.size(); j++ )
    {
      bind[j] = vbind.elementAt( j );
    }

    return executeUpdate( sql, bind );
  }

  /**
   * Execute an SQL update string. The connection is closed afterwards.
   * 
   * @param sql
   *          The SQL to prepare.
   * @param bind
   *          The bind parameters.
   * @return The number or records changed.
   * @exception Exception
   *              If there is a failure.
   */
  public int executeUpdate( String sql, Object[] bind ) throws Exception
  {
    String patternForKey = sql;
    
    int noOfRecordsUpdated = 0;
    init();
    Vector lobs = new Vector();

    try
    {

      try
      {
        m_statement = m_conn.prepareStatement( sql );
      }
      catch( Exception e )
      {
        try
        {
          m_log.error( "Connection stale: getting new connection/statement: " + e.toString());
          close();
          init();
          m_statement = m_conn.prepareStatement( sql );
        }
        catch( Exception f )
        {
          throw f;
        }
      }

      for( int i = 0; i < bind.length; i++ )
      {
        // Bindable values bind themselves and are checked before every other type. Those that are
        // also Lobbable are kept for after the update.
        if ( bind[i] instanceof com.valdatra.database.Bindable )
        {
          ((Bindable)bind[i]).bind( m_statement, i + 1 );

          if ( bind[i] instanceof com.valdatra.database.Lobbable )
          {
            lobs.addElement( bind[i] );
          }
        }
        else if ( bind[i] instanceof Date )
        {
          m_statement.setTimestamp( i + 1, new Timestamp( ((Date)bind[i]).getTime() ) );
        }
        else if ( bind[i] instanceof NullDate )
        {
          m_statement.setDate( i + 1, null );
        }
        else if ( bind[i] instanceof NullInteger )
        {
          m_statement.setNull( i + 1, Types.INTEGER );
        }
        else if ( bind[i] instanceof NullLong )
        {
          m_statement.setNull( i + 1, Types.BIGINT );
        }
        else if ( bind[i] instanceof NullFloat )
        {
          m_statement.setNull( i + 1, Types.FLOAT );
        }
        else if ( bind[i] instanceof NullBigDecimal )
        {
          m_statement.setNull( i + 1, Types.DECIMAL );
        }
        else if ( bind[i] instanceof NullObject )
        {
          m_statement.setObject( i + 1, null );
        }
        else
        {
          m_statement.setObject( i + 1, bind[i] );
        }
      }      

      if ( (Config.getProperty( "database.logQueriesLongerThan") != null)  || (Config.getProperty( "database.trackQueryMetrics") != null) )
      {      
        long time = System.currentTimeMillis();
        noOfRecordsUpdated = this.m_statement.executeUpdate();
        time = System.currentTimeMillis() - time;
        
        if ( !Util.isBlankOrNull( Config.getProperty( "database.logQueriesLongerThan" ) ) )
        {          
          StringBuffer sb = new StringBuffer();
          sb.append( "Update (" + getDatabaseAlias() + "): " + sql );

          if ( bind != null )
          {
            sb.append( " using bind_params(" );
            for( int i = 0; i < bind.length; i++ )
            {
              if ( i > 0 )
              {
                sb.append( ", " );
              }

              if ( bind[i] == null )
              {
                sb.append( "ERROR-NULL" );
              }
              else
              {
                sb.append( bind[i].toString() );
              }
            }

            sb.append( ")" );
          }

          // Updates slower than the configured limit are logged at info level, the rest at debug
          if ( Util.toLong( Config.getProperty( "database.logQueriesLongerThan" ), Util.S_LONG_ZERO ) < time )
          {
            m_log.info( sb.toString() );
          }
          else
          {
            m_log.debug( sb.toString() );
          } 
        }
        
        if ( "1".equals( Config.getProperty( "database.trackQueryMetrics") ) )
        {
          patternForKey = sql.toLowerCase().trim();
          Hashtable metrics = getQueryMetrics();
          QueryMetric qm = (QueryMetric)metrics.get( patternForKey );
          if ( qm == null )
            metrics.put( patternForKey, new QueryMetric( getDatabaseAlias(), patternForKey, time ) );
          else
            qm.addQuery(time);
        }      
      }
      else
      {
        noOfRecordsUpdated = this.m_statement.executeUpdate();       
      }                  

      // LOB work runs after the update succeeds and before the finally block closes the
      // connection. It runs on this same instance.
      Enumeration elems = lobs.elements();
      while( elems.hasMoreElements() )
      {
        ((Lobbable)elems.nextElement()).lob( this );
      }
    }
    catch( Exception e )
    {
      StringBuffer sb = new StringBuffer();

      sb.append( "Unable to execute update (" );
      sb.append( patternForKey );
      sb.append( ")" );
      if ( bind != null )
      {
        sb.append( " using bind_params(" );
      }

      if ( bind != null )
      {
        for( int i = 0; i < bind.length; i++ )
        {
          if ( bind[i] == null )
          {
            sb.append( "ERROR-NULL" );
          }
          else
          {
            sb.append( bind[i].toString() );
          }
          sb.append( ", " );
        }
      }
      sb.append( ": " ).append( e.toString() );
      m_log.error( sb.toString(), e );
      throw new Exception( sb.toString(), e );
    }
    finally
    {
      // Every update closes the statement and connection, even on success. Any result set this
      // instance returned earlier is no longer usable.
      close();
    }

    return noOfRecordsUpdated;
  }

  /**
   * Get the statement for our processing.
   * 
   * @return The prepared statement.
   */
  public PreparedStatement getStatement()
  {
    return m_statement;
  }

  /**
   * Closes the connection.
   * 
   */
  public void close()
  {
    // Closing happens only when initialized. If an exception is thrown part way, m_initialized
    // stays true.
    if ( m_initialized )
    {
      try
      {
        if ( m_resultset != null )
        {
          m_resultset.close();
        }

        if ( m_statement != null )
        {
          this.m_statement.close();
        }

        m_log.debug( "connection closed: " + this.m_alias );
        if ( !this.m_conn.isClosed() )
        {
          this.m_conn.close();
        }
        m_initialized = false;
      }
      catch( Exception e )
      {
        m_log.error( "Unable to close connection" + e.toString());
      }
    }
  }

  /**
   * Finalize
   */
  @Override
  protected void finalize()
  {
    // This is a fallback for instances that were never closed. It closes them and logs that this
    // happened.
    if ( m_initialized )
    {
      close();
      m_log.debug( "CONNECTION NOT CLOSED PROPERLY" );
    }
  }

  /**
   * Create an insert statement from a hash
   */
  public int insert( String table, Hashtable values ) throws Exception
  {
    StringBuffer k = new StringBuffer();
    StringBuffer vv = new StringBuffer();
    Object[] params = new Object[values.size()];
    int i = 0;

    // Columns and placeholders are built in one enumeration pass, so params stay in step with the
    // ?s whatever order the Hashtable gives. The table name and keys go into the SQL text as
    // given, and only the values are bound.
    for( Enumeration e = values.keys(); e.hasMoreElements(); )
    {
      if ( i > 0 )
      {
        k.append( ", " );
        vv.append( ", " );
      }

      String key = (String)e.nextElement();
      k.append( key );
      vv.append( "?" );

      params[i] = values.get( key );

      i++;
    }

    String sql = new StringBuffer().append( "insert into " ).append( table ).append( " (" ).append( k.toString() ).append(
      ") values (" ).append( vv.toString() ).append( ")" ).toString();
    return executeUpdate( sql, params );
  }

  /**
   * Create an insert statement from a hash
   */
  public int delayedInsert( String table, Hashtable values ) throws Exception
  {
    StringBuffer k = new StringBuffer();
    StringBuffer vv = new StringBuffer();
    Object[] params = new Object[values.size()];
    int i = 0;

    for( Enumeration e = values.keys(); e.hasMoreElements(); )
    {
      if ( i > 0 )
      {
        k.append( ", " );
        vv.append( ", " );
      }

      String key = (String)e.nextElement();
      k.append( key );
      vv.append( "?" );

      params[i] = values.get( key );

      i++;
    }

    // "insert delayed" is MySQL syntax.
    String sql = new StringBuffer().append( "insert delayed into " ).append( table ).append( " (" ).append( k.toString() ).append(
      ") values (" ).append( vv.toString() ).append( ")" ).toString();
    return executeUpdate( sql, params );
  }

  /**
   * Create an update statement from a hash
   */
  public int update( String table, Hashtable values, String clause, Object[] clauseparams ) throws Exception
  {
    StringBuffer set = new StringBuffer();
    // The SET values come first, then clauseparams, matching the order of the ?s in the SQL.
    // clauseparams must not be null.
    Object[] params = new Object[values.size() + clauseparams.length];
    int i = 0;

    for( Enumeration e = values.keys(); e.hasMoreElements(); )
    {
      if ( i > 0 )
      {
        set.append( ", " );
      }

      String key = (String)e.nextElement();
      set.append( key ).append( " = ?" );

      params[i] = values.get( key );

      i++;
    }

    for( int j = 0; j < clauseparams.length; j++, i++ )
    {
      params[i] = clauseparams[j];
    }

    String sql = new StringBuffer().append( "update " ).append( table ).append( " set " ).append( set.toString() ).append(
      " where " ).append( clause ).toString();
    return executeUpdate( sql, params );
  }

  /**
   * Retrieve the sequence number to be used for records, taking it from a batch loaded
   * earlier while numbers remain.
   */
  public long getSequenceNumber(String sequence) throws Exception
  {
    synchronized ( m_currentSequenceNumber )
    {
      // The batch state lives in static tables keyed only by sequence name, so every instance and
      // every alias shares it, under the lock of m_currentSequenceNumber. A batch is used only when
      // batchLoadSequenceNumbers has stored a last value for this name.
      Long last = (Long)m_lastLoadedSequenceNumber.get(sequence);
      Long current;

      if ( last != null )
      {
        current = (Long)m_currentSequenceNumber.get(sequence);
        // Numbers from current up to last minus one are handed out one per call. For example, with
        // first 601 and last 701, calls return 601 through 700.
        if ( current < last )
        {
          m_currentSequenceNumber.put(sequence, new Long(current + 1));
          return current;
        }      
      }

      // When no batch is left, one fresh number is fetched and stored as current. The last-loaded
      // value is left as it was.
      current = new Long(getSequenceNumber(sequence, 1));
      m_currentSequenceNumber.put( sequence, current );
      return current;
    }
  }

  /**
   * Retrieve the sequence number to be used for records from the MySQL sequence table.
   * 
   * @throws Exception
   */
  public long getSequenceNumber( String sequence, long increment ) throws Exception
  {      
    return getMysqlSequenceNumber(sequence, increment);
  }

  /**
   * Reserve a batch of sequence numbers to be used for records.
   */
  public void batchLoadSequenceNumbers(String sequence, long increment) throws Exception
  {
    synchronized ( m_currentSequenceNumber )
    {
      // The number returned after adding increment is the top of the reserved range, so the batch
      // runs from top - increment + 1 to top. Last is one past it and is not handed out here.
      Long first = new Long(getSequenceNumber(sequence, increment) - increment + 1);
      Long last = new Long(first + increment);
      m_lastLoadedSequenceNumber.put(sequence, last);
      m_currentSequenceNumber.put(sequence, first);
    }
  }
  
  /**
   * Retrieve the oracle sequence number to be used for records
   * 
   * @throws Exception
   */
  public long getOracleSequenceNumber( String sequence, long increment ) throws Exception
  {
    init();
    try
    {
      // For a batch, the first nextval is taken, the step is raised to increment, the sequence is
      // advanced once and the step is reset to 1. For example, with nextval 100 and increment 50,
      // this returns 100 and the next nextval is 151.
      if ( increment > 1 ) // incrementing
      {
        // The column is read by the name "nextval", so the select must expose it under that label.
        ResultSet result = executeQuery( "select " + sequence + ".nextval from dual" );
        result.next();
        long start = result.getLong( "nextval" );

        executeQuery( "alter sequence " + sequence + " increment by " + increment );
        executeQuery( "select " + sequence + ".nextval from dual" );
        executeQuery( "alter sequence " + sequence + " increment by 1" );

        return start;
      }
      else
      {
        ResultSet result = executeQuery( "select " + sequence + ".nextval from dual" );
        result.next();
        return result.getLong( "nextval" );
      }
    }
    catch( Exception e )
    {
      m_log.error( "Unable to get sequence for (" + sequence + "): " + e.toString(), e );
      throw e;
    }
  }
  
  public Connection getNewConnection() throws Exception
  {
    // The URL names the commons-dbcp pooling driver, with the alias as the pool name. The alias
    // must match a name listed in database.pools.
    return DriverManager.getConnection( "jdbc:apache:commons:dbcp:" + m_alias );
  }
  
  /**
   * Retrieve the sequence number to be used for records.
   * 
   * This increments the row of the sequence table with LAST_INSERT_ID and reads the new number back
   * as the generated key. If no row exists for the sequence yet, one is inserted.
   */
  public long getMysqlSequenceNumber(String sequence, long increment) throws Exception
  {
    Database newDb = new Database(this.m_alias);
    Connection conn = null;
    ResultSet results = null;
    // LAST_INSERT_ID(expr) stores the new value on this connection so it comes back as the
    // generated key. For example, a row at 500 with increment 1 becomes 501 and 501 is returned.
    // The increment is written into the SQL text, so it must be a number the caller controls.
    String SQL = "UPDATE sequence_table set sequence_value = LAST_INSERT_ID(sequence_value + " + increment + ") WHERE sequence_name = ?";
    PreparedStatement st = null;

    try
    {
      // MySQL keeps LAST_INSERT_ID per connection. The update and the key read therefore run on
      // one connection of their own, kept apart from m_conn and closed in the finally block.
      conn = this.getNewConnection();
      st = conn.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
      st.setString(1, sequence);

      if (st.executeUpdate() > 0) 
      {
        // row changed, get new number.
        results = st.getGeneratedKeys();
        results.next();
        return results.getLong(1);
      }
      
      // No rows changed, create a new row in sequence table based on name passed in.
      long retryGetNewNumber = increment + 1000;
      // newDb is a second Database on the same alias. executeUpdate closes its connection, and the
      // finally block closes it again, which does nothing once it is no longer initialized.
      newDb.executeUpdate("insert into sequence_table (sequence_name, sequence_value) values (?, " + retryGetNewNumber + ")", new Object[] { sequence });
      return retryGetNewNumber;      
    }
    catch( Exception f )
    {
      m_log.error( "Unable to get sequence for (" + sequence + "): " + f.toString(), f );
      throw f;
    }
    finally
    {
      if ( results != null )
      {
        results.close();
      }
      if ( st != null )
      {
        st.close();
      }

      if ( conn != null && !conn.isClosed() )
      {
        conn.close();
      }      
      
      newDb.close();
    }
  }

  /**
   * Convert a multi-value string to a vector.
   * 
   * @param s
   *          The string.
   * @return The vector.
   */
  static public Vector getVectorFromMVString( String s )
  {
    Vector v = new Vector();
    // The multi-value format is "~a~b~", and "~~" or null means empty. For example, "~red~blue~"
    // gives [red, blue]. Elements must not contain "~".
    if ( (s == null) || "~~".equals( s ) )
    {
      return v;
    }
    
    StringTokenizer st = new StringTokenizer( s, "~" );    
    while( st.hasMoreTokens() )
    {
      String temp = st.nextToken();
      if ( (temp == null) || "".equals( temp ) )
      {
        continue;
      }

      v.addElement( temp );
    }
    
    return v;
  }

  /**
   * Convert a vector to a multi-value string.
   * 
   * @param v
   *          The vector.
   * @return The string.
   */
  static public String getMVStringFromVector( Vector v )
  {
    // An empty or null vector gives "~~" so that the parse methods read it back as empty.
    if ( (v == null) || (v.size() < 1) )
    {
      return "~~";
    }
    

    StringBuffer s = new StringBuffer();
    
    for( int i = 0; i < v.size(); i++ )
    {
      s.append( "~" ).append( (String)v.elementAt( i ) );
    }

    s.append( "~" );
    return s.toString();
  }

  /**
   * Convert a multi-value string to a hashtable.
   * 
   * @param s
   *          The string.
   * @return The hashtable.
   */
  static public Hashtable getHashtableFromMVString( String s )
  {
    Hashtable h = new Hashtable();
    if ( (s == null) || "~~".equals( s ) )
    {
      return h;
    }

    StringTokenizer st = new StringTokenizer( s, "~" );
    // Every key maps to the same Long 1, so duplicate tokens collapse into one entry.
    Long l = new Long( 1 );

    while( st.hasMoreTokens() )
    {
      String temp = st.nextToken();
      if ( (temp == null) || "".equals( temp ) )
      {
        continue;
      }

      h.put( temp, l );
    }
    
    return h;
  }

  /**
   * Convert a hashtable to a multi-value string.
   * 
   * @param h
   *          The hashtable.
   * @return The string.
   */
  static public String getMVStringFromHashtable( Hashtable h )
  {
    if ( (h == null) || (h.size() < 1) )
    {
      return "~~";
    }

    StringBuffer s = new StringBuffer();

    // Key order follows the Hashtable enumeration, not insertion order.
    for( Enumeration e = h.keys(); e.hasMoreElements(); )
    {
      s.append( "~" ).append( (String)e.nextElement() );
    }
    
    s.append( "~" );
    return s.toString();
  }

  /**
   * Create keyword search string
   * 
   * @param dbfield
   *          The field to be queried.
   * @param value
   *          The value of the search.
   * @param ret
   *          The query buffer to append to.
   * @param bind
   *          The vector of bind parameters.
   */
  static public void createKeywordSearch( String dbfield, String value, StringBuffer ret, Vector bind )
  {
    // The value is bound as given, so the caller supplies any wildcards. The match ignores case.
    ret.append( "LOWER(" + dbfield + ") like LOWER(?)" );
    bind.addElement( value );
  }

  /**
   * Create multi-value search string
   * 
   * @param dbfield
   *          The field to be queried.
   * @param value
   *          The value of the search.
   * @param ret
   *          The query buffer to append to.
   * @param bind
   *          The vector of bind parameters.
   */
  static public void createMVSearch( String dbfield, String value, StringBuffer ret, Vector bind )
  {
    ret.append( dbfield + " like ?" );
    // The value is wrapped as "%value%", so any stored string containing it matches.
    bind.addElement( "%" + value + "%" );
  }

  static public String convertDateToString( Date date )
  {
    return "test";

  }

  /**
   * Dump basic information
   */
  public static String dumpInfo()
  {
    return "";
  }

  /**
   * @return returns an empty string if null passed in otherwise returns input string
   */
  public static String nullString( String s )
  {
    return (s == null ? "" : s);
  }

}
