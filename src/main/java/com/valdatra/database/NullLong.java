package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null Long value. Database binds it as a BIGINT null.
 */
public class NullLong implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
