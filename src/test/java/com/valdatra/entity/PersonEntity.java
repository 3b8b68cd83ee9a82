/*
 * A minimal Entity subclass used by the tests: it maps bean-style property names such as BirthDt
 * to columns such as birth_dt, loads a row into m_properties with marker values for nulls, and
 * hands back only changed, non-link columns for writing. The Tags property lives in
 * test_person_tag, one row per tag keyed by person_id. create sets every field and saves, and
 * resetTables gives each test empty tables.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.util.Util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Test entity on table test_person, with its tags in the link table test_person_tag.
 */
public class PersonEntity extends Entity
{
    public PersonEntity() {}

    public PersonEntity(Long pk) { super(pk); }

    /** Creates the test tables if needed and empties them. */
    public static void resetTables() throws Exception
    {
        // Tables are created only if absent and then emptied, so repeated runs start the same.
        Database db = new Database();
        db.executeUpdate("CREATE TABLE IF NOT EXISTS test_person (person_id BIGINT NOT NULL PRIMARY KEY, "
            + "name VARCHAR(100), score INT, colors VARCHAR(100), birth_dt DATETIME NULL, date_created DATETIME NULL)");
        db.executeUpdate("CREATE TABLE IF NOT EXISTS test_person_tag (person_id BIGINT NOT NULL, "
            + "tag VARCHAR(50) NOT NULL, sequence_order INT NOT NULL)");
        db.executeUpdate("DELETE FROM test_person");
        db.executeUpdate("DELETE FROM test_person_tag");
    }

    /**
     * Tags are passed as varargs and stored as a Vector; save is what assigns the key.
     */
    public static PersonEntity create(String name, Integer score, Date birthDt, String... tags) throws Exception
    {
        PersonEntity p = new PersonEntity();
        p.setName(name);
        p.setScore(score);
        p.setBirthDt(birthDt);
        p.setTags(Util.toVector(tags));
        p.save();
        return p;
    }

    /**
     * A new Database on each call.
     */
    public Database getDatabase() { return new Database(); }
    public String getDbTableName() { return "test_person"; }
    public String getPKName() { return "person_id"; }
    /**
     * Null before the first save, and also when the stored value isn't a Long, such as a null
     * marker.
     */
    public Long getPK() { Object pk = m_properties.get("PersonId"); return pk instanceof Long ? (Long) pk : null; }
    public void setPK(Long value) { setTypeLong("PersonId", value); }
    public void delete() throws Exception { doDelete(); }

    public String getName() { return getTypeString("Name"); }
    public void setName(String value) { setTypeString("Name", value); }
    public Integer getScore() { return getTypeInteger("Score"); }
    public void setScore(Integer value) { setTypeInteger("Score", value); }
    public String getColors() { return getTypeString("Colors"); }
    public void setColors(String value) { setTypeString("Colors", value); }
    public Date getBirthDt() { return getTypeDate("BirthDt"); }
    public void setBirthDt(Date value) { setTypeDate("BirthDt", value); }
    public void setDateCreated(Date value) { setTypeDate("DateCreated", value); }
    public Vector getTags() { return getTypeForeignValues("Tags"); }
    public void setTags(Vector value) { setTypeForeignValues("Tags", value); }

    /** Column names are the properties in lower case with underscores: BirthDt is birth_dt. */
    public String[] convertPropertiesToFieldNames(String[] properties)
    {
        String[] fields = new String[properties.length];
        for (int i = 0; i < properties.length; i++)
            fields[i] = Util.toUnderscore(properties[i]);
        return fields;
    }

    protected void setFromResultSet(ResultSet rs) throws Exception
    {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            Object value = rs.getObject(i);
            int type = md.getColumnType(i);
            // A date value from the driver is copied into a plain java.util.Date, so it compares
            // equal to dates set through the setters.
            if (value instanceof Date)
                value = new Date(((Date) value).getTime());
            else if (value == null)
                value = type == Types.TIMESTAMP ? NULL_DATE : type == Types.INTEGER ? NULL_INTEGER : NULL_OBJECT;
            // The column label becomes the property name, so person_id is stored as PersonId, the
            // name getPK reads.
            m_properties.put(Util.toBeanName(md.getColumnLabel(i)), value);
        }
    }

    /** The changed columns, link properties aside. */
    protected Hashtable getHashtableRecord()
    {
        Hashtable record = new Hashtable();
        for (Enumeration e = m_modifiedProperties.keys(); e.hasMoreElements();)
        {
            String property = (String) e.nextElement();
            if (hasPropertyChanged(property) && !getForeignPropertyNames().contains(property))
                record.put(convertPropertyToFieldName(property), m_properties.get(property));
        }
        return record;
    }

    /**
     * Tags is the only link property; the next four methods name its table, the column that points
     * back to the person, the column holding each tag, and the key value written there.
     */
    public Vector getForeignPropertyNames() { return Util.toVector(new String[] { "Tags" }); }
    public String getForeignTableName(String property) { return "test_person_tag"; }
    public String getForeignKeyName(String property) { return "person_id"; }
    public String getLinkKeyName(String property) { return "tag"; }
    public Long getForeignKey(String property) { return getPK(); }

    public void setForeignValuesFromResultSet(String property, ResultSet rs) throws Exception
    {
        // Takes the first column of each link row as text, in the order the result set returns
        // them.
        Vector values = new Vector();
        while (rs.next())
            values.add(rs.getString(1));
        m_properties.put(property, values);
    }
}
