/*
 * Builds and drives the preferences dialog window: a mode toolbar on top, a stack holding one
 * preferences panel per available mode, and a status line above the OK, Cancel and Advanced
 * buttons. The set of available modes is fixed when the window is created, and the same set feeds
 * both the toolbar and the panels, so tiles and pages match one to one. A listener on the shared
 * settings shows only the page of the current mode, refreshes the status line, and moves the mode
 * back into the available set when it falls outside it. Dispose removes that listener and the
 * toolbar's before deactivating the panels.
 */
package bratenia.ccma.prefman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.prefs.panels.PrefPanel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Iterables;

import java.util.EnumSet;

import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class PrefManWindow extends ModuleStage {

    /** The default size2. */
    public static final Dimension2D DEFAULT_SIZE2 = DEFAULT_SIZE;

    /** The pref man. */
    private final PreferencesManager prefMan;

    /** The modes. */
    private final EnumSet<PrefMode> modes = computeAvailableModes();

    /** The header. */
    private final ModeToolbar header;

    /** The pages. */
    private final StackPane pages = new StackPane();

    /** The status bar. */
    private final StatusPanel statusBar = new StatusPanel();

    /**
     * Mode listener.
     */
    private StateListener modeListener = null;

    /**
     * Instantiates a new pref man window.
     * 
     * @param prefMan the pref man
     */
    public PrefManWindow(PreferencesManager prefMan) {
        super(ModuleId.PREFMAN, prefMan.getSettings(), "/graphics/icons/common/24x24/preferences.png");

        this.prefMan = prefMan;
        // The modes field is already set here, because instance field initializers run right after
        // the superclass constructor and before the rest of this body.
        this.header = new ModeToolbar(this.prefMan, modes);

        buildLayout();

        // Sizing happens only after the layout is built; buildLayout also queues a second
        // sizeToScene for a later pulse.
        sizeToScene();
        setPrefKey("prefman.window.geometry");
        setSizeLocked(true);
        setResizable(false);
        // This must run once, after the layout exists.
        addModeListener();
    }

    @Override
    public void dispose() {
        // The mode listener is removed so it stops updating pages during teardown.
        removeModeListener();
        // The toolbar holds its own settings subscription and drops it only through detach.
        header.detach();
        // Dispose the prefs panels
        for (Node n : pages.getChildren()) {
            // Every child of pages is a PrefPanel added by buildLayout, and panels are deactivated
            // whether they are shown or hidden.
            PrefPanel p = (PrefPanel)n;
            p.deactivate();
        }
        super.dispose();
    }

    /**
     * Saves the prefs panels.
     */
    public void savePanels() {
        // Every panel is saved, visible or not.
        for (Node n : pages.getChildren()) {
            PrefPanel p = (PrefPanel)n;
            p.save();
        }
    }

    /**
     * Registers the listener that keeps the mode valid and the status up to date.
     */
    private void addModeListener() {
        // Meant to run once per window; the constructor is its only caller.
        assert modeListener == null;
        final PreferenceManager manager = prefMan.getSettings();

        modeListener = o -> {

            // Only MODE events check the mode; CONDITION, CHANGES_PENDING and RESTART_REQUIRED
            // events only refresh the page and the status.
            if (PreferenceManager.ManagerEvent.MODE.equals(o)) {
                final PrefMode mode = manager.getMode();
                assert !modes.isEmpty();
                // Example: opening PrefMode.DEBUG outside debug mode leaves DEBUG out of modes, so
                // the mode is reset to the set's first element. That is GENERAL, because an
                // EnumSet iterates in declaration order and GENERAL is declared first and always
                // included.
                if (!modes.contains(mode)) {
                    // The reset is deferred to a later FX run instead of being made while this
                    // event is still being delivered. It fires another MODE event, which then
                    // passes the check.
                    FxThread.runLater(() -> {
                        manager.setMode(Iterables.get(modes, 0));
                    });
                }
            }
            // Runs for every subscribed event, including before a deferred reset lands. If no
            // panel's section equals the current mode, every page stays hidden until then.
            updateStatus();
        };

        manager.addListener(modeListener, //
                PreferenceManager.ManagerEvent.MODE, //
                PreferenceManager.ManagerEvent.CONDITION, //
                PreferenceManager.ManagerEvent.CHANGES_PENDING, //
                PreferenceManager.ManagerEvent.RESTART_REQUIRED);

    }

    /**
     * Removes the mode listener.
     */
    private void removeModeListener() {
        final PreferenceManager manager = prefMan.getSettings();
        manager.removeListener(modeListener);
    }


    /**
     * Builds the layout.
     */
    private void buildLayout() {

        // Main container
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: -fx-background;");
        getContentPane().setContent(root);

        // Construct the mode toolbar
        root.setTop(header);

        // Construct the prefs pages
        for (PrefMode mode : modes) {
            // Panels are stacked in mode order, and updateStatus decides which one is visible.
            PrefPanel p = PrefPanel.create(prefMan, mode);
            pages.getChildren().add(p);
        }
        root.setCenter(pages);
        root.setBottom(buildButtonBar());

        // Sets the initial page and status, since the listener is only added after the layout is
        // built.
        updateStatus();

        // Deferred so the window is resized once more after the new content has been laid out.
        FxThread.runLater(() -> {
            sizeToScene();
        });
    }

    /**
     * Builds the button bar.
     * 
     * @return the node
     */
    private Node buildButtonBar() {

        HBox buttonBox = new HBox(UiScale.scale(1));

        Button btnOk = new MnemonicButton(prefMan.getButtons().okButton);
        btnOk.setDefaultButton(true);
        Button btnCancel = new MnemonicButton(prefMan.getButtons().cancelButton);
        btnCancel.setCancelButton(true);
        btnCancel.requestFocus();

        MnemonicButton btnAdvanced = new MnemonicButton(prefMan.getButtons().advancedButton);

        // The spacer takes all spare width, which keeps Advanced at the left and pushes the other
        // two buttons to the right edge.
        Pane spacer = new Pane();
        spacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // On macOS Cancel comes before OK, so OK ends up rightmost; elsewhere OK comes first and
        // Cancel is rightmost.
        if (OperatingSystem.isMac()) {
            buttonBox.getChildren().addAll(btnAdvanced, spacer, btnCancel, btnOk);
        } else {
            buttonBox.getChildren().addAll(btnAdvanced, spacer, btnOk, btnCancel);
        }

        VBox holder = new VBox(UiScale.scale(1.3), statusBar, buttonBox);
        holder.setAlignment(Pos.BASELINE_RIGHT);
        holder.setPadding(new Insets(0, UiScale.scale(1), UiScale.scale(1), UiScale.scale(1)));

        return holder;
    }

    /**
     * Update status.
     */
    private void updateStatus() {
        PreferenceManager settings = prefMan.getSettings();
        PrefMode mode = settings.getMode();

        // Show only the page of the current mode
        for (Node n : pages.getChildren()) {
            PrefPanel p = (PrefPanel)n;
            p.setVisible(p.getSection() == mode);
        }

        // Update the status bar
        if (settings.getCondition() == null) {
            if (settings.hasChangesPending()) {
                if (settings.isRestartRequired()) {
                    statusBar.showMessage(PrefManMessages.prefmanStageRestartRequiredStatus$, //
                            MessageLevel.OK);
                } else {
                    statusBar.showMessage(PrefManMessages.prefmanStageApplyChangesStatus$, //
                            MessageLevel.OK);
                }
            } else {
                statusBar.clear();
            }
        } else {
            statusBar.setStatus(settings.getCondition());
        }
    }

    /**
     * Compute available modes.
     * 
     * @return the enum set
     */
    private static EnumSet<PrefMode> computeAvailableModes() {
        // Static because it runs from a field initializer, before the constructor body.
        EnumSet<PrefMode> all = EnumSet.allOf(PrefMode.class);
        EnumSet<PrefMode> active = EnumSet.noneOf(PrefMode.class);

        for (PrefMode mode : all) {
            boolean addIt = false;
            // The switch has no default, so a PrefMode constant not listed here is left out of the
            // dialog.
            switch (mode) {
                case GENERAL:
                case PROFILER:
                case CUSTOMIZER:
                case SIMULATOR:
                case PROCESSOR:
                case LIBMAN:
                    addIt = true;
                    break;
                case DEBUG:
                    // DEBUG is offered only when ResourceUtils reports debug mode.
                    addIt = ResourceUtils.isDebugMode();
                    break;
            }

            if (addIt) {
                active.add(mode);
            }
        }

        return active;
    }

}
