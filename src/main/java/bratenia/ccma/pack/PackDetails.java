package bratenia.ccma.pack;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.device.ReferencePacks;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

/**
 * Information about a Pack.
 */
public final class PackDetails {
  private final String name;
  /**
   * For mapped packs this is the value view of mappings, so names are unique and match the map.
   */
  private final Set<String> entryNames;  // name of each Compound in the pack
  private final BiMap<CompoundKey, String> mappings;  // contents of the pack
  private final UUID sealId;  // non-null if this pack is sealed

  /**
   * Construct a pack that has a name only.
   *
   * @param new_name  display name for this pack
   */
  PackDetails(final String new_name) {
    // A null name becomes "" so getName and toString never yield null.
    name = (new_name == null) ? "" : new_name;
    entryNames = ImmutableSet.of();
    mappings = ImmutableBiMap.of();
    sealId = null;
  }  // end of PackDetails

  /**
   * Construct.
   *
   * @param n  display name for this pack
   * @param elements the elements in the set
   */
  public PackDetails(final String n, final Set<String> elements) {
    Set<String> elem = elements;
    if (elem == null) {
      elem = ImmutableSet.of();
    }
    name = (n == null) ? "" : n;
    // Copied, so later changes to the caller's set do not reach this pack.
    entryNames = ImmutableSet.copyOf(elem);
    mappings = ImmutableBiMap.of();
    sealId = null;
  }

  /**
   * Convenience constructor (wraps the full constructor).
   *
   * @param n  display name for this pack
   * @param doSeal true = seal this pack; false = leave open
   * @param contents the BiMap consisting of the contents of the pack
   */
  public PackDetails(final String n, final boolean doSeal, final BiMap<CompoundKey, String> contents) {
    // An empty pack is never sealed, even when doSeal is true. The seal UUID is a digest of the
    // compound keys only, so entry names do not affect it. contents must not be null here.
    this(n, (doSeal && !(contents.isEmpty())) ? ReferencePacks.digestUuid(contents.keySet()) : null, contents);
  }

  /**
   * Construct.
   *
   * @param n  display name for this pack
   * @param sealedUuidOrNull UUID associated with this sealed pack, or null if not sealed
   * @param contents the BiMap consisting of the contents of the pack
   */
  public PackDetails(final String n, final UUID sealedUuidOrNull, final BiMap<CompoundKey, String> contents) {
    BiMap<CompoundKey, String> cont = contents;
    if (cont == null) {
      cont = ImmutableBiMap.of();
    }
    name = (n == null) ? "" : n;
    // The copy must come before entryNames, which views the copied map.
    mappings = ImmutableBiMap.copyOf(cont);
    entryNames = mappings.values();
    sealId = sealedUuidOrNull;
  }  // end of PackDetails

  /**
   * @return the pack name (user-supplied label)
   */
  public String getName() {
    return name;
  }  // end of getName

  /**
   * @return the number of entries in the pack
   */
  public int getEntryCount() {
    return entryNames.size();
  }  // end of getEntryCount

  /**
   * @return the BiMap consisting of the contents of the pack
   */
  public BiMap<CompoundKey, String> getMappings() {
    return mappings;
  }  // end of getMappings

  /**
   * @return the UUID associated with this sealed pack, or null if not sealed
   */
  public UUID getSealId() {
    return  sealId;
  }  // end of getSealId

  @Override
  public String toString() {
    // "mapped" appears only for packs built from a key-to-name map.
    return "[PackDetails for '" + getName() + "'" + (getSealId() == null ? "" : " (sealed)") + ", with " + getEntryCount() + " entries" + (mappings.isEmpty() ? "" : " mapped") + "]";
  }  // end of toString
}  // end of PackDetails
