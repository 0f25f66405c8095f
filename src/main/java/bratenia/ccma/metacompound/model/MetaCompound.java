/*
 * Holds the editable fields of one metacompound as document state and converts them to and from
 * the bratenia.ccma.metacompound2.MetaCompound used for files. Every setter does its update
 * through FxThread.runNowOrWait and calls notifyStateChanged with the matching Property only when
 * the stored value really changes. loadCompound fills the fields from a loaded compound, making
 * relative structure paths absolute, and keeps that compound so buildCompound can carry over
 * members the editor doesn't show. buildCompound makes structure paths relative again where it
 * can. reset restores every default and drops the kept compound.
 */
package bratenia.ccma.metacompound.model;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.experiment.Formula;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Model of the metacompound being edited.
 */
public final class MetaCompound extends DocumentState
{
    //---------- Class Constants --------

    /** Default CCID. */
    private static final Long DEFAULT_CCID = null;

    /** Default molecular weight. */
    private static final Formula DEFAULT_MOL_WEIGHT = Formula.EMPTY;

    /**
     * Initial optFields value, and the map that isEmpty compares with and reset restores.
     */
    private static final Map<OptField, String> EMPTY_OPT_FIELDS = new HashMap<>();

    //---------- Instance Variables --------

    private Long ccid = DEFAULT_CCID;
    /**
     * Name and formula default to empty strings, not null; their setters reject null.
     */
    private String commonName = "";
    private Formula molWeight = DEFAULT_MOL_WEIGHT;
    private String molFormula = "";
    private Map<OptField, String> optFields = EMPTY_OPT_FIELDS;
    /**
     * Not touched by reset and not checked by isEmpty; only setEnsureRefcardFolderExists changes
     * it.
     */
    private boolean ensureRefcardFolderExists = false;

    /** For preserving data structures/members not exposed by the UI. */
    private bratenia.ccma.metacompound2.MetaCompound loadedCompound = null;

    //---------- Getters/Setters --------

    @Override
    public void reset()
    {
        // Base document state is reset first, then each field is set back through its setter, so a
        // listener gets one change event per field that actually held data.
        super.reset();

        setCcid(DEFAULT_CCID);
        setCommonName("");
        setMolWeight(DEFAULT_MOL_WEIGHT);
        setMolFormula("");
        setOptFields(EMPTY_OPT_FIELDS);
        // Dropping the kept compound means a later buildCompound creates a fresh compound with no
        // carried-over members.
        this.loadedCompound = null;
        setFile((DocumentState.DocumentLocation)null);
    }

    public boolean isEmpty()
    {
        // A loaded compound makes the model non-empty even when every shown field is blank;
        // ensureRefcardFolderExists is ignored.
        return (ObjectUtils.equal(this.ccid, DEFAULT_CCID) &&
                ObjectUtils.equal(this.commonName, "") &&
                ObjectUtils.equal(this.molWeight, DEFAULT_MOL_WEIGHT) &&
                ObjectUtils.equal(this.molFormula, "") &&
                ObjectUtils.equal(this.optFields, EMPTY_OPT_FIELDS) &&
                this.loadedCompound == null);
    }

    public void loadCompound(final bratenia.ccma.metacompound2.MetaCompound mc, final Path sourcePath)
    {
        // The whole load runs as one block on the FX thread, and each setter it calls sends its
        // own change event.
        FxThread.runNowOrWait(
                () -> {
                    // The null check sits inside the block, so a null compound fails when the
                    // block runs.
                    Preconditions.checkNotNull(mc);

                    this.loadedCompound = mc;
                    setCcid(mc.getId());
                    setCommonName(mc.getName());
                    setMolWeight(mc.getFormula());
                    setMolFormula(mc.getFormulaName());

                    // create opt fields map
                    final Map<OptField, String> optFields = new HashMap<>();

                    // Values that are blank here are dropped by setOptFields, so a field missing
                    // in the file gets no map entry.
                    optFields.put(OptField.IUPAC, mc.getDescription());
                    optFields.put(OptField.CAS, mc.getFormulaLabel());
                    optFields.put(OptField.INCHI, mc.getSource());
                    // The optional fields map onto bratenia.ccma.metacompound2.MetaCompound members of other names;
                    // buildCompound uses the same mapping.
                    optFields.put(OptField.SMILES, mc.getLicense());

                    // resolve relative paths
                    String resolvedStructFilePath = mc.getStructureFile();
                    if (!StringUtils2.isBlank(resolvedStructFilePath))
                        {
                            Path structFile = Paths.get(resolvedStructFilePath);

                            // Only a relative path read from an absolute source path is rewritten:
                            // "mol/a.mol" loaded from "/data/x.xmc" becomes "/data/mol/a.mol".
                            if (!structFile.isAbsolute() && sourcePath.isAbsolute())
                                {
                                    // make rel paths abs
                                    structFile = sourcePath.getParent().resolve(structFile);
                                }

                            resolvedStructFilePath = structFile.toString();
                        }

                    // A null or blank structure path is still put here, and setOptFields then
                    // filters it out.
                    optFields.put(OptField.STRUCTURE, resolvedStructFilePath);

                    this.setOptFields(optFields);
                }
        );
    }

