package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.core.spreadsheet.DateParser;
import bratenia.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Holder of preference keys and defaults for the profiler. Every key has the "profiler." prefix,
 * and the keep annotation leaves the public names unchanged.
 */
@KeepPublicClassMembers
public final class ProfilerPrefs
{
    //-------------------------------------------------
    // Color

    // Spectrum line color
    public static final    String SPECTRUM_COLOR = "profiler.color.spectrum";
    /**
     * Colors are packed ARGB ints, as in the processor preferences, but they are stored under
     * separate profiler keys.
     */
    public static final    int    DEFAULT_SPECTRUM_COLOR = ColorUtils.toArgb(Color.BLACK);

    // Sub line color
    public static final    String SUBLINE_COLOR = "profiler.color.subline";
    public static final    int    DEFAULT_SUBLINE_COLOR = ColorUtils.toArgb(Color.GREEN.brighter());

    // Sum line color
    public static final    String SUMLINE_COLOR = "profiler.color.sumline";
    public static final    int    DEFAULT_SUMLINE_COLOR = ColorUtils.toArgb(Color.RED);

    // Selected line color
    public static final    String SELECTLINES_COLOR = "profiler.color.selectline";
    public static final    int    DEFAULT_SELECTLINES_COLOR = ColorUtils.toArgb(Color.BLUE);

    // Overlay lines color
    public static final    String OVERLAYLINES_COLOR = "profiler.color.overlaylines";
    public static final    int    DEFAULT_OVERLAYLINES_COLOR = ColorUtils.toArgb(Color.GRAY);


    //-------------------------------------------------
    // File Menu

    // Maximum number of files to display in the recently opened files list

    public static final    String RECENT_FILE_COUNT = "profiler.recentfile.count";
    public static final    int    DEFAULT_RECENT_FILE_COUNT = 5;

    // Whether to use the standard document directory
    public static final    String USE_STANDARD_DOCDIR = "profiler.documentdir.use.standard";
    public static final    boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    // The standard document directory
    public static final    String STANDARD_DOCDIR = "profiler.documentdir.standard";
    /**
     * Resolved once when the class loads; the last-used and files-pane directories below default
     * to this same value.
     */
    public static final    String DEFAULT_STANDARD_DOCDIR = AppPaths.getUserDocumentsDir().toString();

    // The document directory last used
    public static final    String LAST_USED_DOCDIR = "profiler.documentdir.lastused";
    public static final    String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;


    //-------------------------------------------------
    // View Menu

    // The font size of peak annotations
    public static final    String PEAKANNOTATION_FONT_SIZE = "profiler.peakannotation.fontsize";
    /**
     * The value is a font size used for peak annotations.
     */
    public static final    int    DEFAULT_PEAKANNOTATION_FONT_SIZE = 9;

    // xScale and yScale default units - due to the use of the Unit and UnitSystem classes,
    // these are both stored as strings, and converted back to Unit and UnitSystem where needed

    public static final    String XSCALE = "profiler.xscale";
    /**
     * Stored as the string value of the Unit and converted back where it is read.
     */
    public static final    String DEFAULT_XSCALE = Unit.PPM.getValue();

    public static final    String YSCALE = "profiler.yscale";
    public static final    String DEFAULT_YSCALE = UnitSystem.SI.getValue();

    // Concentration units - due to the use of the ConcentrationUnit class,
    // this is stored as a string, and converted back to ConcentrationUnit
    // where needed

    public static final    String CONC_UNITS = "profiler.concentration.units";
    /**
     * Stored as the string value of the ConcentrationUnit; millimoles per litre is the default
     * unit.
     */
    public static final    String DEFAULT_CONC_UNITS = ConcentrationUnit.MMOL_PER_LITRE.getValue();

    // Initial zoom settings

    public static final    String USE_INITIAL_ZOOM = "profiler.initial.zoom.enabled";
    public static final    boolean DEFAULT_USE_INITIAL_ZOOM = false;

    // Initial zoom limits

    public static final    String INITIAL_ZOOM_LEFT = "profiler.initial.zoom.left";
    /**
     * The left limit is greater than the right one, so the initial view runs from 12.0 down to
     * -2.8.
     */
    public static final    double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

    public static final    String INITIAL_ZOOM_RIGHT = "profiler.initial.zoom.right";
    public static final    double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

