/*
 * Builds per-compound lookup tables for the batch export, keyed by compound UUID: a display name
 * and a map of annotation texts per info column. The constructor does all the work. It first takes
 * names from the labels of compounds held by the table models. It then looks up each UUID in the
 * compound library, where a library name replaces the label and the library entry and its meta
 * compound supply the annotation columns. getName and getAnnotation only read these maps and fall
 * back to the shared unknown-value text.
 */
package bratenia.ccma.export.table;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.ChemicalSource;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.CompoundInfoColumn;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Format;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Caches compound names and library annotations for the batch export.
 * 
 */
final class CompoundInfoCache
{

    /**
     * Shared with CompoundTableModel, so missing names and annotations print the same placeholder
     * as missing table values.
     */
    private static final String unknownText = CompoundTableModel.unknownValue;
    /**
     * The library loop runs after the label loop, so a non-blank library name overwrites a model
     * label for the same UUID.
     */
    private final Map<UUID, String> names = Maps.newHashMap();
    /**
     * Every UUID from the models and the extras gets an entry here, possibly an empty one, and
     * only non-null texts are stored per column.
     */
    private final Map<UUID, Map<CompoundInfoColumn, String>> annotations = Maps.newHashMap();

    /**
     * _extraCompounds may be null; its UUIDs can still get library names and annotations, but
     * never model labels.
     */
    public CompoundInfoCache(Collection<CompoundTableModel> _models, Collection<UUID> _extraCompounds) {
        Set<UUID> uuids = Sets.newHashSet();
        for (CompoundTableModel model : _models) {
            uuids.addAll(model.getUuids());
        }
        if (_extraCompounds != null) {
            uuids.addAll(_extraCompounds);
        }
        // This runs before the library lookup, so a model label is kept only when the library
        // gives no non-blank name.
        for (CompoundTableModel model : _models) {
            for (UUID uuid : model.getUuids()) {
                Compound compoundKey = model.getCompound(uuid);
                if (compoundKey != null) {
                    String label = compoundKey.getLabel();
                    if (!StringUtils2.isBlank(label)) {
                        names.put(uuid, label);
                    }
                }
            }
        }
        for (UUID uuid : uuids) {
            // The library lookup runs through an FxSupplier whose compute() result is cast back; a
            // UUID with no library key, or a key the library does not contain, yields null.
            BaseCompound bc = (BaseCompound) new FxSupplier() {

                public BaseCompound findCompound() {
                    ItemLibrary library = LibraryDatabase.getCompounds();
                    Compound mapKey = library.getKeyByUuid(uuid);
                    if ((mapKey != null) && library.containsKey(mapKey)) {
                        return library.getItem(mapKey);
                    }
                    return null;
                }

                @Override
                public Object compute() {
                    return findCompound();
                }
            }.evaluate();
            Map<CompoundInfoColumn, String> ret = Maps.newHashMap();
            // The map is registered before it is filled, so a UUID without a library entry still
            // has an empty map and reads back as the placeholder for every column.
            annotations.put(uuid, ret);
            // Without a library entry mc is UNKNOWN, which skips the column loop below and leaves
            // the map empty.
            MetaCompound mc = (bc == null) ? MetaCompound.UNKNOWN : MetaCompoundManager.getById(bc.getCompoundNumber());
            if (bc != null) {
                String name = bc.getName();
                if (!StringUtils2.isBlank(name)) {
                    names.put(uuid, name);
                }
                long ccid = bc.getCompoundNumber();
                // A CCID of -1 means the compound has no CCID, and the column is left out.
                if (ccid != -1) {
                    ret.put(CompoundInfoColumn.CCID, Long.toString(ccid));
                }
                // A null or blank description is stored as is, but getAnnotation turns it into the
                // placeholder.
                ret.put(CompoundInfoColumn.AUTHOR, bc.getDescription());
            }
            if (mc != MetaCompound.UNKNOWN) {
                // Columns with no case here, such as CCID and AUTHOR, fall to default with text
                // null, so their values set above are not overwritten.
                for (CompoundInfoColumn col : CompoundInfoColumn.values()) {
                    String text = null;
                    switch (col) {
                        case FORMULA:
                            text = mc.getFormulaName();
                            text = (StringUtils2.isBlank(text)) ? null : text;
                            break;
                        case MOL_WEIGHT:
                            Formula f = mc.getFormula();
                            Format fmt = Ranges.MOLECULAR_WEIGHT_RANGE.getFormat();
                            // An unknown formula leaves the column out; otherwise the molar mass
                            // is formatted with the shared molecular-weight range format.
                            text = (f.isUnknown()) ? null : fmt.format(f.getMolarMass());
                            break;
                        case CAS:
                            text = mc.getFormulaLabel();
                            text = (StringUtils2.isBlank(text) || text.equals("")) ? null : text;
                            break;
                        case INCHI:
                            text = mc.getNotes();
                            text = (StringUtils2.isBlank(text) || text.equals("")) ? null : text;
                            break;
                        case SMILES:
                            text = mc.getLicense();
                            text = (StringUtils2.isBlank(text) || text.equals("")) ? null : text;
                            break;
                        case CHEBI_ID:
                            // Database IDs are read from the atom-label map by ChemicalSource; a
                            // blank ID leaves the column out.
                            text = mc.getAtomLabels().get(ChemicalSource.CHEBI);
                            text = (StringUtils2.isBlank(text)) ? null : text;
                            break;
                        case HMDB_ID:
                            text = mc.getAtomLabels().get(ChemicalSource.HMDB);
                            text = (StringUtils2.isBlank(text)) ? null : text;
                            break;
                        case KEGG_ID:
                            text = mc.getAtomLabels().get(ChemicalSource.KEGG);
                            text = (StringUtils2.isBlank(text)) ? null : text;
                            break;
                        case PUBCHEM_ID:
                            text = mc.getAtomLabels().get(ChemicalSource.PUBCHEM);
                            text = (StringUtils2.isBlank(text)) ? null : text;
                            break;
                        default:
                            break;
                    }
                    // A missing key, not an empty string, marks a column without a value.
                    if (text != null) {
                        ret.put(col, text);
                    }
                }
            }
        }
    }

    public String getName(UUID _uuid) {
        // A null UUID, a UUID not seen at construction, or a blank stored name all return the
        // placeholder.
        String ret = unknownText;
        if (_uuid != null) {
            String val = names.get(_uuid);
            if (!StringUtils2.isBlank(val)) {
                ret = val;
            }
        }
        assert ret != null;
        return ret;
    }

    public String getAnnotation(UUID _uuid, CompoundInfoColumn _col) {
        String ret = unknownText;
        if (_uuid != null) {
            Map<CompoundInfoColumn, String> dataForCompound = annotations.get(_uuid);
            if (dataForCompound != null) {
                String val = dataForCompound.get(_col);
                // The placeholder is also returned for a null UUID, an unknown UUID, or a column
                // with no stored text.
                ret = (StringUtils2.isBlank(val)) ? ret : val;
            }
        }
        return ret;
    }

}
