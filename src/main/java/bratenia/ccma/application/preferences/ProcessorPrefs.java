package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Holder of preference keys and their defaults for the processor. Every key starts with
 * "processor." apart from the two profiler keys near the end. The keep annotation leaves the
 * public names unchanged, so code that refers to these constants by name still resolves them.
 */
@KeepPublicClassMembers
public final class ProcessorPrefs
{
    //--------------------------------------------------------------------------
    // Color

    // Spectrum line color
    public static final    String SPECTRUM_COLOR = "processor.color.spectrum";
    /**
     * Color defaults are stored as packed ARGB ints from ColorUtils.toArgb, not as JavaFX Color
     * objects, so the preference store only has to hold an int.
     */
    public static final    int    DEFAULT_SPECTRUM_COLOR = ColorUtils.toArgb(Color.BLACK);

    // CSI line color
    public static final    String CSI_COLOR = "processor.color.csi";
    public static final    int    DEFAULT_CSI_COLOR = ColorUtils.toArgb(Color.RED);

    // Processing tools color
    public static final    String PROCESSING_TOOLS_COLOR = "processor.color.processingtools";
    public static final    int    DEFAULT_PROCESSING_TOOLS_COLOR = ColorUtils.toArgb(Color.BLUE);

    // Overlay lines color
    public static final    String OVERLAYLINES_COLOR = "processor.color.overlaylines";
    public static final    int    DEFAULT_OVERLAYLINES_COLOR = ColorUtils.toArgb(Color.GRAY);

    // Subline color
    public static final    String SUBLINE_COLOR = "processor.color.subline";
    /**
     * This default is worked out from GREEN.brighter() once, when the class is initialised.
     */
    public static final    int    DEFAULT_SUBLINE_COLOR = ColorUtils.toArgb(Color.GREEN.brighter());

    // Imidazole color
    public static final    String IMIDAZOLE_COLOR = "processor.color.imidazole";
    /**
     * The imidazole default matches the processing tools color, and the creatinine default matches
     * the subline color; the two pairs are independent keys.
     */
    public static final    int    DEFAULT_IMIDAZOLE_COLOR = ColorUtils.toArgb(Color.BLUE);

    // Creatinine color
    public static final    String CREATININE_COLOR = "processor.color.creatinine";
    public static final    int    DEFAULT_CREATININE_COLOR = ColorUtils.toArgb(Color.GREEN.brighter());

    // DFTMP color
    public static final    String DFTMP_COLOR = "processor.color.dftmp";
    public static final    int    DEFAULT_DFTMP_COLOR = ColorUtils.toArgb(Color.ORANGE);

    // Histidine color
    public static final    String HISTIDINE_COLOR = "processor.color.histidine";
    public static final    int    DEFAULT_HISTIDINE_COLOR = ColorUtils.toArgb(Color.PURPLE);


    //--------------------------------------------------------------------------
    // File Menu

    // Maximum number of files to display in the recently opened files list

    public static final    String RECENT_FILE_COUNT = "processor.recentfile.count";
    /**
     * This is a count of entries, and a larger value lists more recent files.
     */
    public static final    int    DEFAULT_RECENT_FILE_COUNT = 5;

    // Whether to use the standard document directory

    public static final    String USE_STANDARD_DOCDIR = "processor.documentdir.use.standard";
    public static final    boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    // The standard document directory
    public static final    String STANDARD_DOCDIR = "processor.documentdir.standard";
    /**
     * This is resolved once, when the class loads, from AppPaths; it is not refreshed if the
     * documents folder changes while the program runs.
     */
    public static final    String DEFAULT_STANDARD_DOCDIR = AppPaths.getUserDocumentsDir().toString();

    // The document directory last used
    public static final    String LAST_USED_DOCDIR = "processor.documentdir.lastused";
    /**
     * Until a directory has been used, this starts out at the standard document directory.
     */
    public static final    String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;


    //--------------------------------------------------------------------------
    // View Menu

    // Whether to show the subline

    public static final    String SHOW_SUBLINE = "processor.show.subline";
    public static final    boolean DEFAULT_SHOW_SUBLINE = false;

    // xScale and yScale default units - due to the use of the Unit and UnitSystem classes,
    // these are both stored as string, and converted back to Unit and UnitSystem where needed

    public static final    String XSCALE = "processor.xscale";
    /**
     * Stored as the string form of the Unit, so any reader has to convert it back to a Unit.
     * Renaming a value would leave older saved strings that no longer match.
     */
    public static final    String DEFAULT_XSCALE = Unit.PPM.getValue();

    public static final    String YSCALE = "processor.yscale";
    /**
     * Stored as the string form of the UnitSystem, for the same reason as XSCALE.
     */
    public static final    String DEFAULT_YSCALE = UnitSystem.SI.getValue();

    // Initial zoom settings

    public static final    String USE_INITIAL_ZOOM = "processor.initial.zoom.enabled";
    /**
     * Only when this is true do the two zoom limits below apply.
     */
    public static final    boolean DEFAULT_USE_INITIAL_ZOOM = false;

    // Initial zoom limits

    public static final    String INITIAL_ZOOM_LEFT = "processor.initial.zoom.left";
    /**
     * The left limit is larger than the right one, 12.0 against -2.8, so the axis runs from high
     * to low values.
     */
    public static final    double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

    public static final    String INITIAL_ZOOM_RIGHT = "processor.initial.zoom.right";
    public static final    double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

    // Window geometry; the default value means the hardcoded geometry is used

    public static final    String WINDOW_GEOMETRY = "processor.window.geometry";
    /**
     * This is a sentinel text rather than real geometry. Readers compare against it to fall back
     * to the built-in geometry, so it must not change.
     */
    public static final    String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";