    // Window geometry; the default value means the hardcoded geometry is used

    public static final    String WINDOW_GEOMETRY = "profiler.window.geometry";
    /**
     * Sentinel text that selects the built-in window geometry; readers compare against this exact
     * string.
     */
    public static final    String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";


    //-------------------------------------------------
    // Spectrum View preferences

    // Location of the splitpane slider
    public static final    String SPLITPANE_LOCATION = "profiler.splitpane.loc";
    public static final    double DEFAULT_SPLITPANE_LOCATION = 1.0;

    // The location of the columns in the compound table
    public static final    String COMPOUND_TABLE_COLUMNS = "profiler.compoundtable.columns";
    /**
     * A list of name=position entries, each ending in a semicolon. Every entry starts at -1, which
     * is not a real column index. There are eight entries, for pinned, star, color, locked, name,
     * conc, pconc and status.
     */
    public static final    String DEFAULT_COMPOUND_TABLE_COLUMNS = "pinned=-1;star=-1;color=-1;locked=-1;name=-1;conc=-1;pconc=-1;status=-1;";

    // Whether the sumline should be visible
    public static final    String SHOW_SUMLINE = "profiler.show.sumline";
    public static final    boolean DEFAULT_SHOW_SUMLINE = true;

    // Whether the spectrum should be visible
    public static final    String SHOW_SPECLINE = "profiler.show.specline";
    public static final    boolean DEFAULT_SHOW_SPECLINE = true;

    // Whether the subline should be visible
    public static final    String SHOW_SUBLINE = "profiler.show.subline";
    public static final    boolean DEFAULT_SHOW_SUBLINE = false;

    // Whether to show the navigator view
    public static final    String SHOW_NAVIGATOR = "profiler.show.navigator";
    public static final    boolean DEFAULT_SHOW_NAVIGATOR = true;

    // Whether to show the spectrum overview bars
    public static final    String SHOW_OVERVIEW = "profiler.show.overview";
    public static final    boolean DEFAULT_SHOW_OVERVIEW = true;

    // Whether to show the stack scroller/slider
    public static final    String SHOW_STACK_SLIDER = "profiler.show.stackslider";
    public static final    boolean DEFAULT_SHOW_STACK_SLIDER = true;

    // Whether to show the gridlines
    public static final    String SHOW_GRIDLINES = "profiler.show.gridlines";
    public static final    boolean DEFAULT_SHOW_GRIDLINES = false;

    // Whether to show the left sidebar
    public static final    String SHOW_LEFT_SIDEBAR = "profiler.show.sidebar.left";
    public static final    boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;

    // Whether to show the right sidebar
    public static final    String SHOW_RIGHT_SIDEBAR = "profiler.show.sidebar.right";
    public static final    boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

    // Which panel is open in the left/right sidebar
    public static final    String LEFT_SIDEBAR_PANEL = "profiler.sidebar.panel.left";
    public static final    String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";
    public static final    String RIGHT_SIDEBAR_PANEL = "profiler.sidebar.panel.right";
    public static final    String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

    // Left/right sidebar splitpane divider locations
    public static final    String LEFT_SIDEBAR_SPLITPANE_LOC = "profiler.sidebar.splitpane.loc.left";
    /**
     * A value of -1 marks that no divider position has been saved yet.
     */
    public static final    double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1;
    public static final    String RIGHT_SIDEBAR_SPLITPANE_LOC = "profiler.sidebar.splitpane.loc.right";
    public static final    double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1;

    //-------------------------------------------------
    // Compound List View

    // The string written by the batch export for unknown values
    public static final String BATCH_EXPORT_UNKNOWN_STRING = "profiler.batchexport.unknownstring";
    /**
     * Shares its default with DateParser.UNKNOWN_STRING, so changing that constant changes this
     * default too.
     */
    public static final String DEFAULT_BATCH_EXPORT_UNKNOWN_STRING = DateParser.UNKNOWN_STRING;


    // The size of the compound cache
    public static final    String COMPOUND_CACHE_SIZE = "profiler.compoundcache.size";
    /**
     * Counted in compounds, with 1000 as the default.
     */
    public static final    int    DEFAULT_COMPOUND_CACHE_SIZE = 1000;

    // Whether concentration transforms are enforced
    public static final    String ENFORCE_TRANSFORMS = "profiler.transforms.enforce";
    public static final    boolean DEFAULT_ENFORCE_TRANSFORMS = false;

