package com.valdatra.util;

import java.util.Vector;

/**
 * Class QSortAlgorithm implements a standard quick-sort algorithm for the object stored in a vector.
 */
public class QSortAlgorithm implements Sortable
{
    /**
     * Set by sort(Vector, Sortable) and read by QuickSort. It is shared by every sort call on this
     * instance.
     */
    private Sortable m_comparator;

	/**
	 * Sorts a[lo0..hi0] in place, with both ends inclusive. A range where hi0 <= lo0 returns at
	 * once.
	 */
	void QuickSort(Vector a, int lo0, int hi0)
        throws Exception
{
        int lo = lo0;
        int hi = hi0;
        Object pivot;

        if ( hi0 > lo0)
        {

                /* Arbitrarily establishing partition element as the
                midpoint of the array. */
                pivot = a.elementAt( ( lo0 + hi0 ) / 2 );

                // loop through the array until indices cross
                while( lo <= hi )
                {
                    /* find the first element that is greater than or equal to
                    the partition element starting from the left Index. */
                    while( ( lo < hi0 ) && ( a.elementAt(lo) != null) && (m_comparator.compare(a.elementAt(lo), pivot) < 0))
                      {
                            // A null element stops this scan and the one below. Nulls are
                            // therefore swapped like elements equal to the pivot.
                            ++lo;
                          }

                        /* find an element that is smaller than or equal to
                        the partition element starting from the right Index. */
                    while( ( hi > lo0 ) && ( a.elementAt(hi) != null) && (m_comparator.compare(a.elementAt(hi), pivot) > 0))
                      {
                        --hi;
                        }

                        // if the indexes have not crossed, swap
                    if( lo <= hi )
                        {
                        // The pivot is held by reference, not by index, so swaps that move it do
                        // not change the value compared against.
                        swap(a, lo, hi);
                        ++lo;
                        --hi;
                        }
                }

                /* If the right index has not reached the left side of array
                must now sort the left Partition. */
                if( lo0 < hi )
                        QuickSort (a, lo0, hi);

                /* If the left index has not reached the right side of array
                    must now sort the right Partition. */
                if( lo < hi0 )
                        QuickSort (a, lo, hi0);

        }

}


    private void swap ( Vector arr, int i, int j)
    {
        Object tmp = arr.elementAt(i);
        arr.setElementAt(arr.elementAt(j), i);
        arr.setElementAt(tmp, j);
    }

    /** Sort the array using the given comparator */
    public void sort (Vector list, Sortable c) throws Exception
    {
        m_comparator = c;
        // An empty vector gives hi0 = -1, and nothing happens.
        QuickSort(list, 0, list.size()-1);
    }

    /** Sort the array using the Sortable comparator on the object */
    public void sort (Vector list) throws Exception
    {
        sort(list, this);
    }


    /** default comparator method. */
    @Override
    public int compare(Object a, Object b)
    {
        // Two Sortable objects are ordered by the first one's compare. A null, which QuickSort can
        // pass as the pivot, orders before any object. Mixed or other types fall back to hashCode
        // order, which is consistent but unrelated to content.
        if (a instanceof Sortable && b instanceof Sortable) {
            return ((Sortable)a).compare(a, b);
        }
        else if (a instanceof String && b instanceof String) {
            return ((String)a).compareTo((String)b);
        }
        else if (a instanceof Integer && b instanceof Integer)  {
        	int in_a = ((Integer)a).intValue();
        	int in_b = ((Integer)b).intValue();
            return (in_a < in_b) ? -1 : ((in_a > in_b) ? 1 : 0);
        }
        else if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        else {
            return (a.hashCode() < b.hashCode()) ? -1 : ((a.hashCode() > b.hashCode()) ? 1 : 0);
        }

    }


}
