package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null Integer (or Boolean) value. Database binds it as an INTEGER null.
 */
public class NullInteger implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
