/*
 * Dialog in which the user picks how overlays are rescaled: the default scaling, or custom
 * included and excluded regions of the main spectrum. buildContent fills both region fields from
 * the loaded spectrum and lays out the two radio buttons. It then attaches listeners and starts in
 * default mode with the fields disabled. Each text edit or radio action reruns validate, which
 * keeps OK disabled while the custom regions are unreadable or leave nothing once exclusions are
 * taken out. A button press turns the choice into a RescaleOverlayCommand.Result, or into null for
 * any button but OK.
 */
package bratenia.ccma.overlay;

import static bratenia.ccma.core.CommonMessages.customScalingLabel$;
import static bratenia.ccma.core.CommonMessages.defaultScalingLabel$;
import static bratenia.ccma.core.CommonMessages.excludedRegionsLabel$;
import static bratenia.ccma.core.CommonMessages.exclusionRegionToolTipLabel$;
import static bratenia.ccma.core.CommonMessages.includedRegionsLabel$;
import static bratenia.ccma.core.CommonMessages.inclusionRegionToolTipLabel$;
import static bratenia.ccma.core.CommonMessages.noResultingNetRegionsErr$;
import static bratenia.ccma.core.CommonMessages.rescaleOverlayDialogLabel$;
import static bratenia.ccma.dualist.MessageLevel.ERR;
import static bratenia.ccma.ui.input.UiScale.scale;

