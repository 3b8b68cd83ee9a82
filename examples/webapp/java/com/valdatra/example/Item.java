/*
 * Maps an example_item row onto typed properties that `Entity` stores under capitalised keys such
 * as "Price". `set` parses form text into a property by its Java type. `setFromResultSet` loads
 * whichever columns a query selected without marking them changed. `getHashtableRecord` builds the
 * column map of only the changed properties, which the entity saves.
 */
package com.valdatra.example;

import com.valdatra.customtag.filter.Filter;
import com.valdatra.database.Database;
import com.valdatra.entity.Entity;
import com.valdatra.util.Util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The example's entity: a row of example_item (examples/webapp/example.sql).
 */
public class Item extends Entity {

    /**
     * Column names double as bean property names, and each one capitalised must equal the key its
     * setter uses: "price" gives "Price".
     */
    public static final String[] COLUMNS = { "title", "body", "category", "price", "rate", "active", "created", "attachment" };

    /**
     * A new Database on every call.
     */
    public Database getDatabase() { return new Database(); }
    public String getDbTableName() { return "example_item"; }
    public String getPKName() { return "item_key"; }
    public Long getPK() { return getTypeLong("PK"); }
    public void setPK(Long value) { setTypeLong("PK", value); }

    public String getTitle() { return getTypeString("Title"); }
    public void setTitle(String value) { setTypeString("Title", value); }
    public String getBody() { return getTypeString("Body"); }
    public void setBody(String value) { setTypeString("Body", value); }
    public String getCategory() { return getTypeString("Category"); }
    public void setCategory(String value) { setTypeString("Category", value); }
    public Float getPrice() { return getTypeFloat("Price"); }
    public void setPrice(Float value) { setTypeFloat("Price", value); }
    public Float getRate() { return getTypeFloat("Rate"); }
    public void setRate(Float value) { setTypeFloat("Rate", value); }
    public Boolean getActive() { return getTypeBoolean("Active"); }
    public void setActive(Boolean value) { setTypeBoolean("Active", value); }
    public Date getCreated() { return getTypeDate("Created"); }
    public void setCreated(Date value) { setTypeDate("Created", value); }
    public String getAttachment() { return getTypeString("Attachment"); }
    public void setAttachment(String value) { setTypeString("Attachment", value); }

    /**
     * Sets a property from the text of a form field, parsed by the field's filter, and returns the
     * value set. A blank field sets null, and an unticked box false.
     */
    public Object set(String property, Filter filter, String text) throws Exception {
        // The type comes from the bean's getter, so "price" gives Float and "created" gives Date.
        Class type = PropertyUtils.getPropertyType(this, property);
        Object value = null;
        // A Boolean goes to the filter even when the text is blank, which is how an unticked box
        // still yields a value.
        if (type == Boolean.class) {
            value = filter.parseToBoolean(text);
        } else if (!Util.isBlankOrNull(text)) {
            // Float and Date are parsed as such; any other type is set as parsed text. Blank text
            // leaves null.
            value = (type == Float.class) ? filter.parseToFloat(text)
                  : (type == Date.class) ? (Object) filter.parseToDate(text) : filter.parseToString(text);
        }
        PropertyUtils.setProperty(this, property, value);
        return value;
    }

    /**
     * Reads the columns the query selected; a search selects only the key, and the rest loads
     * when it is first read.
     */
    protected void setFromResultSet(ResultSet rs) throws Exception {
        // Tracking is off while loading so values read from the database do not count as changes
        // to save; it is turned back on at the end.
        setShouldTrackModifications(false);
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // The label is used, so a column selected under an alias is matched by its alias.
            String column = md.getColumnLabel(i);
            if (column.equals("item_key")) {
                setPK(new Long(rs.getLong(i)));
            } else if (column.equals("created")) {
                setCreated(rs.getTimestamp(i));
            } else if (column.equals("active")) {
                // Checked with `getObject` because `getBoolean` and `getFloat` return false and 0
                // for SQL NULL, which would hide a null.
                setActive(rs.getObject(i) == null ? null : Boolean.valueOf(rs.getBoolean(i)));
            } else if (column.equals("price") || column.equals("rate")) {
                PropertyUtils.setProperty(this, column, rs.getObject(i) == null ? null : new Float(rs.getFloat(i)));
            } else {
                // Any other column is set as a string on the property of the same name.
                PropertyUtils.setProperty(this, column, rs.getString(i));
            }
        }
        setShouldTrackModifications(true);
    }

    protected Hashtable getHashtableRecord() throws Exception {
        Hashtable record = new Hashtable();
        // The key goes in only when it was changed, for example set before an insert.
        if (hasPropertyChanged("PK")) {
            record.put("item_key", getPK());
        }
        for (int i = 0; i < COLUMNS.length; i++) {
            // "created" becomes "Created", the key its setter tracks.
            String key = Character.toUpperCase(COLUMNS[i].charAt(0)) + COLUMNS[i].substring(1);
            if (hasPropertyChanged(key)) {
                // Hashtable rejects null values, so each value passes through `checkNullObject`
                // first.
                record.put(COLUMNS[i], checkNullObject(PropertyUtils.getProperty(this, COLUMNS[i])));
            }
        }
        return record;
    }

    public java.util.Vector getForeignPropertyNames() {
        // Item has no foreign properties; a new empty Vector is returned each call.
        return new java.util.Vector();
    }

    public void delete() throws Exception {
        doDelete();
    }
}
