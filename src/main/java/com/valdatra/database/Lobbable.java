package com.valdatra.database;

/**
 * A Bindable parameter whose large object is written after the update has run, on the same
 * Database and before its connection is closed.
 */
public interface Lobbable
{
    /**
     * Write the large object.
     *
     * @param database the database that ran the update
     */
    public void lob( Database database ) throws Exception;
}
