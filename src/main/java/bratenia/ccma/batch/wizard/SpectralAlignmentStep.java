/*
 * Builds a wizard page where the user chooses where spectral alignment places the selected
 * cluster: at its predicted location, or at a fixed PPM value typed into a number field. The
 * constructor reads the compound and selected cluster from the profiler's model, using them for
 * the label text and to prefill the field with the cluster's current shift. The radio actions
 * enable or disable the field and write that value, or null, into the shared BatchSettings
 * threshold. The field's own action also stores the value, but only while the fixed option is
 * chosen. Validity is rechecked on every keystroke, on SPECTRAL_ALIGNMENT changes in the model and
 * on page refresh.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard step that chooses where the selected cluster is placed by the spectral
 * alignment: at its predicted location (based on pH), which is the default, or
 * at a user defined location in PPM.
 *
 */
final class SpectralAlignmentStep extends WizardPage<BatchSettings> {

    /**
     * Passed as the width argument to each StringUtils2.wrapText call on this page.
     */
    private final int textWrapWidth = 100;
    /**
     * Shift the compound currently gives the selected cluster, looked up by the cluster's index;
     * it prefills the PPM field.
     */
    private final double   defaultShift;
    private final RadioButton predictedButton    = new RadioButton(StringUtils2.wrapText(
            "appears at its predicted location (based on pH) and no transform is required when profiling this cluster",
            textWrapWidth, 10));
    /**
     * This label reads as a sentence together with the PPM field and the " PPM" label placed
     * beside it in one row.
     */
    private final RadioButton shiftButton        = new RadioButton("always appears at ");
    private NumberField ppmField;

    // Name of the compound of the currently selected cluster
    private final String clusterName;

    private StateListener profileListener;
    private ListenerHandle stepListener;
    private ChangeListener<String> textListener;
    
    /**
     * profilerWindow is checked for null. Its model must also supply a compound and a selected
     * cluster, since both are dereferenced straight away.
     */
    public SpectralAlignmentStep(ProfilerWindow profilerWindow, Wizard<BatchSettings> wizard) {
        super("spectral alignment setting", wizard, "Spectral alignment Setup.");
        
        Preconditions.checkNotNull(profilerWindow);
        
        Compound cmpd = profilerWindow.getModel().getCompoundData();
        ClusterKey clusterKey = profilerWindow.getModel().getSelectedCluster(); 
        clusterName = cmpd.getName();

        this.defaultShift = cmpd.getShift(clusterKey.getIndex());

        // Grouping the two buttons makes the choice exclusive, so exactly one placement can be
        // active once the user picks.
        ToggleGroup magGroup = new ToggleGroup();
        magGroup.getToggles().addAll(predictedButton, shiftButton);

        // buildLayout creates ppmField, so it must run before bindHandlers attaches listeners to
        // that field. refreshValidity then sets the page's starting valid state.
        buildLayout();
        bindHandlers();

        refreshValidity();

    }

    @Override
    protected void onDispose() {
        unbindHandlers();
    }

