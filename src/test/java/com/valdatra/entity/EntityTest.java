/*
 * Checks Entity's persistence behaviour through PersonEntity: keys from sequence_table, lazy
 * loading by key, writing back only changed columns, replacing link rows, lookups by SQL and by
 * key lists, batched iteration and a failed insert. setUp empties both test tables before every
 * test, so counts and orderings start from known rows. row reads test_person directly to see what
 * was really stored.
 */
package com.valdatra.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdatra.database.Database;
import com.valdatra.util.EntityIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A subclass of Entity on MariaDB (PersonEntity on test_person and test_person_tag).
 */
public class EntityTest
{
    private Database m_db = new Database();

    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so rows from one test never reach another's counts or findAll.
        PersonEntity.resetTables();
    }

    private Object[] row(Long id) throws Exception
    {
        Object[][] rows = Database.getRecords("valdatra", "select name, score, birth_dt from test_person where person_id = ?", new Object[] { id });
        // Null when no row has that key, which the delete checks below rely on.
        return rows.length == 0 ? null : rows[0];
    }

    @Test
    public void savesLoadsUpdatesAndDeletesWithIdFromSequenceTable() throws Exception
    {
        // Tags are given as "b", "a" so the test can see their order kept rather than sorted.
        PersonEntity p = PersonEntity.create("Ann", 5, null, "b", "a");
        Long id = p.getPK();
        // The key is the latest value of the sequence named after the table and its key column,
        // "test_person.person_id".
        assertEquals(id.intValue(), m_db.getInteger("select sequence_value from sequence_table where sequence_name = ?",
            new Object[] { "test_person.person_id" }).intValue());

        PersonEntity loaded = new PersonEntity(id);
        // The saved and the loaded object are equal with equal hashes, so the set holds one of
        // them.
        assertEquals(1, new HashSet<Object>(Arrays.asList(p, loaded)).size());
        // Built from a key alone the entity isn't fully loaded, yet its getters below still return
        // the stored values.
        assertFalse(loaded.isFullyLoaded());
        assertEquals("Ann", loaded.getName());
        assertNull(loaded.getBirthDt());
        assertEquals(Arrays.asList("b", "a"), loaded.getTags());

        // only the changed column is written back
        m_db.executeUpdate("update test_person set name = 'Changed elsewhere' where person_id = ?", new Object[] { id });
        // The name was changed directly in the table; saving only the score must keep that change,
        // as the expected row shows.
        loaded.setScore(8);
        loaded.save();
        assertEquals(Arrays.asList("Changed elsewhere", 8, null), Arrays.asList(row(id)));

        loaded.delete();
        assertNull(row(id));
        // Deleting the person also removes its rows in the link table.
        assertEquals(Integer.valueOf(0), m_db.getInteger("select count(*) from test_person_tag where person_id = ?", new Object[] { id }));
    }

    @Test
    public void savingChangedLinksReplacesTheOldRowsInOrder() throws Exception
    {
        PersonEntity p = PersonEntity.create("Bob", 1, new Date(), "x", "y");
        p.setTags(new Vector(Arrays.asList("z", "x")));
        p.save();
        assertEquals(Arrays.asList("z", "x"), new PersonEntity(p.getPK()).getTags());
        PersonEntity.create("Carl", 2, null);
        // Bob's two rows z, x replaced his first x, y, and Carl was saved with no tags, so two
        // link rows remain in all.
        assertEquals(Integer.valueOf(2), m_db.getInteger("select count(*) from test_person_tag", new Object[0]));
    }

    @Test
    public void findsEntitiesBySqlAndIdsAndWalksThemInBatches() throws Exception
    {
        PersonEntity a = PersonEntity.create("Ann", 5, null);
        PersonEntity b = PersonEntity.create("Bob", 7, null);
        PersonEntity c = PersonEntity.create("Carl", 9, null);
        PersonEntity d = PersonEntity.create("Dora", 9, null);

        // findAll returns the four persons in the order they were created.
        assertEquals(Arrays.asList(a, b, c, d), new PersonEntity().findAll());
        assertEquals(Arrays.asList(c, d), new PersonEntity().findBySQL("select * from test_person where score = ? order by name", new Object[] { 9 }));
        assertEquals("Bob", ((PersonEntity) new PersonEntity().findOneBySQL("select * from test_person where score < ? order by score desc", new Object[] { 9 })).getName());
        // getEntities keeps the order of the given keys, d, a, c, not the order of the table.
        assertEquals(Arrays.asList(d, a, c), Entity.getEntities(new PersonEntity(), new Vector(Arrays.asList(d.getPK(), a.getPK(), c.getPK()))));
        // The count comes back as a Long.
        assertEquals(Long.valueOf(4), new PersonEntity().getRecordCount());

        // gaps in the keys are stepped over
        b.delete();
        List<String> names = new ArrayList<String>();
        // Walks person_id from Ann's key; Bob's deleted key leaves a gap that the iterator steps
        // over.
        for (PersonEntity p : new EntityIterator<PersonEntity>(new PersonEntity(), "person_id", 1, a.getPK()))
            names.add(p.getName());
        assertEquals(Arrays.asList("Ann", "Carl", "Dora"), names);
    }

    @Test
    public void aFailedInsertLeavesTheEntityNew() throws Exception
    {
        PersonEntity p = new PersonEntity();
        // 38 characters of text plus 100 x's exceed the VARCHAR(100) name column, so the insert
        // fails.
        p.setName("a name longer than the column allows: " + new String(new char[100]).replace('\0', 'x'));
        try
        {
            p.save();
            // Reached only if save returned normally.
            assertTrue("insert should fail", false);
        }
        catch (Exception expected)
        {
        }
        // After the failed insert the entity still has no key, so it still counts as new.
        assertNull(p.getPK());
    }
}
