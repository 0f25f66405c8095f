/*
 * Collects the eretic peak location range (PPM) and eretic concentration (mM) for a batch wizard
 * and stores them in the eretic settings of the shared BatchSettings model. The constructor builds
 * the controls, seeds the model with the defaults (68.9 mM and the single region 9.98 to 10.02),
 * attaches listeners, and then validates once so the page's completion matches the starting
 * values. Every text edit in either field re-runs validate, which sets the status message and page
 * completion, while the model only takes a field's value when that field fires its action event.
 * Changes to the model's linear fitting property and page refreshes also re-validate, and
 * onDispose detaches the action handlers, the model listener and the refresh listener.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.range.DoubleRange;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.notify.StateListener;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Eretic Peak Setup dialog where the user may modify setup parameters.
 */
final class EreticPeakSetupDialog extends WizardPage<BatchSettings> {

    /**
     * Default concentration in mM; buildUi puts it both in the field and in the model, so the
     * model holds it even if the user never commits the field.
     */
    private final double defaultConcentration = 68.9;
    
    /**
     * options
     */
    private DoubleRange[] peakRegions = {new DoubleRange(9.98, 10.02)};

    /**
     * UI controls
     */
    private NumberField concentrationField;
    private RegionsField peakRegionField;

    /**
     * listeners
     */
    private StateListener linearFittingListener;
    /**
     * Kept as a field so unbindListeners can remove the same instance that bindListeners
     * registered.
     */
    private ListenerHandle updateListener;
    /**
     * One listener is shared by both fields' text properties, so an edit in either field triggers
     * a full validate.
     */
    private ChangeListener<String> textChangeListener;

    public EreticPeakSetupDialog(ProfilerWindow window, final Wizard<BatchSettings> wizard) {
 
        super("Eretic Peak Setup", wizard, "Eretic Peak Setup.");

        // Fails fast with a NullPointerException when no window is given.
        Preconditions.checkNotNull(window);

        // Order matters: bindListeners attaches to the fields that buildUi creates, and validate
        // reads those fields.
        buildUi();
        bindListeners();
        // Runs once here so the page's completion reflects the default values before any edit.
        validate();
    }

    @Override
    protected void onDispose() {
        // Detaches handlers so the model no longer calls validate on a disposed page.
        unbindListeners();
    }

    /**
     * Build out the UI of the dialog
     *
     */
    private void buildUi() {
        
        // Concentration may be any value from 0 upward, with no upper bound.
        final NumberRange concRange = NumberRange.ofDouble(0, Double.POSITIVE_INFINITY, 4, 4);
        concentrationField = new NumberField(concRange);
        final DoubleRange defaultValue = DoubleRange.INFINITE;
        final Tooltip inclusionTip = new WrappingTooltip();
        inclusionTip.setStyle("\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n");
        inclusionTip.setText(CommonMessages.inclusionRegionToolTipLabel$);
        final Tooltip exclusionTip = new WrappingTooltip();
        exclusionTip.setText(CommonMessages.exclusionRegionToolTipLabel$);
        exclusionTip.setStyle("\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n");
        final Image tipImage = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");

        /*
         *  Eretic Peak location range field
         */
        peakRegionField = new RegionsField(peakRegions, defaultValue);
        // Shows the help icon with the inclusion tooltip next to the region field.
        peakRegionField.setHelp(tipImage, inclusionTip);
        peakRegionField.setMinWidth(200);

        /*
         *  Eretic concentration field
         */
        concentrationField.setValue(defaultConcentration);
        concentrationField.setPrefColumnCount(8);

        final VBox peakRegionsBox = new VBox(UiScale.scale(1), new Label("Eretic Peak location range (PPM)"), peakRegionField);
       
        // layout the csi concentration field with label

        final GridPane csiGrid = new GridPane();
        csiGrid.setHgap(UiScale.scale(.5));
        csiGrid.setVgap(UiScale.scale(1));

        csiGrid.add(new Label("CSI concentration (mM)"), 0, 0);

        csiGrid.add(concentrationField, 0, 2);

        // layout the eretic concentration field with label

        final HBox ereticBox = new HBox(UiScale.scale(1), new Label("Eretic concentration (mM)"), concentrationField);
        ereticBox.setAlignment(Pos.CENTER_LEFT);

        // layout the peak regions and concentreation fields with labels

        final TitledBorderPane concentrationPane = new TitledBorderPane("Eretic Peak Setup Options", new VBox(UiScale.scale(1), peakRegionsBox, ereticBox));
        concentrationPane.setMinWidth(UiScale.scale(49));

        Image warnImage = ImageUtils.loadImage("/graphics/icons/common/48x48/warning.png");
        ImageView iconView = new ImageView();
        iconView.setViewport(new Rectangle2D(0, 0, 48, 48));
        iconView.setImage(warnImage);

        VBox sidePane = new VBox(UiScale.scale(1), concentrationPane);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the pane never grows wider than
        // its preferred width.
        sidePane.setMaxWidth(Double.NEGATIVE_INFINITY);
        sidePane.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(sidePane);

        // Seeds the model with the values shown in the fields, because the model is otherwise only
        // updated on an action event.
        getWizard().getModel().getEreticSettings().setConcentration(defaultConcentration);
        getWizard().getModel().getEreticSettings().setPeakRegions(peakRegions);
    }

