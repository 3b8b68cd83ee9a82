/*
 * Reads system properties that name a database pool, a comma-separated table list, an output
 * directory, a one-file flag and three date/time patterns. For each table it selects every row and
 * writes one SQL insert statement per row, either into a file named after the table or into a
 * single export.sql. Each non-null column value is rendered according to its JDBC type, and null
 * columns are left out of both the column list and the value list. Columns of other types are
 * gathered in an error list that is logged at the end. Any exception stops the rest of the export.
 */
package com.valdatra.database;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Exports a database to the file system.
 */
public class ExportDatabase
{
    /**
     * Appended after every column name and every value; its length is subtracted later to trim the
     * trailing separator, and to undo a column name whose type is not handled.
     */
    private static final String COMMA = ", ";
    private static final String NEWLINE = "\n";
    private static Logger m_log = Config.getLogger(ExportDatabase.class);

    /** The parameters. */
    public static Boolean m_outputToOneFile  = Util.getBooleanFromString(System.getProperty("outputToOneFile"));
    /**
     * These properties are read once, when the class initializes, so they must be set before the
     * class is first used.
     */
    public static String m_outputDir = System.getProperty("outputDir");
    public static String m_exportDatabase = System.getProperty("exportDatabase");
    /**
     * Passed through Util.toSingleSpace and then split on commas to get the table names.
     */
    public static String m_exportTables = System.getProperty("exportTables");

    /** The formatting objects */
    private static DateFormat m_formatDate = new SimpleDateFormat(System.getProperty("dateFormat"));
    /**
     * The patterns come from the dateTimeFormat and timeFormat system properties; these formatters
     * and the date one are shared by the format methods below.
     */
    private static DateFormat m_formatDateTime = new SimpleDateFormat(System.getProperty("dateTimeFormat"));
    private static DateFormat m_formatTime = new SimpleDateFormat(System.getProperty("timeFormat"));

