/*
 * Collects a list compound set from parsed text. Each addCompound call adds one Compound, and the
 * first bad UUID discards the whole collection. buildModel returns a model only when isValid
 * passes.
 */
package bratenia.ccma.compoundset.model;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ListCompoundSet
extends CompoundSetBase {
  
  private static final Set<Compound> invalidCompounds = null;
  private Set<Compound> compounds;

  public ListCompoundSet() {
    compounds = Sets.newHashSet();
  }

  @SuppressWarnings("unused") // Used via reflection
  public void addCompound(String uuidString, String backupName) {
    // Use invalid sentinel value so we don't bother adding after a add() call fails
    if (this.compounds != invalidCompounds) {
      try {
        Preconditions.checkNotNull(backupName);
        Preconditions.checkNotNull(uuidString);
        UUID compoundUuid = UUID.fromString(uuidString);
        // A malformed UUID string makes UUID.fromString throw IllegalArgumentException. The catch
        // then replaces the set with the null sentinel, so later calls add nothing and isValid
        // fails.
        this.compounds.add(new Compound(compoundUuid, 1337, backupName));
      } catch (IllegalArgumentException e ) {
        this.compounds = invalidCompounds;
      }
    }
  }

  @Override
  public boolean isValid() {
    boolean valid = true;

    // The &= keeps each check running even after one fails, so every problem is logged.
    valid &= super.isValid();

    if (this.compounds == invalidCompounds) {
      Log.logObject(" * bad list compound set");
      valid = false;
    }

    return valid;
  }

  @Override 
  protected CompoundSet toModel() {
    return buildModel();
  }

  protected bratenia.ccma.compoundset2.ListCompoundSet buildModel() {
    // Returns null rather than throwing when any check fails.
    if (this.isValid()) {
      return new bratenia.ccma.compoundset2.ListCompoundSet(uuid, name, compounds);
    }
    return null;
  }

}