    /**
     * Listen for changes to fields and linear fitting state.
     *
     */
    private void bindListeners() {

        final BatchSettings batchSettings = getWizard().getModel();

        // add listener for text changes

        textChangeListener = (value, oldText, newText) -> validate();
        // Fires on every keystroke, so the error status updates live even though nothing is
        // written to the model.
        peakRegionField.textProperty().addListener(textChangeListener);
        concentrationField.textProperty().addListener(textChangeListener);

        // add listeners for value changes

        peakRegionField.setOnAction(event -> {
            // Writes the parsed regions to the model only when the field fires its action event,
            // not on each edit.
            batchSettings.getEreticSettings().setPeakRegions(peakRegionField.getValue());
        });
        concentrationField.setOnAction(event -> {
            // Stores the committed concentration as a primitive double in the eretic settings.
            batchSettings.getEreticSettings().setConcentration(concentrationField.getValue().doubleValue());
        });

        // re-validate when linear fitting state is changed

        linearFittingListener = event -> {
            validate();
        };
        // Registered only for LINEAR_FITTING, so other model property changes do not re-validate
        // this page.
        batchSettings.addListener(linearFittingListener, BatchSettings.Property.LINEAR_FITTING);

        // re-validate when the page is refreshed

        updateListener = new PageRefreshListener() {
            @Override
            public void onRefresh() {
                validate();
            }
        };
        addListener(updateListener);
    }

    /**
     * Unbind the listeners
     *
     */
    private void unbindListeners() {
        peakRegionField.setOnAction(null);
        concentrationField.setOnAction(null);
        // Removes the model listener by the same reference that was stored in bindListeners.
        getWizard().getModel().removeListener(linearFittingListener);
        removeListener(updateListener);
    }

    /**
     * Validate the page.
     *
     */
    private void validate() {

        // Checks run in order and only the first failure is reported; for example, bad region text
        // shows the region error even when the concentration is also invalid. The status is
        // cleared first, so a now-valid page shows no stale message.
        boolean isValid = true;

        // clear previous status

        setStatus((StatusMessage) null);

        // make sure there is a valid peak region for the eretic

        if (!peakRegionField.isValid()) {
            showStatus(peakRegionField.getErrorMessage(false), MessageLevel.ERR);
            isValid = false;
        // must be one region for eretic
        } else if (peakRegionField.getValue().length > 1) {
            // Two regions give an array length of 2 and are rejected; a single region or an empty
            // array passes this check.
            showStatus("only specify one region", MessageLevel.ERR);
            isValid = false;
        } else if (!concentrationField.isValid()) {
            isValid = false;
            showStatus(concentrationField.getErrorMessage(false), MessageLevel.ERR);
        }
        // The page is complete only when all three checks pass.
        setPageComplete(isValid);
    }
}