    // Automatically select reference compound sets
    public static final    String AUTO_SELECT_REF_COMPOUNDSET = "profiler.cspanel.autoselect.reference";
    public static final    boolean DEFAULT_AUTO_SELECT_REF_COMPOUNDSET = true;

    // Automatically select custom compound sets
    public static final    String AUTO_SELECT_CUSTOM_COMPOUNDSET = "profiler.cspanel.autoselect.custom";
    public static final    boolean DEFAULT_AUTO_SELECT_CUSTOM_COMPOUNDSET = true;

    //-------------------------------------------------
    // Files Pane

    // The last directory read/written

    public static final    String LAST_FILESPANE_DIR = "profiler.filespane.lastdir";
    public static final    String DEFAULT_LAST_FILESPANE_DIR = DEFAULT_STANDARD_DOCDIR;


    //-------------------------------------------------
    // Welcome Dialog

    public static final    String WELCOME_DIALOG = "profiler.welcome.dialog";
    public static final    boolean DEFAULT_WELCOME_DIALOG = true;


    //-------------------------------------------------
    // Feature Introductions

    // Areas
    public static final    String INTRODUCE_AREAS = "profiler.introduce.areas";
    /**
     * Each introduce flag starts as true. These flags are listed as hidden preferences, except for
     * the one for peak annotations.
     */
    public static final    boolean DEFAULT_INTRODUCE_AREAS = true;

    // Stars
    public static final    String INTRODUCE_STARS = "profiler.introduce.stars";
    public static final    boolean DEFAULT_INTRODUCE_STARS = true;

    // Peak annotations
    public static final    String INTRODUCE_PEAK_ANNOTATIONS = "profiler.introduce.peakannotations";
    public static final    boolean DEFAULT_INTRODUCE_PEAK_ANNOTATIONS = true;

    // Compound pinning
    public static final    String INTRODUCE_PINS = "profiler.introduce.pins";
    public static final    boolean DEFAULT_INTRODUCE_PINS = true;

    // Compound colors
    public static final    String INTRODUCE_COLORS = "profiler.introduce.colors";
    public static final    boolean DEFAULT_INTRODUCE_COLORS = true;

    // Compound Max Conc
    public static final    String INTRODUCE_MAX_CONC = "profiler.introduce.maxconc";
    public static final    boolean DEFAULT_INTRODUCE_MAX_CONC = true;

    // Compound Locks
    public static final    String INTRODUCE_LOCKS = "profiler.introduce.locks";
    public static final    boolean DEFAULT_INTRODUCE_LOCKS = true;

    // Author metadata
    public static final    String INTRODUCE_AUTHOR = "profiler.introduce.author";
    public static final    boolean DEFAULT_INTRODUCE_AUTHOR = true;

    // Batch Export - type
    public static final    String BATCH_EXP_TYPE = "profiler.batchexp.type";
    /**
     * The batch export defaults use the sentinel text, which selects the built-in choice until the
     * user saves one.
     */
    public static final    String DEFAULT_BATCH_EXP_TYPE = "** use hardcoded default **";

    // Batch Export - compound set
    public static final    String BATCH_EXP_CSET = "profiler.batchexp.cset";
    public static final    String DEFAULT_BATCH_EXP_CSET = "** use hardcoded default **";

    // Batch Export - excluded compound set
    public static final    String BATCH_EXP_EXC_CSET = "profiler.batchexp.exccset";
    public static final    String DEFAULT_BATCH_EXP_EXC_CSET = "** use hardcoded default **";

    // Batch Export - Which compound information to display
    public static final    String BATCH_EXP_CPD_INFO = "profiler.batchexp.cmpinfo";
    public static final    String DEFAULT_BATCH_EXP_CPD_INFO = "** use hardcoded default **";

    // Batch Export - Which spectrum information to display
    public static final    String BATCH_EXP_SPEC_INFO = "profiler.batchexp.specinfo";
    public static final    String DEFAULT_BATCH_EXP_SPEC_INFO = "** use hardcoded default **";

    // Batch Export - Transpose table
    public static final    String BATCH_EXP_TRANSPOSE = "profiler.batchexp.transpose";
    public static final    boolean DEFAULT_BATCH_EXP_TRANSPOSE = false;

