package bratenia.ccma.batch.wizard;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.dualist.Labeled;

import com.google.common.base.Preconditions;

import java.text.Collator;

/**
 * Dual list item wrapping a library compound.
 */
final class CompoundItem implements Labeled, Comparable {

  private final BaseCompound entry;


  /**
   * Constructor.
   *
   * @param entry Associated object
   */
  public CompoundItem(final BaseCompound entry) {

    Preconditions.checkNotNull( entry );

    this.entry = entry;
  }

  /**
   * Returns object reference
   *
   * @return Object reference
   */
  BaseCompound getEntry() {

    return entry;
  }

  /**
   * Returns item label.
   *
   * @return Item label
   */
  @Override
  public String getLabel() {

    return entry.getName();
  }

  /**
   * Returns true if this matches the given object by equals operation.
   *
   * @param obj object to be tested against for equality
   *
   * @return True if equal
   */
  @Override
  public boolean equals(Object obj) {

    boolean equal = false;
    if ( obj instanceof CompoundItem ) {
      // Equality and hashing rest only on the wrapped compound, matching how hashCode works.
      equal = entry.equals( ( (CompoundItem)obj ).entry );
    }
    return equal;
  }

  /**
   * Returns the object's hashCode
   *
   * @return hash code
   */
  @Override
  public int hashCode() {

    return entry.hashCode();
  }

  public int compareEntries(CompoundItem other) {
    // Names are compared with a locale collator so ordering follows the user's language rules.
    Collator c = Collator.getInstance();
    int ret = c.compare( entry.getName(), other.entry.getName() );
    if ( ret == 0 ) {
      // Equal names fall back to comparing base model keys, so two different compounds that share
      // a name are both kept in a sorted set.
      return entry.getBaseModel().compareKey( other.entry.getBaseModel() );
    }
    return ret;
  }

  @Override
  public int compareTo(Object o) {
    // A non-CompoundItem argument throws ClassCastException.
    return compareEntries( (CompoundItem)o );
  }
}
