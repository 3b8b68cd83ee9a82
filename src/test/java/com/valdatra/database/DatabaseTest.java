/*
 * Exercises Database against the pool named "valdatra": inserts and updates from Hashtables of
 * columns, reads through getRecords, getInteger and executeQuery, query-metric counting, and
 * sequence numbers taken singly and in preloaded batches. Each test leaves its tables in a state
 * the next run can rebuild: rows are deleted before inserting, and the metrics switch is reset in
 * finally.
 */
package com.valdatra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valdatra.util.Config;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * SQL through the named pool "valdatra"; sequence numbers from sequence_table.
 */
public class DatabaseTest
{
    /**
     * JUnit builds a new test object per test method, so each test gets its own Database and
     * closes it itself.
     */
    private Database m_db = new Database("valdatra");

    @Test
    public void runsSqlThroughANamedPool() throws Exception
    {
        m_db.executeUpdate("CREATE TABLE IF NOT EXISTS test_db_row (id INT PRIMARY KEY, label VARCHAR(20))");
        // Deletes leftovers from earlier runs, so the counts and row order asserted below hold.
        m_db.executeUpdate("DELETE FROM test_db_row");
        for (int id = 1; id <= 2; id++)
        {
            Hashtable row = new Hashtable();
            row.put("id", id);
            row.put("label", "row " + id);
            m_db.insert("test_db_row", row);
        }
        Hashtable set = new Hashtable();
        set.put("label", "first");
        // update takes the changed columns, a where clause and its parameters, and returns the
        // number of rows changed, here the one row with id 1.
        assertEquals(1, m_db.update("test_db_row", set, "id = ?", new Object[] { 1 }));

        // A static call naming the pool; each row comes back as an Object array in select order.
        Object[][] rows = Database.getRecords("valdatra", "select id, label from test_db_row order by id", new Object[0]);
        assertEquals(Arrays.asList(1, "first"), Arrays.asList(rows[0]));
        assertEquals(Arrays.asList(2, "row 2"), Arrays.asList(rows[1]));
        assertEquals(Integer.valueOf(2), m_db.getInteger("select count(*) from test_db_row", null));
        ResultSet rs = m_db.executeQuery("select label from test_db_row where id = ?", new Object[] { 2 });
        rs.next();
        assertEquals("row 2", rs.getString(1));
        // After close the object is still used once more: the call to a procedure that doesn't
        // exist must throw.
        m_db.close();
        assertThrows(Exception.class, () -> m_db.executeCall("call no_such_procedure()"));
    }

    @Test
    public void countsQueriesByTheirLowerCaseTextWhenTrackingIsOn() throws Exception
    {
        // Switched on only for this test; the finally below switches it off again even when a
        // query fails.
        Config.setProperty("database.trackQueryMetrics", "1");
        try
        {
            // Differs from the next query in case and a trailing space; the assertion below
            // expects both counted under the single key "select 41 + 1".
            m_db.executeQuery("SELECT 41 + 1 ");
            m_db.executeQuery("select 41 + 1");
            m_db.close();
        }
        finally
        {
            Config.setProperty("database.trackQueryMetrics", "0");
        }
        assertEquals(2, ((QueryMetric) Database.getDatabaseQueryMetrics("valdatra").get("select 41 + 1")).getTotalQueries());
    }

    @Test
    public void handsOutSequenceNumbersSinglyAndInBatchesWithoutRepeats() throws Exception
    {
        // Removing the sequence row restarts numbering, which the assertion below expects to begin
        // at 1001.
        m_db.executeUpdate("delete from sequence_table where sequence_name = ?", new Object[] { "test_seq" });
        List<Long> numbers = new ArrayList<Long>();
        numbers.add(m_db.getSequenceNumber("test_seq"));
        numbers.add(m_db.getSequenceNumber("test_seq"));
        // Preloads five numbers; the seven calls after it use those five and then two more, and
        // the expected list shows 1001 to 1009 with no gap or repeat across the batch.
        m_db.batchLoadSequenceNumbers("test_seq", 5);
        for (int i = 0; i < 7; i++)
            numbers.add(m_db.getSequenceNumber("test_seq"));
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L, 1007L, 1008L, 1009L), numbers);
    }
}
