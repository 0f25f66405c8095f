package bratenia.ccma.compoundset2;

import java.util.Comparator;

/**
 * Orders compound sets for display: the set of all compounds first, then by name, ignoring case,
 * then by UUID.
 */
public final class CompoundComparator implements Comparator<CompoundSet>
{
   @Override
   public int compare(CompoundSet a, CompoundSet b)
   {
      // Identity is checked first so that ALL compared with itself gives 0, not -1.
      if (a == b)
      {
         return 0;
      }
      if (a == CompoundSet.ALL || b == CompoundSet.ALL)
      {
         return (a == CompoundSet.ALL) ? -1 : 1;
      }
      int result = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
      if (result == 0)
      {
         // UUID breaks ties so that sets whose names differ only in case still get a fixed order.
         result = a.getUuid().compareTo(b.getUuid());
      }
      return result;
   }
}