import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class ScalingOptionsDialog extends ButtonDialog<RescaleOverlayCommand.Result>
{
    private final ToggleGroup modeGroup = new ToggleGroup();
    private RadioButton defaultRadio;
    private RadioButton customRadio;
    private RegionsField includedRegions;
    /**
     * One slot, filled in buildContent with the default included region.
     */
    private DoubleRange[] includedRanges;
    private RegionsField excludedRegions;
    /**
     * Built from the spectrum's peak ranges, so the default exclusions are its peaks.
     */
    private DoubleRange[] excludedRanges;

    public ScalingOptionsDialog(Component component)
    {
        super(component.getWindow(), rescaleOverlayDialogLabel$, null, true, true);
        Preconditions.checkNotNull(component);
        includedRanges = new DoubleRange[1];
        this.component = component;
    }

    private final Component component;
    private ChangeListener<String> textListener;

    /**
     * Listeners are removed before the base cleanup runs.
     */
    @Override protected void cleanup() {
        detachListeners();
        super.cleanup();
    }

    @Override protected Region buildContent()
    {
        defaultRadio = new RadioButton(defaultScalingLabel$);
        customRadio  = new RadioButton(customScalingLabel$);
        modeGroup.getToggles().setAll(defaultRadio, customRadio);

        // Needs a loaded spectrum (getSpectrum non-null) with at least two values, since indices
        // length-2 and 1 are read below.
        Spectrum2 spec0 = component.getOverlayCommand().getSpectrum();
        // The valid range runs from the value at the last index to the value at index 0, the full
        // span the region fields accept.
        DoubleRange validRange = new DoubleRange(spec0.indexToValue(spec0.getValues().length-1), spec0.indexToValue(0));
        String tooltipDefaultCss = "\n" +
            "    -fx-border-width: 5px;\n" +
            "    -fx-font-size: 14px ;\n" +
            "    -fx-background-radius: 4;\n" +
            "    -fx-border-radius: 4;\n";

        Tooltip tt0 = new WrappingTooltip();
        tt0.setStyle(tooltipDefaultCss);
        tt0.setText(inclusionRegionToolTipLabel$);
        Tooltip tt1 = new WrappingTooltip();
        tt1.setText(exclusionRegionToolTipLabel$);
        tt1.setStyle(tooltipDefaultCss);

        // The same help icon is used for both fields, each with its own tooltip.
        Image image = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");

        // The default included region drops one point from each end: with 100 values it spans
        // indexToValue(98) to indexToValue(1).
        includedRanges[0] = new DoubleRange(spec0.indexToValue(spec0.getValues().length-2), spec0.indexToValue(1));
        // Each field is seeded with its ranges and limited to validRange.
        includedRegions = new RegionsField(includedRanges, validRange);
        includedRegions.setLeftIcon(image, tt0);

        Collection<DoubleRange> excludedRangeList = PeakMath.getPeakRanges(spec0);
        excludedRanges = excludedRangeList.stream().toArray(DoubleRange[]::new);

        new RegionsField(excludedRanges, validRange);
        excludedRegions = new RegionsField(excludedRanges, validRange);
        excludedRegions.setLeftIcon(image, tt1);

        modeGroup.getToggles().setAll(defaultRadio, customRadio);

        VBox r = new VBox(scale(2));

        VBox innerRegions = new VBox(scale(0.5),
            new Label(includedRegionsLabel$),
            includedRegions);

        VBox outer = new VBox(scale(0.5),
            new Label(excludedRegionsLabel$),
            excludedRegions);

        VBox innerRadioButtons = new VBox(scale(1.5),
            customRadio,
            innerRegions,
            outer);

        VBox radioButtons = new VBox(scale(1.5),
           defaultRadio,
           innerRadioButtons);

        TitledBorderPane titledPane = new TitledBorderPane("Scaling options", radioButtons);
        titledPane.setMinWidth(500);

        r.getChildren().setAll(titledPane);
        
        // validate runs here while no radio is selected yet, so it clears the message and enables
        // OK.
        attachListeners();
        validate();

        // setSelected does not fire the radio's action handler, so the fields are disabled by hand
        // to match default mode.
        defaultRadio.setSelected(true);
        includedRegions.setDisable(true);
        excludedRegions.setDisable(true);

        return r;
    }

    @Override protected double getSpacing() { return scale(2); }

    /**
     * Default mode gives a Result with null arrays, custom mode gives the fields' current values,
     * and any other button gives a null result; the base class then handles the press.
     */
    @Override protected void onButtonPressed(ButtonBase button)
    {
        if (button == getOkButton()) {
            if (defaultRadio.isSelected())
                setResult(new RescaleOverlayCommand.Result(null, null));
            else
                setResult(new RescaleOverlayCommand.Result(includedRegions.getValue(), excludedRegions.getValue()));
        }
        else
            setResult(null);

        super.onButtonPressed(button);
    }

    /**
     * Shows only the first problem found and sets OK's disabled state from the outcome; outside
     * custom mode the input is always valid.
     */
    private void validate()
    {
        boolean isValid = true;

        getButtonBar().clearMessage();
        if (customRadio.isSelected()) {

            if (!includedRegions.isTextValid()) {
                getButtonBar().showMessage(includedRegions.getErrorMessage(false), ERR);
                isValid = false;
            }

            else if (!excludedRegions.isTextValid()) {
                getButtonBar().showMessage(excludedRegions.getErrorMessage(false), ERR);
                isValid = false;
            }

            else {
                // We have valid regions so, must contain some data
                Spectrum2 spec0 = this.component.getOverlayCommand().getSpectrum();

                DoubleRange[] i0 = includedRegions.getValue();
                DoubleRange[] x0 = excludedRegions.getValue();

                // Both region lists are turned into index intervals of the spectrum, so the
                // excluded ones can be taken out of the included ones.
                List<IntegerRange> i1 = PeakMath.getRangeIntervalsVarargs(spec0, i0);
                List<IntegerRange> x1 = PeakMath.getRangeIntervalsVarargs(spec0, x0);

                List<IntegerRange> subtractAll = IntegerRange.subtractAll(i1, x1);
                // An empty difference leaves no region to scale by, so OK is disabled.
                if (subtractAll.size() == 0) {
                    getButtonBar().showMessage(noResultingNetRegionsErr$, ERR);
                    isValid = false;
                }
            }
        }

        getOkButton().setDisable(!isValid);
    }

    private void attachListeners()
    {
        // One listener serves both fields, so an edit in either one rechecks everything.
        textListener = (obs, oldValue, newValue) -> validate();

        includedRegions.textProperty().addListener(textListener);
        excludedRegions.textProperty().addListener(textListener);

        // Region fields are enabled only while custom mode is selected. This handler also calls
        // validate.
        ActionHandler radio = e -> {
            // Both radios share this handler; the fields follow the custom button's state,
            // whichever radio was clicked.
            boolean b = customRadio.isSelected();
            if (b) {
                includedRegions.setDisable(false);
                excludedRegions.setDisable(false);
            }
            else {
                includedRegions.setDisable(true);
                excludedRegions.setDisable(true);
            }
            validate();
        };

        defaultRadio.setOnAction(radio);
        customRadio.setOnAction(radio);
    }

    /**
     * Removes the text listener from both fields.
     */
    private void detachListeners()
    {
        includedRegions.textProperty().removeListener(textListener);
        excludedRegions.textProperty().removeListener(textListener);
        includedRegions.setOnAction(null);
        excludedRegions.setOnAction(null);
    }
}
