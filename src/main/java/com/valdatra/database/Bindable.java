package com.valdatra.database;

import java.sql.PreparedStatement;

/**
 * A bind parameter that sets itself on the statement of Database.executeUpdate, in place of the
 * default binding by type.
 */
public interface Bindable
{
    /**
     * Set this value on the statement.
     *
     * @param statement the statement being prepared
     * @param index the 1-based parameter index
     */
    public void bind( PreparedStatement statement, int index ) throws Exception;
}