    //--------------------------------------------------------------------------
    // Spectrum View preferences

    // Location of the splitpane slider
    public static final    String SPLITPANE_LOCATION = "processor.splitpane.loc";
    /**
     * At 1.0 the divider sits at the far end of the pane.
     */
    public static final    double DEFAULT_SPLITPANE_LOCATION = 1.0;

    // Whether to show the left sidebar
    public static final    String SHOW_LEFT_SIDEBAR = "processor.show.sidebar.left";
    public static final    boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;

    // Whether to show the right sidebar
    public static final    String SHOW_RIGHT_SIDEBAR = "processor.show.sidebar.right";
    public static final    boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

    // Whether to show the spectrum overview bars
    public static final    String SHOW_OVERVIEW = "processor.show.overview";
    public static final    boolean DEFAULT_SHOW_OVERVIEW = true;

    // Whether to show the stack scroller/slider
    public static final    String SHOW_STACK_SLIDER = "processor.show.stackslider";
    public static final    boolean DEFAULT_SHOW_STACK_SLIDER = true;

    // Whether to show the gridlines
    public static final    String SHOW_GRIDLINES = "processor.show.gridlines";
    public static final    boolean DEFAULT_SHOW_GRIDLINES = false;

    // Which panel is open in the left/right sidebar
    public static final    String LEFT_SIDEBAR_PANEL = "processor.sidebar.panel.left";
    /**
     * Same sentinel as the window geometry: while it holds, the panel choice falls back to the
     * built-in default.
     */
    public static final    String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";
    public static final    String RIGHT_SIDEBAR_PANEL = "processor.sidebar.panel.right";
    public static final    String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

    // Left/right sidebar splitpane divider locations
    public static final    String LEFT_SIDEBAR_SPLITPANE_LOC = "processor.sidebar.splitpane.loc.left";
    /**
     * A value of -1 lies outside any real divider position, so it marks that no position has been
     * saved yet.
     */
    public static final    double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1;
    public static final    String RIGHT_SIDEBAR_SPLITPANE_LOC = "processor.sidebar.splitpane.loc.right";
    public static final    double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1;

    // Whether to show the speclines
    public static final    String SHOW_SPECLINE = "processor.show.specline";
    public static final    boolean DEFAULT_SHOW_SPECLINE = true;

    //--------------------------------------------------------------------------
    // Files Pane

    // The last directory read/written

    public static final    String LAST_FILESPANE_DIR = "processor.filespane.lastdir";
    /**
     * This also starts out at the standard document directory.
     */
    public static final    String DEFAULT_LAST_FILESPANE_DIR = DEFAULT_STANDARD_DOCDIR;


    //--------------------------------------------------------------------------
    // Welcome Dialog

    public static final    String WELCOME_DIALOG = "processor.welcome.dialog";
    public static final    boolean DEFAULT_WELCOME_DIALOG = true;


    //--------------------------------------------------------------------------
    // Modulet Manager

    public static final    String MODULET_AUTOZOOM = "processor.modulet.autozoom";
    public static final    boolean DEFAULT_MODULET_AUTOZOOM = true;


    //--------------------------------------------------------------------------
    // Advanced Preferences

    // Boolean for whether or not to preserve the same zoom settings when switching spectral files

    public static final    String FILESPANE_PRESERVE_ZOOM = "processor.filespane.preserve.zoom";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_ZOOM = true;

    // Boolean for whether or not to preserve the same overlays when switching spectral files

    public static final    String FILESPANE_PRESERVE_OVERLAYS = "processor.filespane.preserve.overlays";
    public static final    boolean DEFAULT_FILESPANE_PRESERVE_OVERLAYS = false;

    // Baseline Correction Type default preference

    public static final    String AUTO_BASELINE_TYPE = "processor.baseline.correction.bctype";
    /**
     * Stored as the string value of the BaselineType enum and converted back where it is read.
     */
    public static final    String DEFAULT_AUTO_BASELINE_TYPE = ConversionSettings.BaselineType.CMX_SPLINE.getValue();

    // Baseline Correction user defined default settings

    public static final    String AUTO_BASELINE_SETTINGS = "processor.baseline.correction.bcsettings";
    /**
     * Sentinel text that selects the built-in baseline correction settings.
     */
    public static final    String DEFAULT_AUTO_BASELINE_SETTINGS = "** use hardcoded default **";

    //--------------------------------------------------------------------------
    // Profiler Preferences

    // Preferences stored under profiler keys

    // SC Ratio
    public static final String SC_RATIO = "profiler.sc.ratio";
    public static final double DEFAULT_SC_RATIO = 0.985;

    // Alternate Phasing Algorithm
    public static final String ALTERNATE_PHASING_ALGORITHM = "profiler.alternate.phasing.algo";
    /**
     * Declared as a boxed Boolean, unlike the primitive defaults elsewhere; the false literal is
     * autoboxed.
     */
    public static final Boolean DEFAULT_ALTERNATE_PHASING_ALGORITHM = false;

    //--------------------------------------------------------------------------
    // Public Methods

    public static final    String[] getHiddenPrefs()
    {
        final    List<String> hidden = new ArrayList<>();

        hidden.add(ProcessorPrefs.MODULET_AUTOZOOM);
        hidden.add(ProcessorPrefs.AUTO_BASELINE_TYPE);
        hidden.add(ProcessorPrefs.AUTO_BASELINE_SETTINGS);

        // Passing a zero-length array lets toArray allocate an array of the right size.
        return hidden.toArray(new String[0]);
    }


    //--------------------------------------------------------------------------
    // Private Constructor

    private ProcessorPrefs()
    {
        // This class only holds constants; throwing here also blocks creation through reflection.
        throw new UnsupportedOperationException();
    }
}
