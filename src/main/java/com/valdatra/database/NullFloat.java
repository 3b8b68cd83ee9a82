package com.valdatra.database;

import java.io.Serializable;

/**
 * Stands for a null Float value. Database binds it as a FLOAT null.
 */
public class NullFloat implements Serializable
{
    /** Reads as an empty string, like a null property. */
    public String toString()
    {
        return "";
    }
}
