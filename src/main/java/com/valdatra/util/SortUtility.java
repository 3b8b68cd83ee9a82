/*
 * Sorts collections in place with QSortAlgorithm's default comparison, which orders Sortable
 * objects by their own compare, Strings and Integers naturally, and other objects by hash code.
 */
package com.valdatra.util;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SortUtility
{
    private static Logger m_log = Config.getLogger(SortUtility.class);

    static public Vector sort(Enumeration enumer)
    {
        // Collect the enumeration into a vector in order to sort the
        // objects in the collection
        Vector vector = new Vector();
        while (enumer.hasMoreElements())
        {
            vector.addElement(enumer.nextElement());
        }
        return sort(vector);
    }

    static public Vector sort(Vector vector)
    {
        QSortAlgorithm qsort = new QSortAlgorithm();
        try {
            qsort.sort(vector);
        }
        catch (Exception e) {
            // A failed sort is only logged, and the same vector is returned, possibly partly
            // reordered.
            m_log.error("Cannot sort vector: " + e.toString());
        }
        return vector;
    }

}
