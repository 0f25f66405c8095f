package bratenia.ccma.addcomps;

import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * An AddCompsModel holds the values that are modified by the AddCompsWizard.
 */
public final class AddCompsModel extends WizardModelBase {

    /** Valid properties for this model. */
    public enum ChangeProperty {
        ADD_REF_COMPS, REF_ARE_SIMULATED, CHOSEN_FILES, SOURCE_FILES, REF_FREQS_MHZ, PACKFILE_NAMES,
        NUM_COMP_PACKS, NUM_LEGACY_SOURCES, NUM_LOOSE_XCPD, COMP_SET_NAME, PACK_PRINTS, REPLACE_REF_COMPS,
        UNKNOWN_SEALED_PACK
    }

    // Path (user) chosen for import.
    private Path[] chosenFiles = {};
    // path (user) selected either directly or via a folder
    // or built from (chosenFiles)
    private Set<Path> sourceFiles = Sets.newHashSet();

    // The frequencies into which the CompoundData will be imported.
    private Set<Integer> refFreqsMhz = new HashSet<>( );

    /** Names of compound packs. */
    private Set<String> packfileNames = new TreeSet<>( );

    /** Number of "native" compound packs to be imported. */
    private int numCompPacks = 0;
    /**
     * The number of "legacy" sources to be imported.
     */
    private int numLegacySources = 0;
    /** The number of "loose" XCPD (not in a packfile) to be imported. */
    private int numLooseXcpd = 0;

    /** Name of an Compound Set into which compound data is to be imported. */
    private String compSetName = null;

    /** If true, add reference compounds to the Reference Compounds section. */
    private boolean addRefComps = true;

    /** If true, reference compounds are examples from other resolutions. */
    private boolean refAreSimulated = false;
    // Calculated reference compound pack for each source file.
    private Set<UUID> packPrints = new HashSet<>( );
    // Added reference compounds should replace existing ones.
    private boolean replaceRefComps = true;

    // One or more source files has an unknown sealed pack.
    private boolean unknownSealedPack = false;

    /**
     * Constructor.
     *
     * @param refPackIds IDs of the reference packs
     * @param paths files selected by user
     */
    public AddCompsModel(Set<UUID> refPackIds, Path... paths) {
        super();
        if (paths != null) chosenFiles = paths;

        this.refPackIds = ImmutableSet.copyOf( refPackIds );

        // Reference compounds are added by default only when no files were passed in.
        addRefComps = paths == null || paths.length == 0;
    }

    /** The reference pack IDs, immutable. */
    private final Set<UUID> refPackIds;

    @Override
    public void notifyChanged() { super.notifyChanged(); }

    Set<UUID> getRefPackIds() { return refPackIds; }

    @Override
    public String getDetails() {
        final boolean[] unusedPack = new boolean[]{false};
        // The check runs on the FX thread, and its answer passes back through a one-element array.
        FxThread.runNowOrWait(() -> unusedPack[0] = hasUnusedRefPack());
        return (
            addRefComps
                ? "   Ref Compound Packs:             " + refFreqsMhz.size( ) + " chosen"
                : "     Chosen Files:                 " + getChosenFiles().length +
                "\n     Source Files:                 " + getSourceFiles().size( ) +
                (unusedPack[ 0 ]
                    ? "\nReplace Ref Comps:                 " + replaceRefComps
                    : "") +
                (compSetName == null
                    ? ""
                    : "\nCompound Set Name:              " + compSetName
                ) );
    }

    boolean isUnknownSealedPack() { return unknownSealedPack; }

    /**
     * Every setter changes state on the FX thread and fires its property event only when the value
     * actually changes.
     */
    void setUnknownSealedPack(boolean b) {
        FxThread.runNowOrWait( () -> {
            if ( b != unknownSealedPack ) {
                unknownSealedPack = b;
                firePropertyChanged(ChangeProperty.UNKNOWN_SEALED_PACK);
            }
        } );
    }

    public Set<UUID> getPackPrints() { return packPrints; }

    void setPackPrints(Set<UUID> uuids) {
        if ( uuids == null ) uuids = new HashSet<>( );

        // An immutable copy is stored so that the caller cannot later change the model's set.
        final ImmutableSet<UUID> newVal = ImmutableSet.copyOf( uuids );
        FxThread.runNowOrWait( () -> {
            if (!newVal.equals(packPrints)) {
                packPrints = newVal;
                firePropertyChanged(ChangeProperty.PACK_PRINTS);
            }
        } );
    }

    /**
     * Whether or not the source files contain reference compounds that don't match a referenced pack.
     * False if uncalculated.
     *
     * @return true iff an unused reference pack has been detected/calculated
     */
    public boolean hasUnusedRefPack( ) {
        final boolean[] result = new boolean[]{false}; // have to use an array to be assigned from lambda body

        // The check runs only after every source file has a pack print; until then it reports
        // false.
        if ( packPrints.size( ) == sourceFiles.size( ) ) {
            FxThread.runNowOrWait(
                    () -> {
                        Set<?> ress = LibraryDatabase.getCompounds().getIds(true);
                        for (UUID id : packPrints) {
                            DeviceSpec spec = DeviceSpec.fromUuid(id);
                            // A pack counts as unused when its resolution is in the library and
                            // its ID is not among the reference packs.
                            if (spec != null && ress.contains(spec.getResolution()) && !refPackIds.contains(id)) {
                                result[0] = true;
                                break;
                            }
                        }
                    }
            );
        }
        return result[0]; // see note above
    } // end hasUnusedRefPack()

