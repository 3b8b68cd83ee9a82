package com.valdatra.util;

/**
 * A comparator for QSortAlgorithm. Objects that are Sortable are ordered by their own compare.
 */
public interface Sortable
{
    /**
     * @return a negative number, zero or a positive number as a is less than, equal to or
     *         greater than b
     */
    public int compare(Object a, Object b);
}
