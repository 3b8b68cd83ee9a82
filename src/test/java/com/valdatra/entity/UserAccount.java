/*
 * A UserEntity subclass on test_user with one own column, full_name, beside the key user_key.
 * Loading reads both columns by name into m_properties, and getHashtableRecord always writes the
 * key but writes full_name only when it changed. The account fields themselves come from
 * UserEntity.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Test user entity on table test_user; its account lives in security_users.
 */
public class UserAccount extends UserEntity
{
    public UserAccount() {}

    public UserAccount(Long pk) { super(pk); }

    public Database getDatabase() { return new Database(); }
    public String getDbTableName() { return "test_user"; }
    public String getPKName() { return "user_key"; }
    /**
     * Null until a key is set, or when the stored value isn't a Long.
     */
    public Long getPK() { Object pk = m_properties.get("UserKey"); return pk instanceof Long ? (Long) pk : null; }
    public void setPK(Long value) { setUserKey(value); }
    /**
     * Narrows the Long key with intValue.
     */
    public Integer getUserKey() { return getPK() == null ? null : getPK().intValue(); }
    public void setUserKey(Long key) { setTypeLong("UserKey", key); }
    public void delete() throws Exception { doDelete(); }
    public Vector getForeignPropertyNames() { return new Vector(); }

    public String getFullName() { return getTypeString("FullName"); }
    public void setFullName(String value) { setTypeString("FullName", value); }

    protected void setFromResultSet(ResultSet rs) throws Exception
    {
        // getLong gives 0 for a SQL NULL key.
        m_properties.put("UserKey", rs.getLong("user_key"));
        m_properties.put("FullName", checkNullObject(rs.getString("full_name")));
    }

    protected Hashtable getHashtableRecord()
    {
        Hashtable record = new Hashtable();
        // The key is put in every record, changed or not.
        record.put("user_key", getPK());
        if (hasPropertyChanged("FullName"))
            record.put("full_name", m_properties.get("FullName"));
        return record;
    }
}