    // Batch Export - Skip zero values
    public static final    String BATCH_EXP_SKIP_ZEROS = "profiler.batchexp.skipzeros";
    public static final    boolean DEFAULT_BATCH_EXP_SKIP_ZEROS = false;

    // Batch edit reference frequency
    public static final    String BATCH_EDIT_REF_FREQ = "profiler.batchedit.reffreq";
    /**
     * A value of -1 means no reference frequency has been chosen.
     */
    public static final    int    DEFAULT_BATCH_EDIT_REF_FREQ = -1;


    //-------------------------------------------------
    // DM Export

    // DM Export - type
    public static final    String DM_EXP_TYPE = "profiler.dmexp.type";
    /**
     * The DM export defaults use the same sentinel text as the batch export defaults.
     */
    public static final    String DEFAULT_DM_EXP_TYPE = "** use hardcoded default **";

    // DM Export - compound set
    public static final    String DM_EXP_CSET = "profiler.dmexp.cset";
    public static final    String DEFAULT_DM_EXP_CSET = "** use hardcoded default **";

    // DM Export - excluded compound set
    public static final    String DM_EXP_EXC_CSET = "profiler.dmexp.exccset";
    public static final    String DEFAULT_DM_EXP_EXC_CSET = "** use hardcoded default **";

    //-------------------------------------------------
    // Advanced Preferences

    // Whether the zoom should be preserved when switching spectral files
    public static final    String FILESPANE_PRESERVE_ZOOM = "profiler.filespane.preserve.zoom";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_ZOOM = true;

    // Boolean for whether or not to preserve the same overlays when switching spectral files
    public static final    String FILESPANE_PRESERVE_OVERLAYS = "profiler.filespane.preserve.overlays";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_OVERLAYS = false;

    // Whether the compound selection should be preserved when switching spectral files
    public static final    String FILESPANE_PRESERVE_COMP_SEL = "profiler.filespane.preserve.compselection";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_COMP_SEL = true;

    // Whether compound sets should be preserved when switching spectral files
    public static final    String FILESPANE_PRESERVE_COMP_SETS = "profiler.filespane.preserve.compsets";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_COMP_SETS = true;


    // Whether to use fast JNI math when fitting
    public static final    String FASTJNIMATH = "profiler.fit.usejnifast";
    public static final    boolean DEFAULT_FASTJNIMATH = false;

    // Whether to use fast JNI math when snapping
    public static final    String SNAPJNIMATH = "profiler.snap.usejnifast";
    public static final    boolean DEFAULT_SNAPJNIMATH = false;

    // Whether to limit the snapping transforms using pH information
    public static final    String LIMIT_SNAP_TRANSFORMS_FROMPHINFO = "profiler.snapper.usepHinfo";
    public static final    boolean DEFAULT_LIMIT_SNAP_TRANSFORMS_FROMPHINFO = false;

    // Whether the pH of two clusters of one compound is found from the spacing between their peaks
    public static final    String PH_PAIRWISE = "profiler.ph.pairwise";
    public static final    boolean DEFAULT_PH_PAIRWISE = false;

    // Cost function used for snapping
    public static final    String SNAPPING_FUNCTION = "profiler.snapper.costfunction";
    /**
     * Stored as a plain string name. It has to match a name that the snapping code recognises.
     */
    public static final    String DEFAULT_SNAPPING_FUNCTION = "BELONGIE";

    // The resolution of the linearly constrained fit
    public static final    String CONC_LINEAR_FIT_RESOLUTION = "profiler.conclinearfit.resolution";
    /**
     * The linear fit values below are numeric tuning parameters. The resolution is an int, while
     * the penalty and the multiplier are doubles, both with a default of 1.2.
     */
    public static final    int    DEFAULT_CONC_LINEAR_FIT_RESOLUTION = 8;

    // The error penalty in the linearly constrained fit
    public static final    String CONC_LINEAR_FIT_PENALTY = "profiler.conclinearfit.penalty";
    public static final    double DEFAULT_CONC_LINEAR_FIT_PENALTY = 1.2;

    // Whether or not to use an unconstrained range in the linear fit
    public static final    String CONC_LINEAR_FIT_UNCONSTRAINED = "profiler.conclinearfit.unconstrained";
    public static final    boolean DEFAULT_CONC_LINEAR_FIT_UNCONSTRAINED = true;

