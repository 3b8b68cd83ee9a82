/*
 * Runs three command-line programs in-process and checks what they print or write. The export
 * settings reach ExportDatabase only through system properties, which are set once before any
 * test, together with two tables filled with known rows. run swaps System.out for a buffer so a
 * main's printed text can be searched. The export test runs ExportDatabase twice, toggling its
 * static one-file flag between runs.
 */
package com.valdatra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdatra.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabasePool's main, CheckDatabase and ExportDatabase, run as their mains.
 */
public class DatabaseProgramsTest
{
    /**
     * A fresh temporary directory per run, so files from earlier runs can't satisfy the export
     * assertions.
     */
    private static File s_outputDir;

    @BeforeClass
    public static void setUpExport() throws Exception
    {
        s_outputDir = Files.createTempDirectory("export").toFile();
        System.setProperty("exportDatabase", "valdatra");
        // Comma-and-space separated; the one-file export below expects the tables in this order.
        System.setProperty("exportTables", "test_export, test_export_b");
        System.setProperty("outputDir", s_outputDir.getPath());
        // These patterns fix the text of the dates and times in the expected insert statements
        // below, such as '2024-01-02 03:04:05'.
        System.setProperty("dateFormat", "yyyy-MM-dd");
        System.setProperty("dateTimeFormat", "yyyy-MM-dd HH:mm:ss");
        System.setProperty("timeFormat", "HH:mm:ss");
        Database db = new Database();
        db.executeUpdate("CREATE TABLE IF NOT EXISTS test_export (id INT PRIMARY KEY, name VARCHAR(30), "
            + "price DECIMAL(6,2), born DATE, seen DATETIME, at_time TIME, note VARCHAR(30))");
        db.executeUpdate("CREATE OR REPLACE TABLE test_export_b (id BIGINT PRIMARY KEY, flag BIT(1))");
        // Both tables are emptied even when they already existed, so each run exports exactly the
        // rows inserted next.
        db.executeUpdate("DELETE FROM test_export");
        db.executeUpdate("DELETE FROM test_export_b");
        // The doubled quote in 'O''Brien' and the NULL note are checked in the expected output:
        // the quote comes back doubled and the null column is left out of the statement.
        db.executeUpdate("INSERT INTO test_export VALUES (1, 'O''Brien', 12.50, '2024-01-02', '2024-01-02 03:04:05', '03:04:05', NULL)");
        // 5000000000 is above the int range, so the BIGINT key must be exported whole; the second
        // row's flag is NULL.
        db.executeUpdate("INSERT INTO test_export_b VALUES (7, 1), (5000000000, NULL)");
    }

    /**
     * Captures everything a main prints; System.out is restored in finally even when the main
     * throws.
     */
    private static String run(Runnable main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void checkDatabaseReportsEachPool()
    {
        // The expected line names the pool, the result and its JDBC URL.
        assertTrue(run(() -> CheckDatabase.main(new String[0])).contains("Checking valdatra: Success (jdbc:mariadb://localhost:3306/valdatra)"));
    }

    @Test
    public void databasePoolMainPrintsTheRowsOfOneStatement()
    {
        // Arguments are a pool name and one SQL statement; each result row is printed on its own
        // line, its values each preceded by a tab.
        assertTrue(run(() -> DatabasePool.main(new String[] { "mysql", "select 'a', 2 union select 'b', 3" })).contains("Results:\n\ta\t2\n\tb\t3\n"));
    }

    @Test
    public void exportDatabaseWritesInsertStatementsPerTableOrInOneFile() throws Exception
    {
        String row = "insert into test_export (id, name, price, born, seen, at_time)  values "
            + "(1, 'O''Brien', 12.5, '2024-01-02', '2024-01-02 03:04:05', '03:04:05');\n";
        String rowB = "insert into test_export_b (id)  values (7);\ninsert into test_export_b (id)  values (5000000000);\n";
        // The flag is static, so it stays set for later callers; FALSE gives one file per table,
        // named after the table.
        ExportDatabase.m_outputToOneFile = Boolean.FALSE;
        ExportDatabase.main(new String[0]);
        assertEquals(row + "\n", Util.readFileIntoString(new File(s_outputDir, "test_export.sql")));
        assertEquals(rowB + "\n", Util.readFileIntoString(new File(s_outputDir, "test_export_b.sql")));

        ExportDatabase.m_outputToOneFile = Boolean.TRUE;
        ExportDatabase.main(new String[0]);
        // With TRUE both tables go to export.sql, each table's statements followed by a blank
        // line.
        assertEquals(row + "\n" + rowB + "\n", Util.readFileIntoString(new File(s_outputDir, "export.sql")));
    }
}
