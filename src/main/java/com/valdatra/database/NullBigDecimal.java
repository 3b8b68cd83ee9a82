package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null BigDecimal value. Database binds it as a DECIMAL null.
 */
public class NullBigDecimal implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