    private void buildLayout() {

        // The range places no bound on the value in either direction.
        final NumberRange range = NumberRange.ofDouble(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 3, 7);
        ppmField = new NumberField(range);
        ppmField.setPrefColumnCount(7);
        ppmField.setAlignment(Pos.CENTER);

        final HBox shiftPane = new HBox(UiScale.scale(0.1), shiftButton, ppmField, new Label(" PPM"));
        shiftPane.setAlignment(Pos.BASELINE_LEFT);
        
        final Label desc = new Label(StringUtils2.wrapText("Perform alignment so that the selected " + clusterName + " cluster", textWrapWidth, 5));

        final VBox vbox = new VBox(UiScale.scale(1.0), desc, predictedButton, shiftPane);
        VBox.setMargin(desc, new Insets(UiScale.scale(1.0), 0, 0, 0));
        VBox.setMargin(predictedButton, new Insets(0, 0, 0, UiScale.scale(1.0)));
        VBox.setMargin(shiftPane, new Insets(0, 0, 0, UiScale.scale(1.0)));

        TitledBorderPane spectralAlignmentPane = new TitledBorderPane("Spectral alignment options", vbox);
        spectralAlignmentPane.setMinWidth(UiScale.scale(49.0));

        MarkupText.toTextFlow("");
                
        TextFlow d2 = MarkupText.toTextFlow(StringUtils2.wrapText(
                "This tool will modify the PPM axis in the choosen spectra by shifting the CSI peak.  You must make sure that the CSI has been properly set and fit in Processor for all the choosen spectra before using this tool.  Any future calibration of the CSI in Processor will result in the PPM axis to revert to its original calibration.", textWrapWidth, 10) 
                + "\n\n" + 
                StringUtils2.wrapText("Spectral alignment will be skipped for spectra in which " + clusterName + " is not profiled.", textWrapWidth, 10));
        d2.setMaxWidth(UiScale.scale(45.0));
        
        final Image warnImg = ImageUtils.loadImage("/graphics/icons/common/48x48/warning.png");
        ImageView warningIcon = new ImageView();
        // Shows only the 48 by 48 region at the image's top-left corner.
        warningIcon.setViewport(new Rectangle2D(0, 0, 48, 48));
        warningIcon.setImage(warnImg);

        final HBox infoPane = new HBox(UiScale.scale(0.5), warningIcon, d2);
        final VBox mainPane = new VBox(UiScale.scale(4.0), spectralAlignmentPane, infoPane);
        mainPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        mainPane.setAlignment(Pos.CENTER_LEFT);

        // Neither call fires an action event, so the model's threshold is not touched here and the
        // field stays enabled until the user clicks a radio button.
        ppmField.setValue(defaultShift);
        predictedButton.setSelected(true);

        getChildren().addAll(mainPane);
        
    }
    

    private void bindHandlers() {
        final BatchSettings model = getWizard().getModel();

        // Validity is rechecked on every keystroke, while the threshold is stored only when the
        // field's action fires (Enter, or focus leaving the field commits the text).
        textListener = (observable, oldValue, newValue) -> { refreshValidity(); };
        ppmField.textProperty().addListener(textListener);
        // Storing only while the fixed option is selected keeps the null that the predicted button
        // writes from being overwritten.
        ppmField.setOnAction(e -> {
            if (shiftButton.isSelected()) {
                model.setThreshold(ppmField.getValue().doubleValue());
            }
        });

        profileListener = s -> refreshValidity();
        // The listener is registered only for the SPECTRAL_ALIGNMENT property, so other model
        // changes do not trigger a recheck.
        model.addListener(profileListener, BatchSettings.Property.SPECTRAL_ALIGNMENT);

        stepListener = new PageRefreshListener() {
            @Override public void onRefresh() {
                refreshValidity();
               
            }
        };

        // The PPM field is only editable, and its value only used, while the fixed location is chosen
        ActionHandler bindHandler = e -> {
            if (shiftButton.isSelected()) {
                ppmField.setDisable(false);
                model.setThreshold(ppmField.getValue().doubleValue());
            } else {
                ppmField.setDisable(true);
                model.setThreshold(null);
            }
        };

        predictedButton.setOnAction(bindHandler);
        shiftButton.setOnAction(bindHandler);

        addListener(stepListener);

    }

    /**
     * textListener and the radio button actions stay attached after teardown; only the field action
     * and the two listeners are removed.
     */
    private void unbindHandlers() {
        
        ppmField.setOnAction(null);

        getWizard().getModel().removeListener(profileListener);
        removeListener(stepListener);
    }

    private void refreshValidity() {
        
            boolean valid = true;            
            // The old message is cleared first so that an error from an earlier check does not
            // remain once the text becomes valid.
            setStatusMessage(null);
            // Text in the field only matters while the fixed option is selected. For example, the
            // text "abc" makes the page invalid and shows the field's error under the fixed
            // option, but with the predicted option the page stays valid.
            if (shiftButton.isSelected() && !ppmField.isTextValid()) {
                valid = false;
                setStatus(ppmField.getErrorMessage(false), MessageLevel.ERR);
            }

            setValid(valid);
    }
    
}