    /**
     * Export the database tables to SQL files, either one per table or a single file.
     *
     * @param args
     */
    public static void main( String args[])
    {
        // Get all the tables
        List<String> tables = Util.split(",", Util.toSingleSpace(m_exportTables));
        m_log.debug("Exporting database ("+m_exportDatabase+") tables ("+m_exportTables+")");

        // Execute the queries
        Database database = new Database(m_exportDatabase);
        Iterator<String> tableIter = tables.iterator();
        String table = null;
        // Collects one "table-column unknown type." entry per unhandled column of each row, across
        // all tables.
        Vector<String> errors = new Vector<String>();
        // In one-file mode this stream is opened once, before the loop; otherwise it is reassigned
        // to a new file for each table.
        FileOutputStream out = null;
        try
        {
            // Create a single file for all the tables
            if (m_outputToOneFile.equals(Boolean.TRUE))
            {
                File outputFile = new File(m_outputDir+"/export.sql");
                out = new FileOutputStream(outputFile);
            }

            // Loop through all the tables in the database
            while (tableIter.hasNext())
            {
                // Export the table
                table = tableIter.next();

                // Create a file for the table
                if (m_outputToOneFile.equals(Boolean.FALSE))
                {
                    // A table named orders, for example, is written to outputDir/orders.sql.
                    File outputFile = new File(m_outputDir+"/"+table+".sql");
                    out = new FileOutputStream(outputFile);
                }

                // Execute the query
                ResultSet results = database.executeQuery("select * from "+table);
                int total = 0;
                // Only true for the first row of each table, so the type of each column is logged
                // once per table, not once per row.
                boolean debug = true;
                while (results.next())
                {
                    // Get the insert statement
                    StringBuffer insertStatement = new StringBuffer("insert into "+table+" (");
                    StringBuffer valuesStatement = new StringBuffer(" values (");

                    // Write out all the values
                    ResultSetMetaData metaData = results.getMetaData();
                    // JDBC columns are numbered from 1, so i+1 is used for every metadata and
                    // value lookup.
                    for (int i=0; i<metaData.getColumnCount(); i++)
                    {
                        // Get column info
                        String column = metaData.getColumnName(i+1);
                        int columnType = metaData.getColumnType(i+1);
                        // The string form only decides whether the value is null and supplies the
                        // text for character columns; other types are read again with a typed
                        // getter.
                        String value = results.getString(i+1);

                        // Write the insert statement and the values
                        if (value != null)
                        {
                            insertStatement.append(column);
                            insertStatement.append(COMMA);

                            switch (columnType)  {
                            case java.sql.Types.TINYINT:  //tinyint, 0,1
                            case java.sql.Types.BIGINT:
                            case java.sql.Types.INTEGER:
                            {
                                if (debug)  m_log.debug(column+": INT "+columnType);
                                // Tiny, big and regular integer columns all go through getLong and
                                // are written unquoted.
                                valuesStatement.append(results.getLong(i+1));
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.NUMERIC:
                            case java.sql.Types.DECIMAL:  //DECIMAL(4,2)
                            {
                                if (debug)  m_log.debug(column+": DECIMAL "+columnType);
                                // NUMERIC and DECIMAL are written through the double's string
                                // form, so a stored 12.50 comes out as 12.5.
                                valuesStatement.append(results.getDouble(i+1));
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.CHAR:  //CHAR(1) 'Y','N'
                            case java.sql.Types.VARCHAR:  //VARCHAR(255)
                            {
                                if (debug)  m_log.debug(column+": STRING "+columnType);
                                // Quotes are doubled before wrapping, so O'Brien is written as
                                // 'O''Brien'.
                                valuesStatement.append("'"+escapeString(value)+"'");
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.DOUBLE:  //DOUBLE(10,2)
                            {
                                if (debug)  m_log.debug(column+": DOUBLE "+columnType);
                                valuesStatement.append(results.getDouble(i+1));
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.DATE:
                            {
                                if (debug)  m_log.debug(column+": DATE "+columnType);
                                java.sql.Date sqlDate = results.getDate(i+1);
                                valuesStatement.append("'"+formatDate(sqlDate)+"'");
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.TIME:
                            {
                                if (debug)  m_log.debug(column+": TIME "+columnType);
                                java.sql.Time sqlTime = results.getTime(i+1);
                                valuesStatement.append("'"+formatTime(sqlTime)+"'");
                                valuesStatement.append(COMMA);
                                break;
                            }
                            case java.sql.Types.TIMESTAMP:
                            {
                                if (debug)  m_log.debug(column+": DATETIME "+columnType);
                                java.sql.Timestamp sqlTimestamp = results.getTimestamp(i+1);
                                valuesStatement.append("'"+formatTimestamp(sqlTimestamp)+"'");
                                valuesStatement.append(COMMA);
                                break;
                            }
                            default:
                                // An unhandled type is recorded in errors and its column is taken
                                // out of the insert again; the export continues with the next column.
                                m_log.error("Unknown type: "+columnType);
                                errors.add(table+"-"+column+" unknown type.");
                                // Removes the column name and separator that were appended above;
                                // for a column named notes that is 5 + 2 = 7 characters. No value
                                // is added, so the two lists stay the same length.
                                insertStatement.setLength(insertStatement.length() - column.length() - COMMA.length());
                                break;
                            }
                        }
                    }

                    // Write the insert statement and values
                    String sql = insertStatement.toString();
                    String values = valuesStatement.toString();
                    // Both buffers lose their last ", " before being joined: "insert into t (a, b,
                    // " and " values (1, 'x', " become "insert into t (a, b)  values (1, 'x');".
                    out.write((sql.substring(0, sql.length() - COMMA.length())+") "+values.substring(0, values.length() - COMMA.length())+");").getBytes());
                    out.write(NEWLINE.getBytes());

                    total += 1;
                    debug = false;
                }
                // A blank line separates each table's block of inserts.
                out.write(NEWLINE.getBytes());
                out.flush();

                m_log.debug("Exported table ("+table+"): "+total+" total records");
            }

            // Log the results
            if (errors.size() > 0)
            {
                m_log.info("Errors during export: "+Util.join("\n   -", errors));
            }
            else
            {
                m_log.info("Exported tables with no errors");
            }
        }
        catch (Exception e)
        {
            // The table variable still holds the table being exported when the failure happened,
            // and it is null if the failure came before the first table.
            m_log.error("Fatal error: "+table, e);
        }
    }

    /**
     * Escapes single quotes in strings.
     */
    public static String escapeString(String string)
    {
        // The map is rebuilt on every call and holds the single rule of replacing one quote with
        // two.
        Hashtable<String, String> replacements = new Hashtable<String, String>();
        replacements.put("'", "''");

        return TokenReplacer.searchReplaceString(string, replacements);
    }

    /**
     * Formats a date to be exported to the database file.
     *
     * @param date
     * @return
     */
    public static String formatDate(java.sql.Date date)
    {
        // Uses the pattern from the dateFormat system property, which is read once at class
        // initialization.
        return m_formatDate.format(date);
    }

    /**
     * Formats a time to be exported to the database file.
     *
     * @param date
     * @return
     */
    public static String formatTime(java.sql.Time date)
    {
        // Uses the timeFormat pattern; the parameter is a java.sql.Time despite its name.
        return m_formatTime.format(date);
    }

    /**
     * Formats a timestamp to be exported to the database file.
     *
     * @param timestamp
     * @return
     */
    public static String formatTimestamp(java.sql.Timestamp timestamp)
    {
        // Uses the dateTimeFormat pattern for TIMESTAMP columns.
        return m_formatDateTime.format(timestamp);
    }
}
