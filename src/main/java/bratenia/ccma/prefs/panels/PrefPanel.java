package bratenia.ccma.prefs.panels;

import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * Base class from which all preference section panels derive. Declares defaults for building preference content.
 */
public abstract class PrefPanel extends VBox {

    private final PrefMode section;
    private final PreferencesManager controller;

    /**
     * Class factory.
     *
     * @param controller - parent Preferences Manager node
     * @param section - unique identifier of the category
     *
     * @return - a Node to display as the window content
     */
    public static PrefPanel create(final PreferencesManager controller, final PrefMode section) {

        // A section with no case stays null and is rejected below, so each new PrefMode needs a
        // case here.
        PrefPanel pane = null;
        switch (section) {
            case GENERAL:    pane = new GeneralPrefPanel(controller);          break;
            case PROFILER:   pane = new ProfilerSettingsPanel(controller);     break;
            case PROCESSOR:  pane = new ProcessorSettingsPanel(controller);    break;
            case CUSTOMIZER: pane = new CustomizerPane(controller);            break;
            case SIMULATOR:  pane = new SimulatorSettingsPane(controller);     break;
            case DEBUG:      pane = new DebugPrefPanel(controller);            break;
            case LIBMAN:     pane = new LibmanPrefPanel(controller);           break;
            default: break;
        }
        if (pane == null) {
            throw new IllegalStateException(); // Enum added, pane not
        }
        return pane;
    }

    /**
     * Constructor. Initializes the preference section panel.
     *
     * @param controller - reference to the dialog's controller node
     * @param section - unique identifier for the currently active preference
     */
    protected PrefPanel(final PreferencesManager controller, final PrefMode section) {
        super(UiScale.scale(1.0));
        // Null arguments fail here in the constructor, so they never surface later inside load or
        // getController.
        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(section);

        this.controller = controller;
        this.section = section;

        // Set the padding on the panel and schedule loading the content
        setPadding(new Insets(UiScale.scale(1.0)));
        // load is deferred to a later FX pulse so that subclass fields and handlers exist first.
        // It must not run inside this super constructor, before the subclass constructor has set
        // its fields.
        FxThread.runLater(this::load);
    }

    /**
     * Returns the section identifier passed in on the constructor.
     * @return - a unique identifier for the pane.
     */
    public final PrefMode getSection() {
        return section;
    }

    /**
     * Returns a reference to the dialog's controller node.
     *
     * @return - the dialog's controller object
     */
    protected final PreferencesManager getController() {
        return controller;
    }

    /**
     * Loads the current preference values into the widgets. Scheduled on the FX thread by the constructor.
     */
    protected abstract void load();

    /**
     * Called to save changes made to any editable fields. Derived types must override this to properly handle
     * anything they might need.
     */
    public abstract void save();

    /**
     * Called to release resources acquired while managing a panel. Derived types may override this to release
     * anything they hold.
     */
    public void deactivate() {
        // Nothing by default
    }

    /**
     * Color picker button sized to the standard row height.
     */
    class RowHeightControl extends ColorPickerButton {

        /**
         * Constructor. Calls super and sizes the button.
         */
        RowHeightControl() {
            super();
            // The height is scaled so the button matches the standard row height at any UI scale.
            setPrefHeight(UiScale.scale(1.6667));
        }
    }

    /**
     * Custom combo box designed to provide a list of values from 1 to 10, in 1 increments.
     */
    class RowCountCombo extends ComboBox<Integer> {

        /**
         * Constructor. Calls super and populates the combo box.
         */
        RowCountCombo() {
            super();
            // Items run from 1 to 10, with 5 preselected and five rows visible at once.
            for (int i = 1; i <= 10; i++) {
                getItems().add(Integer.valueOf(i));
            }
            setValue(5);
            setVisibleRowCount(5);
        }
    }

    /**
     * Modifies the standard titled pane to indent its contents.
     */
    class IndentedTitledPane extends TitledBorderPane {

        /**
         * Constructor. Calls super and modifies the padding.
         */
        IndentedTitledPane(final String text, final Node contents) {
            super(text, contents);

            // An unbounded maximum width lets the pane stretch to fill the parent VBox.
            setMaxWidth(Double.MAX_VALUE);

            // Indent the contents
            Insets padding = getGroupPadding();
            // Only the left inset grows, by one scaled unit, on top of the inset the titled pane
            // already has.
            setGroupPadding(new Insets(padding.getTop(), padding.getRight(), padding.getBottom(),
                    padding.getLeft() + UiScale.scale(1.0)));
        }
    }
}
