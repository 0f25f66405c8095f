package bratenia.ccma.compoundset2;

import java.util.Set;

/**
 * Represents a listener for changes to the contents of {@link CompoundSet}s.
 */

public interface CompoundSetListener
{
   /**
    * When called, indicates that the specified compound sets were changed.
    * 
    * @param sets contains the compound sets whose contents changed.
    */
   public void setsChanged(Set<CompoundSet> sets);
}