    public boolean isReplaceRefComps() { return replaceRefComps; }

    void setReplaceRefComps(boolean b) {
        FxThread.runNowOrWait( () -> {
            if (b != replaceRefComps) {
                replaceRefComps = b;
                firePropertyChanged(ChangeProperty.REPLACE_REF_COMPS);
            }
        } );
    }

    public boolean isAddRefComps() { return addRefComps; }

    void setAddRefComps(boolean b) {
        FxThread.runNowOrWait( () -> {
            if (addRefComps != b) {
                addRefComps = b;
                firePropertyChanged(ChangeProperty.ADD_REF_COMPS);
            }
        } );
    }

    boolean isRefAreSimulated() { return refAreSimulated; }

    void setRefAreSimulated(boolean b) {
        FxThread.runNowOrWait( () -> {
            if ( refAreSimulated != b ) {
                refAreSimulated = b;
                firePropertyChanged(ChangeProperty.REF_ARE_SIMULATED);
            }
        } );
    }

    Path[] getChosenFiles() {
        assert chosenFiles != null;
        return chosenFiles.clone();
    }

    void setChosenFiles(Path[] files) {
        // A clone is taken so that the caller cannot change the array afterward; null becomes an
        // empty array.
        final Path[] newVal = (files == null ? new Path[]{} : files.clone());
        FxThread.runNowOrWait( () -> {
            if ( !Arrays.equals( newVal, chosenFiles ) ) {
                chosenFiles = newVal;
                firePropertyChanged( ChangeProperty.CHOSEN_FILES );
            }
        } );
    }

    /**
     * The set is returned as-is; once it has been set it is immutable, but the initial set is
     * mutable.
     */
    public Set<Path> getSourceFiles() {
        assert sourceFiles != null;
        return sourceFiles;
    }

    void setSourceFiles(Set<Path> paths) {
        if ( paths == null ) paths = new HashSet<>( );

        final ImmutableSet<Path> newVal = ImmutableSet.copyOf(paths);
        FxThread.runNowOrWait( () -> {
            if ( !newVal.equals( sourceFiles ) ) {
                sourceFiles = newVal;
                firePropertyChanged( ChangeProperty.SOURCE_FILES );
            }
        } );
    }

    public Set<Integer> getRefFreqsMhz( ) { return new HashSet<>( refFreqsMhz ); }

    void setRefFreqsMhz( Set<Integer> val ) {
        final Set<Integer> newFreqsMhz = new HashSet<>( );
        if ( val != null ) newFreqsMhz.addAll( val );

        FxThread.runNowOrWait( () -> {
            if ( !refFreqsMhz.equals( newFreqsMhz ) ) {
                refFreqsMhz = newFreqsMhz;
                firePropertyChanged( ChangeProperty.REF_FREQS_MHZ );
            }
        } );
    }

    // Returns sorted copy of packfileNames
    SortedSet<String> getPackfileNames( ) { return new TreeSet<>( packfileNames ); }

    void setPackfileNames( Set<String> val ) {
        final Set<String> newPackFiles = new TreeSet<>( );
        if ( val != null ) newPackFiles.addAll( val );

        FxThread.runNowOrWait( () -> {
            if ( !packfileNames.equals( newPackFiles ) ) {
                packfileNames = newPackFiles;
                firePropertyChanged( ChangeProperty.PACKFILE_NAMES );
            }
        } );
    }

    int getNumCompPacks() { return numCompPacks; }

    void setNumCompPacks(int val) {
        FxThread.runNowOrWait( () -> {
            if (val != numCompPacks) {
                numCompPacks = val;
                firePropertyChanged(ChangeProperty.NUM_COMP_PACKS);
            }
        } );
    }

    int getNumLegacySources() { return numLegacySources; }

    void setNumLegacySources(int val) {
        FxThread.runNowOrWait( () -> {
            if (val != numLegacySources) {
                numLegacySources = val;
                firePropertyChanged(ChangeProperty.NUM_LEGACY_SOURCES);
            }
        } );
    }

    int getNumLooseXcpd() { return numLooseXcpd; }

    void setNumLooseXcpd(int val) {
        FxThread.runNowOrWait( () -> {
            if (val != numLooseXcpd) {
                numLooseXcpd = val;
                firePropertyChanged(ChangeProperty.NUM_LOOSE_XCPD);
            }
        } );
    }

    public String getCompSetName() { return compSetName; }

    void setCompSetName(String val) {
        FxThread.runNowOrWait( () -> {
            if ( !ObjectUtils.equal( val, compSetName ) ) {
                compSetName = val;
                firePropertyChanged(ChangeProperty.COMP_SET_NAME);
            }
        } );
    }
} // end class AddCompsModel
