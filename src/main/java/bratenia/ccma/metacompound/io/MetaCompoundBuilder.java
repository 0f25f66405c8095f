package bratenia.ccma.metacompound.io;

import bratenia.ccma.experiment.Formula;
import bratenia.ccma.metacompound2.ChemicalSource;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import proguard.annotation.KeepPublicClassMembers;

/**
 * This class collects the values read from a metaCompound xml file,
 * and the build call constructs and returns a new MetaCompound from them.
 */
@KeepPublicClassMembers
public class MetaCompoundBuilder {

    /** Default for required String fields */
    private static final String nullString = null;

    /** Object to use for Formula default */
    private static final Formula defaultWeight = null;

    /** Fields that need to be set; typically, String fields have default "" */
    private long ccid = -11L;

    /**
     * Starts null so validation fails unless the file supplies a common name.
     */
    private String commonName = nullString;

    private String iupacName = "";

    private Set<String> alternateNames = Sets.newHashSet();

    private String structureFile = "";

    private String molecularFormula = nullString;

    private Formula molecularWeight = defaultWeight;

    private String primaryCasNumber = "";

    private Set<String> alternateCasNumbers = Sets.newHashSet();

    private Map<ChemicalSource, String> externalReferences = Maps.newHashMap();

    private Map<String, String> additionalInfo = Maps.newHashMap();

    private String inchiString = "";

    private String inchiKey = "";

    private String smilesCode = "";

    /**
     * Remains false when the isSystem attribute is absent, because parseBoolean returns false for
     * null.
     */
    private boolean isSystem = false;

    /**
     * Make sure all required params are set before building;
     * error messages will be printed for invalid values
     * @return true if valid
     */
    private boolean validate() {

        boolean valid = true;

        // require ccid
        if (ccid < 1L) {
            valid = false;
            Log.logObject(" * bad ccid");
        }

        // require common name
        if (StringUtils2.isBlank(commonName)) {
            valid = false;
            Log.logObject(" * bad common name");
        }

        // check non-null iupac name
        if (iupacName == null) {
            valid = false;
            Log.logObject(" * bad iupac name");
        }

        // check non-null alternate names
        if (alternateNames == null) {
            valid = false;
            Log.logObject(" * bad alternate names");
        }

        // check non-null structure file
        if (structureFile == null) {
            valid = false;
            Log.logObject(" * bad structure file");
        }

        // require molecular formula
        if (StringUtils2.isBlank(molecularFormula)) {
            valid = false;
            Log.logObject(" * bad molecular formula");
        }

        // require molecular weight
        if (molecularWeight == null || molecularWeight == Formula.INVALID) {
            valid = false;
            Log.logObject(" * bad molecular weight");
        }

        // check non-null primary cas number
        if (primaryCasNumber == null) {
            valid = false;
            Log.logObject(" * bad primary cas number");
        }

        // check non-null alternate cas numbers
        if (alternateCasNumbers == null) {
            valid = false;
            Log.logObject(" * bad alternate cas numbers");
        }

        // check non-null external references
        if (externalReferences == null) {
            valid = false;
            Log.logObject(" * bad external references");
        }

        // check non-null inchi key
        if (inchiKey == null) {
            valid = false;
            Log.logObject(" * bad inchi key");
        }

        // check non-null inchi string
        if (inchiString == null) {
            valid = false;
            Log.logObject(" * bad inchi string");
        }

        // check non-null smiles code
        if (smilesCode == null) {
            valid = false;
            Log.logObject(" * bad smiles code");
        }

        // check non-null additional info
        if (additionalInfo == null) {
            valid = false;
            Log.logObject(" * bad additional info");
        }

        return valid;
    }

    
    /**
     * Unparseable or missing text resets ccid to the sentinel, so validate rejects it instead of
     * the parse error escaping.
     */
    public void setCCID(String ccidText) {
        try {
            this.ccid = Long.parseLong(ccidText);
        } catch (NumberFormatException ex) {
            ccid = -11L;
        }
    }
    
    public void setCommonName(String name) {
        commonName = name;
    }

    public void setIupacName(String name) {
        iupacName = name;
    }

    /**
     * A blank entry nulls the whole set rather than being skipped, and later calls then keep it
     * null, so build returns null.
     */
    public void addAlternateName(String name) {
        if (alternateNames != null && !StringUtils2.isBlank(name)) {
            alternateNames.add(name);
        } else {
            alternateNames = null;
        }
    }

    public void setStructureFile(String file) {
        structureFile = file;
    }

    public void setMolecularFormula(String formula) {
        molecularFormula = formula;
    }

    /**
     * A non-numeric weight throws NumberFormatException out of this setter rather than being
     * caught like ccid.
     */
    public void setMolecularWeight(String weight) {
        molecularWeight = new Formula(Double.parseDouble(weight));
    }

    public void setPrimaryCasNumber(String casNumber) {
        primaryCasNumber = casNumber;
    }

    public void addAlternateCasNumber(String casNumber) {
        if (alternateCasNumbers != null && !StringUtils2.isBlank(casNumber)) {
            alternateCasNumbers.add(casNumber);
        } else {
            alternateCasNumbers = null;
        }
    }

    /**
     * Any blank or unrecognized reference poisons the whole map, which makes validation fail for
     * the entire compound.
     */
    public void addExternalReference(String dbType, String id) {
        if (externalReferences == null
                || StringUtils2.isBlank(id)
                || StringUtils2.isBlank(dbType)) {
            externalReferences = null;
            return;
        }

        try {
            ChemicalSource source = ChemicalSource.parse(dbType);
            if(source == null) {
                throw new UnsupportedOperationException("unable to parse ExternalDB: " + dbType);
            }
            externalReferences.put(source, id);
        } catch (Throwable t) {
            externalReferences = null;
        }

    }

    /**
     * A blank name invalidates the compound, but a value that is empty once HTML is stripped is
     * silently dropped.
     */
    public void addAdditionalInfo(String name, String value) {
        if (additionalInfo == null || StringUtils2.isBlank(name)) {
            Log.logObject("ERROR: found unparseable additional info in: " + commonName);
            additionalInfo = null;
            return;
        }

        if(StringUtils2.isBlank(StringUtils2.stripHtml(value).trim())) {
            return;
        }

        additionalInfo.put(name, value);
    }

    public void setInchiKey(String key) {
        inchiKey = key;
    }

    public void setInchiString(String inchi) {
        inchiString = inchi;
    }

    public void setSmilesCode(String smiles) {
        smilesCode = smiles;
    }

    public void setIsSystem(String isSystemText) {
        isSystem = Boolean.parseBoolean(isSystemText);
    }

    /**
     * @return MetaCompound object built from these parameters, or null if they are invalid
     */
    MetaCompound build() {

        // check values
        if(!validate()) {
            return null;
        }

        // build MetaCompound
        return MetaCompound.create(ccid, commonName, iupacName, alternateNames, structureFile,
                molecularFormula, molecularWeight, primaryCasNumber, alternateCasNumbers, externalReferences,
                inchiKey, inchiString, smilesCode, additionalInfo, isSystem);

    }

}
