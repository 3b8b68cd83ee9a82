/*
 * Checks SortUtility.sort on Vectors and Enumerations, and QSortAlgorithm with an explicit
 * Sortable. Visit orders by minute and prints its minute, so a sorted Vector is checked by
 * comparing its toString against a literal list.
 */
package com.valdatra.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * SortUtility sorts a Vector and an Enumeration, with a Sortable element type.
 */
public class SortUtilityTest
{
    static class Visit implements Sortable
    {
        final int m_minute;

        Visit(int minute)
        {
            m_minute = minute;
        }

        public int compare(Object a, Object b)
        {
            return ((Visit) a).m_minute - ((Visit) b).m_minute;
        }

        public String toString()
        {
            return "" + m_minute;
        }
    }

    private static Vector vector(Object... items)
    {
        return new Vector(Arrays.asList(items));
    }

    @Test
    public void sortsVectorAndEnumerationOfSortables()
    {
        Vector visits = vector(new Visit(540), new Visit(480), new Visit(600), new Visit(510));
        // A Vector is sorted in place and returned as the same object.
        assertSame(visits, SortUtility.sort(visits));
        assertEquals("[480, 510, 540, 600]", visits.toString());

        Vector source = vector(new Visit(30), new Visit(10), new Visit(20));
        // An Enumeration is read into a new sorted Vector, while the source keeps its order.
        assertEquals("[10, 20, 30]", SortUtility.sort(source.elements()).toString());
        assertEquals("[30, 10, 20]", source.toString());
    }

    @Test
    public void stringsIntegersDuplicatesAndAGivenComparator() throws Exception
    {
        assertEquals("[2, 9, 10, 10, 33, 100]", SortUtility.sort(vector(10, 100, 2, 33, 10, 9)).toString());
        // Ordering is case-sensitive, so "Ann" precedes "Bob" and "ann" comes last.
        assertEquals("[Ann, Bob, Bob, Cy, ann]", SortUtility.sort(vector("Bob", "ann", "Cy", "Bob", "Ann")).toString());
        assertEquals("[]", SortUtility.sort(new Vector()).toString());
        // A null element is placed before the other values.
        assertEquals("[null, 1, 2]", SortUtility.sort(vector(2, null, 1)).toString());

        Vector descending = vector(1, 5, 3, 4, 2);
        new QSortAlgorithm().sort(descending, new Sortable() {
            public int compare(Object a, Object b)
            {
                // Subtracting a from b reverses the order, giving a descending sort.
                return ((Integer) b).intValue() - ((Integer) a).intValue();
            }
        });
        assertEquals("[5, 4, 3, 2, 1]", descending.toString());
    }
}
