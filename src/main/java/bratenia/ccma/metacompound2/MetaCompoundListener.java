package bratenia.ccma.metacompound2;

import java.util.Set;

/**
 * Simple interface to listen for changes to the MetaCompounds available.
 *
 */
public interface MetaCompoundListener {
  /**
   * Called whenever the metacompound base changes. Typically called once after loading of
   * the main block is done (added) and again if the user metacompounds are reloaded. It groups
   * all the changes together in one call rather then one call each.
   * 
   * @param addMetaCompounds metacompounds with new ids
   * @param updatedMetaCompounds changed metacompounds whose ids were already present
   * @param removedMetaCompounds metacompounds whose ids are no longer present
   */
  void metaCompoundsChanged(Set<MetaCompound> addMetaCompounds,
      Set<MetaCompound> updatedMetaCompounds, Set<MetaCompound> removedMetaCompounds);
}