    // Adjustable potential concentration multiplier
    public static final    String CONC_LINEAR_FIT_POTCONCMULT = "profiler.conclinearfit.potconcmultiplier";
    public static final    double DEFAULT_CONC_LINEAR_FIT_POTCONCMULT = 1.2;

    // Comma delimited list of excluded regions in the conc est graph
    public static final    String CONC_LINEAR_FIT_EXCLUDEDREGIONS = "profiler.conclinearfit.excludedregions";
    /**
     * An empty string stands for an empty list: no excluded regions and no region weights.
     */
    public static final    String DEFAULT_CONC_LINEAR_FIT_EXCLUDEDREGIONS = "";

    // Comma delimited list of regions weights for use in the conc est graph
    public static final    String CONC_LINEAR_FIT_REGIONS_WEIGHT = "profiler.conclinearfit.regionweights";
    public static final    String DEFAULT_CONC_LINEAR_FIT_REGIONS_WEIGHT = "";

    // Whether to show the autofit warning dialog
    public static final    String SHOW_AUTOFIT_WARNING_DIALOG = "profiler.autofit.showAutofitWarning";
    public static final    boolean DEFAULT_SHOW_AUTOFIT_WARNING_DIALOG = true;

    // Default number of loops for Monte Carlo method
    public static final    String MONTECARLO_ITERATIONS = "profiler.autofit.montecarloloops";
    /**
     * Iteration counts for the Monte Carlo loop and for the snapping loop are separate keys,
     * although both default to 15.
     */
    public static final    int    DEFAULT_MONTECARLO_ITERATIONS = 15;

    // Default number of CPUs for Monte Carlo method
    public static final    String MONTECARLO_NCPUS = "profiler.autofit.montecarloncpus";
    /**
     * This is a count of CPUs used for the Monte Carlo method.
     */
    public static final    int    DEFAULT_MONTECARLO_NCPUS = 2;

    // Default number of iteration for snapping loop method
    public static final    String SNAPPINGLOOP_ITERATIONS = "profiler.autofit.snappingloops";
    public static final    int    DEFAULT_SNAPPINGLOOP_ITERATIONS = 15;

    // Location of the last AutoFit config file
    public static final    String LOCATION_LAST_AUTOFIT_CONFIG = "profiler.autofit.configFile";
    /**
     * An empty string means that no AutoFit config file has been used yet.
     */
    public static final    String DEFAULT_LOCATION_LAST_AUTOFIT_CONFIG = "";


    //-------------------------------------------------
    // Public Methods

    public static final    String[] getHiddenPrefs()
    {
        final    List<String> hidden = new ArrayList<>();

        hidden.add(ProfilerPrefs.BATCH_EXPORT_UNKNOWN_STRING);
        hidden.add(ProfilerPrefs.COMPOUND_CACHE_SIZE);
        hidden.add(ProfilerPrefs.AUTO_SELECT_REF_COMPOUNDSET);
        hidden.add(ProfilerPrefs.AUTO_SELECT_CUSTOM_COMPOUNDSET);
        hidden.add(ProfilerPrefs.INTRODUCE_AREAS);
        hidden.add(ProfilerPrefs.INTRODUCE_STARS);
        hidden.add(ProfilerPrefs.INTRODUCE_COLORS);
        hidden.add(ProfilerPrefs.INTRODUCE_PINS);
        hidden.add(ProfilerPrefs.INTRODUCE_MAX_CONC);
        hidden.add(ProfilerPrefs.INTRODUCE_LOCKS);
        hidden.add(ProfilerPrefs.INTRODUCE_AUTHOR);
        hidden.add(ProfilerPrefs.SNAPPING_FUNCTION);
        hidden.add(ProfilerPrefs.LIMIT_SNAP_TRANSFORMS_FROMPHINFO);
        hidden.add(ProfilerPrefs.PH_PAIRWISE);
        hidden.add(ProfilerPrefs.FASTJNIMATH);
        hidden.add(ProfilerPrefs.SNAPJNIMATH);

        // A zero-length argument lets toArray size the result array itself.
        return hidden.toArray(new String[0]);
    }


    //-------------------------------------------------
    // Private Constructor

    private ProfilerPrefs()
    {
        // This is a constants-only class and must not be instantiated.
        throw new UnsupportedOperationException();
    }
}
