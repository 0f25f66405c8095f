/*
 * Orders sets by size, smallest first, treating a null set as empty so that null and empty sets
 * compare equal.
 */
package bratenia.ccma.g.a.a.sort;

import com.google.common.collect.ImmutableSet;

import java.util.Comparator;

class SetSizeComparator implements Comparator<ImmutableSet<Integer>> {
    @Override
    public int compare(ImmutableSet<Integer> a, ImmutableSet<Integer> b) {
        a = (a == null) ? ImmutableSet.<Integer>of() : a;
        b = (b == null) ? ImmutableSet.<Integer>of() : b;
        return a.size() - b.size();
    }
}