    /**
     * Builds the file-level compound from the current fields, undoing loadCompound's path
     * resolution where it can. An absolute structure path is written relative to the target file
     * when FileUtils.commonParent of the two paths equals the target's folder: "/data/mol/a.mol"
     * saved to "/data/x.xmc" becomes "mol/a.mol". Otherwise the path is kept as stored.
     */
    public bratenia.ccma.metacompound2.MetaCompound buildCompound(final Path targetPath)
    {
        // resolve rel/abs paths, if necessary
        String relStruct = this.optFields.get(OptField.STRUCTURE);
        // A null or relative target, or a blank structure path, skips the conversion.
        if (!StringUtils2.isBlank(relStruct) && targetPath != null && targetPath.isAbsolute())
            {
                final Path structFile = Paths.get(relStruct);
                if (structFile.isAbsolute())
                    {
                        final Path commonRoot = FileUtils.commonParent(Sets.newHashSet(structFile, targetPath));
                        if (commonRoot != null && commonRoot.equals(targetPath.getParent()))
                            {
                                // make relative
                                relStruct = targetPath.getParent().relativize(structFile).toString();
                            }
                    }
            }

        // Both branches map the same fields; they differ only in the members the editor doesn't
        // show, and isSystem is false in both.
        final bratenia.ccma.metacompound2.MetaCompound compound;

        // With no loaded compound, tags, keywords, atom labels, notes and properties are written
        // as null.
        if (this.loadedCompound == null)
            {
                compound = bratenia.ccma.metacompound2.MetaCompound.create(
                                                getCcid(),
                                                getCommonName(),
                                                this.optFields.get(OptField.IUPAC),  //description
                                                null,  //tags
                                                relStruct,  // struct file path
                                                getMolFormula(),  //formula
                                                getMolWeight(),  //formulaNum
                                                this.optFields.get(OptField.CAS),  //formulaLabel
                                                null,  //keywords
                                                null,  //atomLabels
                                                null,  //notes
                                                this.optFields.get(OptField.INCHI),  //source
                                                this.optFields.get(OptField.SMILES),  //license
                                                null,  //properties
                                                false);  //isSystem
            }
        else
            {
                // keep the members of the loaded compound that the editor doesn't show
                final bratenia.ccma.metacompound2.MetaCompound loaded = this.loadedCompound;
                compound = bratenia.ccma.metacompound2.MetaCompound.create(
                                                getCcid(),
                                                getCommonName(),
                                                this.optFields.get(OptField.IUPAC),  //description
                                                loaded.getTags(),
                                                relStruct,  // struct file path
                                                getMolFormula(),  //formula
                                                getMolWeight(),  //formulaNum
                                                this.optFields.get(OptField.CAS),  //formulaLabel
                                                loaded.getKeywords(),
                                                loaded.getAtomLabels(),
                                                loaded.getNotes(),
                                                this.optFields.get(OptField.INCHI),  //source
                                                this.optFields.get(OptField.SMILES),  //license
                                                loaded.getProperties(),
                                                false);  //isSystem
            }

        return compound;
    }

    public Long getCcid()
    {
        return this.ccid;
    }

