package bratenia.ccma.ui.table.sort;

import java.util.Comparator;

/**
 * Orders items equal to a given value after all other items, or before them when reversed. Any other pair is compared by the delegate
 * comparator.
 */
public class PriorityComparator<T> implements Comparator<T>
{
    private final Comparator<T> delegate;
    private final Object value;
    private final boolean reversed;

    public PriorityComparator(Object priorityValue, Comparator<?> delegateComparator, boolean reverse)
    {
        // Both arguments are required, because compare calls value.equals and the delegate without
        // checking for null.
        if ((delegateComparator == null) || (priorityValue == null))
        {
            throw new IllegalArgumentException();
        }

        value = priorityValue;
        reversed = reverse;
        delegate = (Comparator<T>) delegateComparator;
    }

    @Override
    public int compare(final T o1, final T o2)
    {
        // The priority value is the receiver of equals, so null items are allowed and simply count
        // as not matching.
        boolean s1IsNull = value.equals(o1);
        boolean s2IsNull = value.equals(o2);

        // When both items match, or neither does, the delegate decides; two priority items are
        // therefore compared by the delegate too.
        if (s1IsNull == s2IsNull)
        {
            return delegate.compare(o1, o2);
        }

        if (s1IsNull)
        {
            // only o1 holds the priority value
            return reversed ? -1 : 1;
        }

        // only o2 holds the priority value
        return reversed ? 1 : -1;
    }
}
