package bratenia.ccma.g.a.a.sort;

import java.util.Comparator;

class IntegerSignComparator implements Comparator<Integer> {
    /**
     * Compare by sign of value; zero ranks highest, then positive values,
     * then negative values.
     */
	@Override
	public int compare(final Integer a, final Integer b) {
		// Each value maps to a rank: zero is 1, positive is 0 and negative is -1. For example, 0
		// versus 5 gives 1 - 0 = 1. A null argument throws on unboxing.
		int aVal = a == 0 ? 1 : a < 0 ? -1 : 0, bVal = b == 0 ? 1 : b < 0 ? -1 : 0;
		// Ranks lie between -1 and 1, so the difference cannot overflow.
		return aVal - bVal;
	}
}
