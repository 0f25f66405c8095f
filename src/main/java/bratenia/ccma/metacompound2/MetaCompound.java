/*
 * Represents one compound record (identity, names, formula, tags, keywords, atom labels,
 * properties and source details), built only through create, which returns null when validation
 * fails. Blank optional strings become "" first, so every string field is non-null and can be
 * interned. Collections are copied in and returned as fresh copies, so instances do not change
 * after creation. Equality and hashing use every field, while ordering uses only id and then name.
 */
package bratenia.ccma.metacompound2;

import bratenia.ccma.experiment.Formula;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class MetaCompound implements Comparable {
  /**
   * Built with id Long.MAX_VALUE, the one id for which create accepts Formula.UNKNOWN; its null
   * strings and collections end up as empty values.
   */
  public static final MetaCompound UNKNOWN = create(Long.MAX_VALUE,
      "*** unknown metacompound ***", null, null, null, "*** unknown forumla ***", Formula.UNKNOWN,
      null, null, null, null, null, null, null, true);

  private final long id;
  private final String name;
  private final String description;
  private final Set<String> tags = Sets.newHashSet();
  private final String structureFile;
  private final String formulaName;
  private final Formula formula;
  private final String formulaLabel;
  private final Set<String> keywords = Sets.newHashSet();
  private final Map<ChemicalSource, String> atomLabels = Maps.newHashMap();
  private final Map<String, String> properties = Maps.newHashMap();
  private final String notes;
  private final String source;
  private final String license;
  private final boolean valid;


  private MetaCompound(long id, String name, String description, Set<String> tags,
      String structureFile, String formulaName, Formula formula, String formulaLabel,
      Set<String> keywords, Map<ChemicalSource, String> atomLabels, String notes,
      String source, String license, Map<String, String> properties, boolean valid) {
    this.valid = valid;
    this.id = id;
    // Interning needs non-null strings; create supplies "" for the optional ones, and name and
    // formulaName must pass the non-blank check.
    this.name = name.intern();
    this.description = description.intern();
    if (tags != null) {
      this.tags.addAll(tags);
    }
    this.structureFile = structureFile;
    this.formulaName = formulaName.intern();
    this.formula = formula;
    this.formulaLabel = formulaLabel.intern();
    if (keywords != null) {
      this.keywords.addAll(keywords);
    }
    if (atomLabels != null) {
      this.atomLabels.putAll(atomLabels);
    }
    this.notes = notes.intern();
    this.source = source.intern();
    this.license = license.intern();
    if (properties != null) {
      this.properties.putAll(properties);
    }
  }

  public static MetaCompound create(Long id, String name, String description, Set<String> tags,
      String structureFile, String formulaName, Formula formula, String formulaLabel,
      Set<String> keywords, Map<ChemicalSource, String> atomLabels, String notes, String source,
      String license, Map<String, String> properties, boolean valid) {
    boolean ok = true;
    // The checks chain with && so the first failure decides; a null or non-positive id such as 0
    // or -3 fails.
    ok = ok && !(id == null || id <= 0);
    ok = ok && !StringUtils2.isBlank(name);
    ok = ok && !StringUtils2.isBlank(formulaName);
    // Formula.UNKNOWN is refused except for id Long.MAX_VALUE; the next check likewise rejects
    // keywords {"acid"} when formulaLabel is blank.
    ok = ok && !(formula == null || ((id != Long.MAX_VALUE) && formula == Formula.UNKNOWN));

    //if no formula label, then don't have keyword support.
    ok = ok && !(StringUtils2.isBlank(formulaLabel)
        && keywords != null && !keywords.isEmpty());

    //assign empty vals for blank strings.
    if (StringUtils2.isBlank(structureFile)) {
      // Whitespace-only values also become "", so interning, equals and hashCode never meet null;
      // this runs even after a failed check, whose result is discarded.
      structureFile = "";
    }
    if (StringUtils2.isBlank(description)) {
      description = "";
    }
    if (StringUtils2.isBlank(formulaLabel)) {
      formulaLabel = "";
    }
    if (StringUtils2.isBlank(notes)) {
      notes = "";
    }
    if (StringUtils2.isBlank(source)) {
      source = "";
    }
    if (StringUtils2.isBlank(license)) {
      license = "";
    }

    //All validated, create the instance.
    return ok ? new MetaCompound(id, name, description, tags, structureFile,
        formulaName, formula, formulaLabel, keywords, atomLabels,
        notes, source, license, properties, valid) : null;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns a fresh TreeSet in natural string order; changing it does not affect this compound.
   */
  public SortedSet<String> getTags() {
    return new TreeSet<>(tags);
  }

  public String getStructureFile() {
    return structureFile;
  }

  public String getFormulaName() {
    return formulaName;
  }

  public Formula getFormula() {
    return formula;
  }

  public String getFormulaLabel() {
    return formulaLabel;
  }

  public SortedSet<String> getKeywords() {
    return new TreeSet<>(keywords);
  }

  public Map<ChemicalSource, String> getAtomLabels() {
    return new HashMap<>(atomLabels);
  }

  public Map<String, String> getProperties() {
    return new HashMap<>(properties);
  }

  public String getNotes() {
    return notes;
  }

  public String getSource() {
    return source;
  }

  public String getLicense() {
    return license;
  }

  public boolean isValid() {
    return valid;
  }

  public String toString() {
    return "[ " + id + ", " + name + ", " + structureFile + " ]";
  }

  public boolean equals(Object object) {
    boolean equals = false;

    if (object instanceof MetaCompound) {
      MetaCompound that = (MetaCompound) object;
      equals = this.id == that.id
          && this.name.equals(that.name)
          && this.description.equals(that.description)
          && this.tags.equals(that.tags)
          && this.structureFile.equals(that.structureFile)
          && this.formulaName.equals(that.formulaName)
          && this.formula.equals(that.formula)
          && this.formulaLabel.equals(that.formulaLabel)
          && this.keywords.equals(that.keywords)
          && this.atomLabels.equals(that.atomLabels)
          && this.source.equals(that.source)
          && this.notes.equals(that.notes)
          && this.properties.equals(that.properties)
          && this.license.equals(that.license)
          && this.valid == that.valid;
    }

    return equals;
  }

  public int hashCode() {
    // The id cast keeps its low 32 bits; every field hashed here also takes part in equals, so
    // equal compounds hash alike.
    return ((int) id * 3)
        + (name.hashCode() * 41)
        + description.hashCode()
        + tags.hashCode()
        + (structureFile.hashCode() * 7)
        + (formulaName.hashCode() * 13)
        + formula.hashCode()
        + formulaLabel.hashCode()
        + keywords.hashCode()
        + atomLabels.hashCode()
        + source.hashCode()
        + notes.hashCode()
        + properties.hashCode()
        + license.hashCode()
        + (valid ? 3 : 7);
  }

  /**
   * Ids 5 and 9 give -1 whatever the names, and equal ids compare names lexicographically; other
   * fields are ignored, so a sorted set keeps one of two compounds sharing id and name.
   */
  public int compareWith(MetaCompound that) {
    int index = 0;
    if (this.id < that.id) {
      index = -1;
    } else if (this.id > that.id) {
      index = 1;
    } else {
      index = this.name.compareTo(that.name);
    }

    return index;
  }

  public int compareTo(Object object) {
    // Casts the argument, so anything other than a MetaCompound throws ClassCastException.
    return compareWith((MetaCompound) object);
  }


}
