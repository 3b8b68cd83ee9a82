package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null property value (Entity uses it for String, Float, BigDecimal and Long).
 * Database binds it as setObject(null).
 */
public class NullObject implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
