package com.valdatra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Config: the settings come from /valdatra.xml on the class path.
 */
public class ConfigTest
{
    @Test
    public void readsPropertiesFromValdatraXml()
    {
        assertEquals("valdatra", Config.getProperty("database.defaultPool"));
        assertEquals("org.mariadb.jdbc.Driver", Config.getProperty("database.pool.valdatra.driver"));
    }
}
