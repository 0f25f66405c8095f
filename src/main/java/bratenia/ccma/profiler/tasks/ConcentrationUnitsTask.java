package bratenia.ccma.profiler.tasks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * This task is for handling changing from one set of concentration units to another. This
 * impacts:
 * 
 *   The state of the overlay settings.
 *   The status bar message.
 *   Add some persistence to disk.
 */
public final class ConcentrationUnitsTask extends BackgroundTask {

    /**
     * Initializes the task.
     * @param project The window/view to update.
     * @param units The desired units
     * @throws NullPointerException if project is null
     */
    public ConcentrationUnitsTask(ProfilerWindow project, ConcentrationUnit units) {
        super(true, false);

        Preconditions.checkNotNull(project);
        Preconditions.checkNotNull(units);

        this.project = project;
        this.units = units;
    }

    @Override
    public void run() {
        super.run();
        // Must run on the FX thread. Only the settings and status bar change here; persisting the
        // default is left to saveDefaultUnits.
        FxThread.assertThread(true);
        OverlaySettings settings = project.getModel();
        FadingMessageBar statusBar = project.getStatusBar();
        settings.setConcentrationUnit(units);
        statusBar.showMessage(ProfilerMessages.printf(ProfilerMessages.toggleConcUnitsStatusBarText$, units.getSymbol()));
    }

    /**
     * We save off a default unit for use onstartup
     * @return The default concentration unit to use on startup
     */
    public static ConcentrationUnit loadDefaultUnits() {
        // A missing or unrecognised preference key falls back to millimoles per litre.
        ConcentrationUnit units = ConcentrationUnit.fromKey(Prefs.getString("profiler.concentration.units"));
        if (null == units) units = ConcentrationUnit.MMOL_PER_LITRE;
        return units;
    }

    /**
     * If the user leaves a preference set here we save it off as the default units for use on startup
     * @param units the units to save; ignored if null
     */
    public static void saveDefaultUnits(ConcentrationUnit units) {
        // A null argument leaves the stored preference unchanged.
        if (null != units) Prefs.setValue("profiler.concentration.units", units.getKey());
    }

    /** The project window view we update. */
    private final ProfilerWindow project;

    private final ConcentrationUnit units;
}
