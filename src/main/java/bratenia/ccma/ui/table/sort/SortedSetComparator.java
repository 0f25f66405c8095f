package bratenia.ccma.ui.table.sort;

import bratenia.ccma.app.ui.table.compound.ResultItem;

import java.util.Comparator;
import java.util.SortedSet;

/**
 * SortedSetComparator compares sorted sets of result items by their first elements. Null or empty sets come first; other sets are ordered
 * by their first elements in reverse.
 * 
 */
public class SortedSetComparator implements Comparator
{

    public int compareSets(final SortedSet<ResultItem> s1, final SortedSet<ResultItem> s2)
    {
        boolean s1IsEmpty = s1 == null || s1.isEmpty();
        boolean s2IsEmpty = s2 == null || s2.isEmpty();

        if (s1IsEmpty && s2IsEmpty)
        {
            return 0;
        }
        if (s1IsEmpty)
        {
            return -1;
        }
        if (s2IsEmpty)
        {
            return 1;
        }

        // Negated so that non-empty sets are ordered by their first item in descending order.
        return -1 * s1.first().compareTo(s2.first());
    }

    @Override
    public int compare(final Object o1, final Object o2)
    {
        // Both arguments must be SortedSet<ResultItem> (or null); other types fail with
        // ClassCastException.
        return compareSets((SortedSet<ResultItem>) o1, (SortedSet<ResultItem>) o2);
    }
}
