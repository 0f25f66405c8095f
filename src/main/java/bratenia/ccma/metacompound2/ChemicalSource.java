package bratenia.ccma.metacompound2;

/**
 * An external database that a metabolite entry can link to.
 */
public enum ChemicalSource {
    /** Kyoto Encyclopedia of Genes and Genomes. */
    KEGG(1, "KEGG", "https://www.kegg.jp/entry/%s"),
    /** Chemical Entities of Biological Interest. */
    CHEBI(2, "ChEBI", "https://www.ebi.ac.uk/chebi/searchId.do?chebiId=%s"),
    /** PubChem compound database. */
    PUBCHEM(3, "PubChem", "https://pubchem.ncbi.nlm.nih.gov/compound/%s"),
    /** Human Metabolome Database. */
    HMDB(4, "HMDB", "https://hmdb.ca/metabolites/%s");

    /** The numeric id under which the source is stored in files. */
    private final int typeId;

    /** The name shown for the source. */
    private final String displayName;

    /** The address of an entry of the source, with a placeholder for the entry's id. */
    private final String urlFormat;

    /**
     * Files store typeId, so changing a value makes sources written under the old number
     * unreadable.
     */
    ChemicalSource(int typeId, String displayName, String urlFormat) {
        this.typeId = typeId;
        this.displayName = displayName;
        this.urlFormat = urlFormat;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** @see #getDisplayName() */
    public String getName() {
        // Returns the display name, not the constant's name() that parse matches.
        return displayName;
    }

    public String getUrlFormat() {
        return urlFormat;
    }

    /**
     * @param text the numeric id or the name of a source
     * @return the source, or null if none matches
     */
    public static ChemicalSource parse(String text) {
        if (text != null) {
            final String trimmed = text.trim();
            for (ChemicalSource source : values()) {
                // Matches the numeric id or the constant name ignoring case, after trimming. For
                // example, "3", " pubchem " and "PUBCHEM" all give PUBCHEM.
                if (Integer.toString(source.typeId).equals(trimmed) || source.name().equalsIgnoreCase(trimmed)) {
                    return source;
                }
            }
        }
        return null;
    }
}
