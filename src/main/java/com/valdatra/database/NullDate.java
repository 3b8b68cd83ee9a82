package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null Date value. It is no java.util.Date, so Database binds it as a null date
 * rather than a timestamp.
 */
public class NullDate implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
