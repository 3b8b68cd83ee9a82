package com.valdatra.entity;

/**
 * PersonEntity on table test_archive, the entity that BatchJobArchive's test and README example
 * archive (its live rows are in _test_archive_current when archived within one database).
 */
public class ArchivedPersonEntity extends PersonEntity
{
    public String getDbTableName() { return "test_archive"; }
}