    public void setCcid(final Long ccid)
    {
        // Unlike the name, weight and formula setters, this one accepts null, which is the default
        // CCID.
        FxThread.runNowOrWait(
                () -> {
                    // The compare and the assignment run on the FX thread; an unchanged value
                    // sends no event.
                    if (!ObjectUtils.equal(ccid, this.ccid))
                        {
                            this.ccid = ccid;
                            notifyStateChanged(Property.CCID);
                        }
                }
        );
    }

    public String getCommonName()
    {
        return this.commonName;
    }

    public void setCommonName(final String commonName)
    {
        // The null check runs on the caller's thread, before the update is scheduled.
        Preconditions.checkNotNull(commonName);

        FxThread.runNowOrWait(
                () -> {
                    if (!ObjectUtils.equal(commonName, this.commonName))
                        {
                            this.commonName = commonName;
                            notifyStateChanged(Property.COMMON_NAME);
                        }
                }
        );
    }

    public Formula getMolWeight()
    {
        return molWeight;
    }

    public void setMolWeight(final Formula molWeight)
    {
        Preconditions.checkNotNull(molWeight);

        FxThread.runNowOrWait(
                () -> {
                    if (!ObjectUtils.equal(molWeight, this.molWeight))
                    {
                        this.molWeight = molWeight;
                        notifyStateChanged(Property.MOL_WEIGHT);
                    }
                }
        );
    }

    public String getMolFormula()
    {
        return molFormula;
    }

    public void setMolFormula(final String molFormula)
    {
        Preconditions.checkNotNull(molFormula);

        FxThread.runNowOrWait(
                () -> {
                    if (!ObjectUtils.equal(molFormula, this.molFormula))
                        {
                            this.molFormula = molFormula;
                            notifyStateChanged(Property.MOL_FORMULA);
                        }
                }
        );
    }

    public  Map<OptField, String> getOptFields()
    {
        // Returns a copy, so changing the result does not change the model; SetPropertyCommand
        // keeps such a copy as its old value.
        return new HashMap<>(this.optFields);
    }

    public void setOptFields(final Map<OptField, String> optFields)
    {
        // Filtering happens on the caller's thread: a null map gives an empty one and entries with
        // blank values are dropped, so {CAS: "x", IUPAC: ""} is stored as {CAS: "x"}.
        final Map<OptField, String> optFieldsFiltered = new HashMap<>();
        if (optFields != null)
            {
                optFieldsFiltered.putAll(
                        Maps.filterEntries(optFields, v -> !StringUtils2.isBlank(v.getValue())));
            }

        FxThread.runNowOrWait(
                () -> {
                    // The filtered copy, not the caller's map, becomes the field, so later changes
                    // to the argument don't reach the model.
                    if (!optFieldsFiltered.equals(this.optFields))
                        {
                            this.optFields = optFieldsFiltered;
                            notifyStateChanged(Property.OPT_FIELDS);
                        }
                }
        );
    }

    public boolean isEnsureRefcardFolderExists()
    {
        return ensureRefcardFolderExists;
    }

    public void setEnsureRefcardFolderExists(final boolean mustExist)
    {
        FxThread.runNowOrWait(
                () -> {
                    if (this.ensureRefcardFolderExists != mustExist)
                        {
                            this.ensureRefcardFolderExists = mustExist;
                            notifyStateChanged(Property.ENSURE_REFCARD_FOLDER_EXISTS);
                        }
                }
        );
    }

    //---------- Public Enums --------

    /** Properties of the model whose changes are reported. */
    public enum Property
    {
        /**
         * ENSURE_REFCARD_FOLDER_EXISTS is reported by its setter but has no case in
         * SetPropertyCommand, which throws for it.
         */
        CCID,
        COMMON_NAME,
        MOL_WEIGHT,
        MOL_FORMULA,
        OPT_FIELDS,
        ENSURE_REFCARD_FOLDER_EXISTS
    }

    /** Optional metacompound fields. */
    public enum OptField
    {
        /**
         * Keys of optFields, stored in the file under other names: IUPAC as description, CAS as
         * formulaLabel, INCHI as source, SMILES as license and STRUCTURE as the structure file
         * path.
         */
        IUPAC,
        CAS,
        INCHI,
        SMILES,
        STRUCTURE
    }
}
