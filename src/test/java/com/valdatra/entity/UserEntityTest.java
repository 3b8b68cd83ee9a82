/*
 * Checks the account side of a user entity: creating an account row in security_users next to the
 * test_user row, password checks and changes, login times, and renaming before the first login.
 * account reads the stored columns straight from security_users so the tests see what was really
 * saved.
 */
package com.valdatra.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdatra.database.Database;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user account in security_users beside its entity row in test_user.
 */
public class UserEntityTest
{
    private Object[] account(Long key) throws Exception
    {
        // Indexes row 0 directly, so it throws when no account has the key.
        return Database.getRecords("valdatra", "select username, password, user_type, last_login_dt, current_login_dt "
            + "from security_users where user_key = ?", new Object[] { key })[0];
    }

    @BeforeClass
    public static void createTable() throws Exception
    {
        // Created only if absent; rows left over are not deleted here.
        new Database().executeUpdate("CREATE TABLE IF NOT EXISTS test_user (user_key BIGINT NOT NULL PRIMARY KEY, full_name VARCHAR(100))");
    }

    @Test
    public void createsAnAccountChangesItsPasswordAndRecordsLogins() throws Exception
    {
        Database db = new Database();
        // The lowercase name is deleted because the account set up as "Tester" is stored as
        // "tester", as asserted below.
        db.executeUpdate("delete from security_users where username = ?", new Object[] { "tester" });

        UserAccount user = new UserAccount();
        user.setUsername("Tester");
        user.setPassword("Secret");
        user.setUserType("person");
        user.setFullName("Test User");
        user.save();
        Long key = user.getPK();
        // The key is the current value of the sequence "seq_user_key".
        assertEquals(key.intValue(), db.getInteger("select sequence_value from sequence_table where sequence_name = ?",
            new Object[] { "seq_user_key" }).intValue());
        assertEquals("Test User", new UserAccount(key).getFullName());

        UserAccount loaded = new UserAccount(key);
        loaded.loadSecurityInfo();
        assertEquals("tester", loaded.getUsername());
        // The old password is checked with its case: "secret" is refused and "Secret" accepted.
        assertFalse(loaded.changePassword("secret", "New", "New"));
        assertTrue(loaded.changePassword("Secret", "New", "New"));
        // stored salted and hashed, and read back as such
        assertFalse(account(key)[1].toString().contains("New"));
        // A freshly loaded account must accept the new password, which shows the stored form
        // verifies after reloading.
        UserAccount reloaded = new UserAccount(key);
        reloaded.loadSecurityInfo();
        assertTrue(reloaded.changePassword("New", "newer", "newer"));

        // The first call fills current_login_dt only; last_login_dt stays null until the second
        // call.
        loaded.updateCurrentLoginDt();
        assertNull(account(key)[3]);
        assertNotNull(account(key)[4]);
        loaded.updateCurrentLoginDt();
        assertNotNull(account(key)[3]);
    }

    @Test
    public void savesAChangedUsernameBeforeTheFirstLogin() throws Exception
    {
        // Both names are removed so a leftover from an earlier run can't collide with the rename.
        new Database().executeUpdate("delete from security_users where username in (?, ?)", new Object[] { "newcomer", "renamed" });
        UserAccount user = new UserAccount();
        user.setUsername("newcomer");
        user.setPassword("secret");
        user.setUserType("person");
        user.save();

        UserAccount loaded = new UserAccount(user.getPK());
        loaded.loadSecurityInfo();
        loaded.setUsername("renamed");
        loaded.save();
        // The rename is saved while both login dates are still null.
        assertEquals("renamed", account(user.getPK())[0]);
        assertNull(account(user.getPK())[3]);
        assertNull(account(user.getPK())[4]);
    }
}
