/*
 * Holds the preference keys and default values used when importing data: four sample-level
 * settings (CSI, its concentration, pH and pH uncertainty) and, for each supported input format, a
 * group of baseline, line broadening, shim correction, phasing and water suppression settings. The
 * FID groups also carry a zero fill setting. Each key constant is paired with a DEFAULT_ constant
 * of the type that setting holds. getHiddenPrefs gathers every format-specific key into one array
 * and leaves the four sample-level keys out. The class keeps no state and cannot be instantiated.
 */
package bratenia.ccma.application.preferences;

import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.experiment.RefCsiFactory;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class ImportPrefs {
    /**
     * Throwing here, rather than only making the constructor private, also stops an instance being
     * created through reflection; the class is meant to be used through its static members alone.
     */
    private ImportPrefs() { throw new UnsupportedOperationException(); }

    /**
     * Keys are dot-separated strings under converter.import. The four sample-level keys starting
     * here apply to every format, and they are the only keys in the class that getHiddenPrefs
     * leaves out.
     */
    public static final String CSI = "converter.import.csi";
    /**
     * Computed once, when the class is first loaded, from the default reference CSI. Every later
     * read sees that first value.
     */
    public static final int DEFAULT_CSI = RefCsiFactory.codeOf(RefCsiFactory.DEFAULT);

    public static final String CSI_CONC = "converter.import.csi.concentration";
    public static final double DEFAULT_CSI_CONC = 0.5;

    public static final String PH = "converter.import.ph";
    /**
     * Like every literal default in this class, this is a compile-time constant that javac copies
     * into each class reading it, so a changed value reaches those classes only after they are
     * recompiled.
     */
    public static final double DEFAULT_PH = -999d;

    public static final String PH_UNCERTAINTY = "converter.import.ph.uncertainty";
    public static final double DEFAULT_PH_UNCERTAINTY = 0.5;

    /**
     * Each format group pairs a BCTYPE key with a baseline type stored as its string value. In
     * this class, groups whose names contain FID default to CMX_SPLINE, and all other groups
     * default to NONE.
     */
    public static final String BRUKER_1R_BCTYPE = "converter.import.bruker1r.bctype";
    /**
     * Unlike the literal defaults, this value comes from BaselineType.NONE.getValue() at class
     * initialization, so it is not inlined into callers and follows any change to the enum's
     * string value.
     */
    public static final String DEFAULT_BRUKER_1R_BCTYPE = BaselineType.NONE.getValue();

    public static final String BRUKER_1R_BCSETTINGS = "converter.import.bruker1r.bcsettings";
    /**
     * The default is this literal marker text rather than a settings payload; every BCSETTINGS
     * default in the class holds exactly the same text.
     */
    public static final String DEFAULT_BRUKER_1R_BCSETTINGS = "** use hardcoded default **";

    public static final String BRUKER_1R_WATER_SUPPRESSION = "converter.import.bruker1r.watersuppression";
    public static final boolean DEFAULT_BRUKER_1R_WATER_SUPPRESSION = false;

    public static final String BRUKER_1R_LINE_BROADENING = "converter.import.bruker1r.linebroadening";
    public static final double DEFAULT_BRUKER_1R_LINE_BROADENING = 0.0;

    public static final String BRUKER_1R_SHIM_CORRECTION = "converter.import.bruker1r.shimcorrection";
    /**
     * -1.0 is the shim correction default in every format group, but each group has its own
     * constant, so changing one leaves the others as they are.
     */
    public static final double DEFAULT_BRUKER_1R_SHIM_CORRECTION = -1.0;

    public static final String BRUKER_1R_AUTO_PHASING = "converter.import.bruker1r.phasing.auto";
    public static final boolean DEFAULT_BRUKER_1R_AUTO_PHASING = false;

    /**
     * The zero-order-only key suffix is spelled differently across groups (onlyzeroorder here,
     * other spellings elsewhere), so look keys up through these constants rather than building
     * them from a format prefix.
     */
    public static final String BRUKER_1R_ONLY_ZERO_ORDER_PHASING = "converter.import.bruker1r.phasing.auto.onlyzeroorder";
    public static final boolean DEFAULT_BRUKER_1R_ONLY_ZERO_ORDER_PHASING = false;

    public static final String BRUKER_FID_BCTYPE = "converter.import.brukerfid.bctype";
    /**
     * Bruker FID is the first of the FID groups. These add a zero fill setting and, apart from
     * Agilent FID, default auto phasing to true, where the processed groups default it to false.
     */
    public static final String DEFAULT_BRUKER_FID_BCTYPE = BaselineType.CMX_SPLINE.getValue();

    public static final String BRUKER_FID_BCSETTINGS = "converter.import.brukerfid.bcsettings";
    public static final String DEFAULT_BRUKER_FID_BCSETTINGS = "** use hardcoded default **";

    public static final String BRUKER_FID_LINE_BROADENING = "converter.import.brukerfid.linebroadening";
    public static final double DEFAULT_BRUKER_FID_LINE_BROADENING = 0.0;

    public static final String BRUKER_FID_SHIM_CORRECTION = "converter.import.brukerfid.shimcorrection";
    public static final double DEFAULT_BRUKER_FID_SHIM_CORRECTION = -1.0;

    public static final String BRUKER_FID_AUTO_PHASING = "converter.import.brukerfid.phasing.auto";
    public static final boolean DEFAULT_BRUKER_FID_AUTO_PHASING = true;

    public static final String BRUKER_FID_ONLY_ZERO_ORDER_PHASING = "converter.import.brukerfid.phasing.auto.onlyzeroorder";
    public static final boolean DEFAULT_BRUKER_FID_ONLY_ZERO_ORDER_PHASING = false;

    /**
     * Reverse is declared only in the Bruker FID group; no other format has this setting.
     */
    public static final String BRUKER_FID_REVERSE = "converter.import.brukerfid.reverse";
    public static final boolean DEFAULT_BRUKER_FID_REVERSE = false;

    public static final String BRUKER_FID_WATER_SUPPRESSION = "converter.import.brukerfid.watersuppression";
    public static final boolean DEFAULT_BRUKER_FID_WATER_SUPPRESSION = false;

    public static final String BRUKER_FID_ZERO_FILL = "converter.import.brukerfid.zerofill";
    /**
     * Computed at class initialization from the AUTO entry's size, like every other ZERO_FILL
     * default, so all FID groups start from the same value and it is not inlined into callers.
     */
    public static final int DEFAULT_BRUKER_FID_ZERO_FILL = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

    // JCAMP FID
    public static final String JCAMP_FID_BCTYPE = "converter.import.jcampfid.bctype";
    /**
     * The JCAMP FID group has the same shape as Bruker FID, minus the reverse setting: eight keys,
     * CMX_SPLINE baseline, auto phasing on and an automatic zero fill.
     */
    public static final String DEFAULT_JCAMP_FID_BCTYPE = BaselineType.CMX_SPLINE.getValue();

    public static final String JCAMP_FID_BCSETTINGS = "converter.import.jcampfid.bcsettings";
    public static final String DEFAULT_JCAMP_FID_BCSETTINGS = "** use hardcoded default **";

    public static final String JCAMP_FID_LINE_BROADENING = "converter.import.jcampfid.linebroadening";
    public static final double DEFAULT_JCAMP_FID_LINE_BROADENING = 0.0;

    public static final String JCAMP_FID_SHIM_CORRECTION = "converter.import.jcampfid.shimcorrection";
    public static final double DEFAULT_JCAMP_FID_SHIM_CORRECTION = -1.0;

    public static final String JCAMP_FID_AUTO_PHASING = "converter.import.jcampfid.phasing.auto";
    public static final boolean DEFAULT_JCAMP_FID_AUTO_PHASING = true;

    public static final String JCAMP_FID_AUTO_PHASING_ZEROONLY = "converter.import.jcampfid.phasing.auto.zeroonly";
    public static final boolean DEFAULT_JCAMP_FID_AUTO_PHASING_ZEROONLY = false;

    public static final String JCAMP_FID_WATER_SUPPRESSION = "converter.import.jcampfid.watersuppression";
    public static final boolean DEFAULT_JCAMP_FID_WATER_SUPPRESSION = false;

    public static final String JCAMP_FID_ZERO_FILL = "converter.import.jcampfid.zerofill";
    public static final int DEFAULT_JCAMP_FID_ZERO_FILL = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

    // JCAMP Processed
    public static final String JCAMP_BCTYPE = "converter.import.jcamp.bctype";
    /**
     * The processed JCAMP group has no zero fill key and defaults to no baseline correction and no
     * auto phasing. Its zero-order key ends in onlyzero, unlike the zeroonly suffix of the JCAMP
     * FID group.
     */
    public static final String DEFAULT_JCAMP_BCTYPE = BaselineType.NONE.getValue();

    public static final String JCAMP_BCSETTINGS = "converter.import.jcamp.bcsettings";
    public static final String DEFAULT_JCAMP_BCSETTINGS = "** use hardcoded default **";

    public static final String JCAMP_LINE_BROADENING = "converter.import.jcamp.linebroadening";
    public static final double DEFAULT_JCAMP_LINE_BROADENING = 0.0;

    public static final String JCAMP_SHIM_CORRECTION = "converter.import.jcamp.shimcorrection";
    public static final double DEFAULT_JCAMP_SHIM_CORRECTION = -1.0;

    public static final String JCAMP_AUTO_PHASING = "converter.import.jcamp.phasing.auto";
    public static final boolean DEFAULT_JCAMP_AUTO_PHASING = false;

    public static final String JCAMP_AUTO_PHASING_ZEROONLY = "converter.import.jcamp.phasing.auto.onlyzero";
    public static final boolean DEFAULT_JCAMP_AUTO_PHASING_ZEROONLY = false;

    public static final String JCAMP_WATER_SUPPRESSION = "converter.import.jcamp.watersuppression";
    public static final boolean DEFAULT_JCAMP_WATER_SUPPRESSION = false;

    // JEOL FID
    public static final String JEOL_FID_BCTYPE = "converter.import.jeolfid.bctype";
    /**
     * The JEOL FID group repeats the JCAMP FID shape key for key, including the zeroonly suffix
     * and auto phasing on by default.
     */
    public static final String DEFAULT_JEOL_FID_BCTYPE = BaselineType.CMX_SPLINE.getValue();

    public static final String JEOL_FID_BCSETTINGS = "converter.import.jeolfid.bcsettings";
    public static final String DEFAULT_JEOL_FID_BCSETTINGS = "** use hardcoded default **";

    public static final String JEOL_FID_LINE_BROADENING = "converter.import.jeolfid.linebroadening";
    public static final double DEFAULT_JEOL_FID_LINE_BROADENING = 0.0;

    public static final String JEOL_FID_SHIM_CORRECTION = "converter.import.jeolfid.shimcorrection";
    public static final double DEFAULT_JEOL_FID_SHIM_CORRECTION = -1.0;

    public static final String JEOL_FID_AUTO_PHASING = "converter.import.jeolfid.phasing.auto";
    public static final boolean DEFAULT_JEOL_FID_AUTO_PHASING = true;

    public static final String JEOL_FID_AUTO_PHASING_ZEROONLY = "converter.import.jeolfid.phasing.auto.zeroonly";
    public static final boolean DEFAULT_JEOL_FID_AUTO_PHASING_ZEROONLY = false;

    public static final String JEOL_FID_WATER_SUPPRESSION = "converter.import.jeolfid.watersuppression";
    public static final boolean DEFAULT_JEOL_FID_WATER_SUPPRESSION = false;

    public static final String JEOL_FID_ZERO_FILL = "converter.import.jeolfid.zerofill";
    public static final int DEFAULT_JEOL_FID_ZERO_FILL = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

    // JEOL Processed
    public static final String JEOL_PROC_BCTYPE = "converter.import.jeolprocessed.bctype";
    /**
     * The processed JEOL group has the same seven settings as processed JCAMP, but its zero-order
     * key ends in zeroonly rather than onlyzero.
     */
    public static final String DEFAULT_JEOL_PROC_BCTYPE = BaselineType.NONE.getValue();

    public static final String JEOL_PROC_BCSETTINGS = "converter.import.jeolprocessed.bcsettings";
    public static final String DEFAULT_JEOL_PROC_BCSETTINGS = "** use hardcoded default **";

    public static final String JEOL_PROC_LINE_BROADENING = "converter.import.jeolprocessed.linebroadening";
    public static final double DEFAULT_JEOL_PROC_LINE_BROADENING = 0.0;

    public static final String JEOL_PROC_SHIM_CORRECTION = "converter.import.jeolprocessed.shimcorrection";
    public static final double DEFAULT_JEOL_PROC_SHIM_CORRECTION = -1.0;

    public static final String JEOL_PROC_AUTO_PHASING = "converter.import.jeolprocessed.phasing.auto";
    public static final boolean DEFAULT_JEOL_PROC_AUTO_PHASING = false;

    public static final String JEOL_PROC_AUTO_PHASING_ZEROONLY = "converter.import.jeolprocessed.phasing.auto.zeroonly";
    public static final boolean DEFAULT_JEOL_PROC_AUTO_PHASING_ZEROONLY = false;

    public static final String JEOL_PROC_WATER_SUPPRESSION = "converter.import.jeolprocessed.watersuppression";
    public static final boolean DEFAULT_JEOL_PROC_WATER_SUPPRESSION = false;

    // Mestrenova
    public static final String MNOVA_BCTYPE = "converter.import.mnova.bctype";
    /**
     * Mestrenova has a single processed-style group with no FID counterpart: NONE baseline, auto
     * phasing off and no zero fill key.
     */
    public static final String DEFAULT_MNOVA_BCTYPE = BaselineType.NONE.getValue();

    public static final String MNOVA_BCSETTINGS = "converter.import.mnova.bcsettings";
    public static final String DEFAULT_MNOVA_BCSETTINGS = "** use hardcoded default **";

    public static final String MNOVA_LINE_BROADENING = "converter.import.mnova.linebroadening";
    public static final double DEFAULT_MNOVA_LINE_BROADENING = 0.0;

    public static final String MNOVA_SHIM_CORRECTION = "converter.import.mnova.shimcorrection";
    public static final double DEFAULT_MNOVA_SHIM_CORRECTION = -1.0;

    public static final String MNOVA_AUTO_PHASING = "converter.import.mnova.phasing.auto";
    public static final boolean DEFAULT_MNOVA_AUTO_PHASING = false;

    public static final String MNOVA_AUTO_PHASING_ZEROONLY = "converter.import.mnova.phasing.auto.zeroonly";
    public static final boolean DEFAULT_MNOVA_AUTO_PHASING_ZEROONLY = false;

    public static final String MNOVA_WATER_SUPPRESSION = "converter.import.mnova.watersuppression";
    public static final boolean DEFAULT_MNOVA_WATER_SUPPRESSION = false;

    // NMRPipe FID
    public static final String NMRPIPE_FID_BCTYPE = "converter.import.nmrpipefid.bctype";
    /**
     * The NMRPipe FID group has the same eight keys as JEOL FID, with CMX_SPLINE baseline and auto
     * phasing on by default.
     */
    public static final String DEFAULT_NMRPIPE_FID_BCTYPE = BaselineType.CMX_SPLINE.getValue();

    public static final String NMRPIPE_FID_BCSETTINGS = "converter.import.nmrpipefid.bcsettings";
    public static final String DEFAULT_NMRPIPE_FID_BCSETTINGS = "** use hardcoded default **";

    public static final String NMRPIPE_FID_LINE_BROADENING = "converter.import.nmrpipefid.linebroadening";
    public static final double DEFAULT_NMRPIPE_FID_LINE_BROADENING = 0.0;

    public static final String NMRPIPE_FID_SHIM_CORRECTION = "converter.import.nmrpipefid.shimcorrection";
    public static final double DEFAULT_NMRPIPE_FID_SHIM_CORRECTION = -1.0;

    public static final String NMRPIPE_FID_AUTO_PHASING = "converter.import.nmrpipefid.phasing.auto";
    public static final boolean DEFAULT_NMRPIPE_FID_AUTO_PHASING = true;

    public static final String NMRPIPE_FID_AUTO_PHASING_ZEROONLY = "converter.import.nmrpipefid.phasing.auto.zeroonly";
    public static final boolean DEFAULT_NMRPIPE_FID_AUTO_PHASING_ZEROONLY = false;

    public static final String NMRPIPE_FID_WATER_SUPPRESSION = "converter.import.nmrpipefid.watersuppression";
    public static final boolean DEFAULT_NMRPIPE_FID_WATER_SUPPRESSION = false;

    public static final String NMRPIPE_FID_ZERO_FILL = "converter.import.nmrpipefid.zerofill";
    public static final int DEFAULT_NMRPIPE_FID_ZERO_FILL = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

    // NMRPipe Freq
    public static final String NMRPIPE_FT_BCTYPE = "converter.import.nmrpipeft.bctype";
    /**
     * The NMRPipe frequency-domain group mirrors processed JEOL: seven keys, no zero fill, NONE
     * baseline and auto phasing off.
     */
    public static final String DEFAULT_NMRPIPE_FT_BCTYPE = BaselineType.NONE.getValue();

    public static final String NMRPIPE_FT_BCSETTINGS = "converter.import.nmrpipeft.bcsettings";
    public static final String DEFAULT_NMRPIPE_FT_BCSETTINGS = "** use hardcoded default **";

    public static final String NMRPIPE_FT_LINE_BROADENING = "converter.import.nmrpipeft.linebroadening";
    public static final double DEFAULT_NMRPIPE_FT_LINE_BROADENING = 0.0;

    public static final String NMRPIPE_FT_SHIM_CORRECTION = "converter.import.nmrpipeft.shimcorrection";
    public static final double DEFAULT_NMRPIPE_FT_SHIM_CORRECTION = -1.0;

    public static final String NMRPIPE_FT_AUTO_PHASING = "converter.import.nmrpipeft.phasing.auto";
    public static final boolean DEFAULT_NMRPIPE_FT_AUTO_PHASING = false;

    public static final String NMRPIPE_FT_AUTO_PHASING_ZEROONLY = "converter.import.nmrpipeft.phasing.auto.zeroonly";
    public static final boolean DEFAULT_NMRPIPE_FT_AUTO_PHASING_ZEROONLY = false;

    public static final String NMRPIPE_FT_WATER_SUPPRESSION = "converter.import.nmrpipeft.watersuppression";
    public static final boolean DEFAULT_NMRPIPE_FT_WATER_SUPPRESSION = false;

    // Agilent Phase File
    public static final String AGILENT_PF_LINE_BROADENING = "converter.import.varianphasefile.linebroadening";
    public static final double DEFAULT_AGILENT_PF_LINE_BROADENING = 0.0;

    public static final String AGILENT_PF_SHIM_CORRECTION = "converter.import.varianphasefile.shimcorrection";
    public static final double DEFAULT_AGILENT_PF_SHIM_CORRECTION = -1.0;

    public static final String AGILENT_PF_AUTO_PHASING = "converter.import.varianphasefile.phasing.auto";
    public static final boolean DEFAULT_AGILENT_PF_AUTO_PHASING = false;

    public static final String AGILENT_PF_AUTO_PHASING_ZEROONLY = "converter.import.varianphasefile.phasing.auto.zeroony";
    public static final boolean DEFAULT_AGILENT_PF_AUTO_PHASING_ZEROONLY = false;

    public static final String AGILENT_PF_BCTYPE = "converter.import.varianphasefile.bctype";
    public static final String DEFAULT_AGILENT_PF_BCTYPE = BaselineType.NONE.getValue();

    public static final String AGILENT_PF_BCSETTINGS = "converter.import.varianphasefile.bcsettings";
    public static final String DEFAULT_AGILENT_PF_BCSETTINGS = "** use hardcoded default **";

    public static final String AGILENT_PF_WATER_SUPPRESSION = "converter.import.varianphasefile.watersuppression";
    public static final boolean DEFAULT_AGILENT_PF_WATER_SUPPRESSION = false;

    // Agilent FID
    public static final String AGILENT_FID_BCTYPE = "converter.import.varianfid.bctype";
    /**
     * The Agilent FID key text uses the varianfid prefix. This is the only FID group whose auto
     * phasing default is false.
     */
    public static final String DEFAULT_AGILENT_FID_BCTYPE = BaselineType.CMX_SPLINE.getValue();

    public static final String AGILENT_FID_BCSETTINGS = "converter.import.varianfid.bcsettings";
    public static final String DEFAULT_AGILENT_FID_BCSETTINGS = "** use hardcoded default **";

    public static final String AGILENT_FID_LINE_BROADENING = "converter.import.varianfid.linebroadening";
    public static final double DEFAULT_AGILENT_FID_LINE_BROADENING = 0.0;

    public static final String AGILENT_FID_SHIM_CORRECTION = "converter.import.varianfid.shimcorrection";
    public static final double DEFAULT_AGILENT_FID_SHIM_CORRECTION = -1.0;

    public static final String AGILENT_FID_AUTO_PHASING = "converter.import.varianfid.phasing.auto";
    public static final boolean DEFAULT_AGILENT_FID_AUTO_PHASING = false;

    public static final String AGILENT_FID_AUTO_PHASING_ZEROONLY = "converter.import.varianfid.phasing.auto.zeroonly";
    public static final boolean DEFAULT_AGILENT_FID_AUTO_PHASING_ZEROONLY = false;

    /**
     * The VNMR phase-correction flag exists only in this group and defaults to true, which makes
     * it the ninth key of Agilent FID.
     */
    public static final String AGILENT_FID_PHASE_CORRECT_VNMR = "converter.import.varianfid.phasing.vnmr";
    public static final boolean DEFAULT_AGILENT_FID_PHASE_CORRECT_VNMR = true;

    public static final String AGILENT_FID_WATER_SUPPRESSION = "converter.import.varianfid.watersuppression";
    public static final boolean DEFAULT_AGILENT_FID_WATER_SUPPRESSION = false;

    public static final String AGILENT_FID_ZERO_FILL = "converter.import.varianfid.zerofill";
    /**
     * This is the last key in the class; any new key for a format must also be added to
     * getHiddenPrefs below, or it will be left out of the array that method returns.
     */
    public static final int DEFAULT_AGILENT_FID_ZERO_FILL = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

    // Returns the preference keys which must not be shown.
    public static final String[] getHiddenPrefs() {

        // A new array is built from this initializer on each call, so a caller can sort or
        // overwrite its copy without affecting later calls. Entries are grouped by vendor, Agilent
        // first and Mestrenova last, not in declaration order, and each format-specific key
        // declared above appears exactly once.
        final String[] settings = {
                AGILENT_PF_BCTYPE,
                AGILENT_PF_BCSETTINGS,
                AGILENT_PF_LINE_BROADENING,
                AGILENT_PF_SHIM_CORRECTION,
                AGILENT_PF_AUTO_PHASING,
                AGILENT_PF_AUTO_PHASING_ZEROONLY,
                AGILENT_PF_WATER_SUPPRESSION,

                AGILENT_FID_BCTYPE,
                AGILENT_FID_BCSETTINGS,
                AGILENT_FID_LINE_BROADENING,
                AGILENT_FID_SHIM_CORRECTION,
                AGILENT_FID_AUTO_PHASING,
                AGILENT_FID_AUTO_PHASING_ZEROONLY,
                AGILENT_FID_PHASE_CORRECT_VNMR,
                AGILENT_FID_WATER_SUPPRESSION,
                AGILENT_FID_ZERO_FILL,

                BRUKER_1R_BCTYPE,
                BRUKER_1R_BCSETTINGS,
                BRUKER_1R_WATER_SUPPRESSION,
                BRUKER_1R_LINE_BROADENING,
                BRUKER_1R_SHIM_CORRECTION,
                BRUKER_1R_AUTO_PHASING,
                BRUKER_1R_ONLY_ZERO_ORDER_PHASING,

                BRUKER_FID_BCTYPE,
                BRUKER_FID_BCSETTINGS,
                BRUKER_FID_LINE_BROADENING,
                BRUKER_FID_SHIM_CORRECTION,
                BRUKER_FID_AUTO_PHASING,
                BRUKER_FID_ONLY_ZERO_ORDER_PHASING,
                BRUKER_FID_REVERSE,
                BRUKER_FID_WATER_SUPPRESSION,
                BRUKER_FID_ZERO_FILL,

                JCAMP_FID_BCTYPE,
                JCAMP_FID_BCSETTINGS,
                JCAMP_FID_LINE_BROADENING,
                JCAMP_FID_SHIM_CORRECTION,
                JCAMP_FID_AUTO_PHASING,
                JCAMP_FID_AUTO_PHASING_ZEROONLY,
                JCAMP_FID_WATER_SUPPRESSION,
                JCAMP_FID_ZERO_FILL,

                JCAMP_BCTYPE,
                JCAMP_BCSETTINGS,
                JCAMP_LINE_BROADENING,
                JCAMP_SHIM_CORRECTION,
                JCAMP_AUTO_PHASING,
                JCAMP_AUTO_PHASING_ZEROONLY,
                JCAMP_WATER_SUPPRESSION,

                JEOL_FID_BCTYPE,
                JEOL_FID_BCSETTINGS,
                JEOL_FID_LINE_BROADENING,
                JEOL_FID_SHIM_CORRECTION,
                JEOL_FID_AUTO_PHASING,
                JEOL_FID_AUTO_PHASING_ZEROONLY,
                JEOL_FID_WATER_SUPPRESSION,
                JEOL_FID_ZERO_FILL,

                JEOL_PROC_BCTYPE,
                JEOL_PROC_BCSETTINGS,
                JEOL_PROC_LINE_BROADENING,
                JEOL_PROC_SHIM_CORRECTION,
                JEOL_PROC_AUTO_PHASING,
                JEOL_PROC_AUTO_PHASING_ZEROONLY,
                JEOL_PROC_WATER_SUPPRESSION,

                NMRPIPE_FID_BCTYPE,
                NMRPIPE_FID_BCSETTINGS,
                NMRPIPE_FID_LINE_BROADENING,
                NMRPIPE_FID_SHIM_CORRECTION,
                NMRPIPE_FID_AUTO_PHASING,
                NMRPIPE_FID_AUTO_PHASING_ZEROONLY,
                NMRPIPE_FID_WATER_SUPPRESSION,
                NMRPIPE_FID_ZERO_FILL,

                NMRPIPE_FT_BCTYPE,
                NMRPIPE_FT_BCSETTINGS,
                NMRPIPE_FT_LINE_BROADENING,
                NMRPIPE_FT_SHIM_CORRECTION,
                NMRPIPE_FT_AUTO_PHASING,
                NMRPIPE_FT_AUTO_PHASING_ZEROONLY,
                NMRPIPE_FT_WATER_SUPPRESSION,

                MNOVA_BCTYPE,
                MNOVA_BCSETTINGS,
                MNOVA_LINE_BROADENING,
                MNOVA_SHIM_CORRECTION,
                MNOVA_AUTO_PHASING,
                MNOVA_AUTO_PHASING_ZEROONLY,
                MNOVA_WATER_SUPPRESSION
        };

        return settings;
    }
}
