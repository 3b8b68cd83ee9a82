/*
 * Runs BatchJobArchive.main over thirteen rows of _test_archive_current and counts where they end
 * up. Before each test, setUp drops every table whose name contains test_archive, refills the
 * source table and resets the static settings main reads. One test splits rows by primary-key
 * ranges into numbered tables; the other splits them by the month of date_created. The counts
 * check both the archive tables and the MERGE tables that join them.
 */
package com.valdatra.util;

import static org.junit.Assert.assertEquals;

import com.valdatra.database.Database;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * BatchJobArchive moves the rows of _test_archive_current (ArchivedPersonEntity, archived
 * within one database) into MyISAM archive tables joined by the MERGE tables _test_archive and
 * test_archive.
 */
public class BatchJobArchiveTest
{
    /**
     * One connection helper is shared by setUp and counts.
     */
    private Database m_db = new Database();

    @Before
    public void setUp() throws Exception
    {
        // In the LIKE pattern "\_" is a literal underscore, so every table from a previous run is
        // matched and dropped, the MERGE tables included.
        for (Object[] table : Database.getRecords("valdatra", "show tables like '%test\\_archive%'", null))
            m_db.executeUpdate("DROP TABLE " + table[0]);
        m_db.executeUpdate("CREATE TABLE _test_archive_current (person_id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(100), score INT, "
            + "colors VARCHAR(100), birth_dt DATETIME NULL, date_created DATETIME NULL) ENGINE=MyISAM DEFAULT CHARSET=latin1");
        // seq_1_to_13 gives ids 1–13, with date_created running from 2023-01-21 to 2023-02-02:
        // eleven January rows and two February rows.
        m_db.executeUpdate("INSERT INTO _test_archive_current (person_id, name, date_created) "
            + "SELECT seq, CONCAT('p', seq), '2023-01-20' + INTERVAL seq DAY FROM seq_1_to_13");
        // main reads these static fields, so they are reset here; otherwise one test's settings
        // would leak into the next.
        BatchJobArchive.m_dbTables.clear();
        BatchJobArchive.m_entityType = "com.valdatra.entity.ArchivedPersonEntity";
        BatchJobArchive.m_originalDbName = "valdatra";
        BatchJobArchive.m_archiveDbName = "valdatra";
        // Six rows per batch makes thirteen rows take several batches; no sleep between batches
        // keeps the test fast.
        BatchJobArchive.m_batchSize = 6;
        BatchJobArchive.m_sleepBetweenBatches = 0L;
    }

    private List<Integer> counts(String... tables) throws Exception
    {
        Integer[] counts = new Integer[tables.length];
        for (int i = 0; i < tables.length; i++)
            counts[i] = m_db.getInteger("select count(*) from " + tables[i], null);
        return Arrays.asList(counts);
    }

    @Test
    public void archivesEveryRowByPrimaryKeyRange() throws Exception
    {
        BatchJobArchive.m_archiveType = BatchJobArchive.S_ARCHIVE_TYPE_PRIMARY_KEY;
        BatchJobArchive.m_tableSize = 10;
        BatchJobArchive.m_minDigitSize = 3;
        BatchJobArchive.main(new String[0]);
        // With a table size of 10, ids 1–9 land in _001 and ids 10–13 in _002. A minimum of three
        // digits pads the suffix, and both MERGE tables see all thirteen rows.
        assertEquals(Arrays.asList(0, 9, 4, 13, 13),
            counts("_test_archive_current", "_test_archive_001", "_test_archive_002", "_test_archive", "test_archive"));
    }

    @Test
    public void archivesByMonthOfTheDateProperty() throws Exception
    {
        BatchJobArchive.m_archiveType = BatchJobArchive.S_ARCHIVE_TYPE_DATE;
        // The yyyyMM format names one table per month, giving _202301 with 11 rows and _202302
        // with 2.
        System.setProperty("TABLE_DATE_FORMAT", "yyyyMM");
        BatchJobArchive.main(new String[0]);
        assertEquals(Arrays.asList(0, 11, 2, 13), counts("_test_archive_current", "_test_archive_202301", "_test_archive_202302", "test_archive"));
    }
}
