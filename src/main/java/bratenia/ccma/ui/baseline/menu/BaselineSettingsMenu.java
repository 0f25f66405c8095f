/*
 * Builds a popup menu of baseline-correction settings whose items depend on the baseline type held
 * in a shared property, and records the chosen values in one observable map keyed by strings. The
 * constructor creates every item once: two sliders that work in log10 space for the Whittaker and
 * BXR lambdas, and six breakpoint-frequency radio items in one toggle group, each item carrying a
 * count for each of the three spline types in its properties map. Listeners copy a selected count
 * or a settled slider value into the map under the key of the type that is active when the event
 * fires. populateItems clears the menu and adds the items for the current type, then reselects the
 * preset whose stored count matches the map. getSettingsMap extracts the active type's entries
 * plus the shared keys.
 */
package bratenia.ccma.ui.baseline.menu;

import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

/**
 * Defines the settings menu for baseline corrections
 */
public class BaselineSettingsMenu extends ColorPalettePopup {

    /**
     * Shared state that the listeners write and that populateItems, selectLastUsed and
     * getSettingsMap read. It holds Integer counts, Double lambdas and the Boolean flag
     * "useCustomBPKey". "breakPointsString", "useRegionalBaseLine" and "regionalSettings" are not
     * written here and are only read.
     */
    private final ObservableMap<String, Object> settings = FXCollections.observableHashMap();

    /**
     * The baseline correction type
     */
    private final ObjectProperty<BaselineType> type;

    /**
     * The Whittaker lambda slider label
     */
    private Label whittakerLambdaLabel;

    /**
     * The Whittaker lambda slider label menu item
     */
    private final CustomMenuItem whittakerLabelItem;

    /**
     * The BXR lambda slider label
     */
    private Label bxrLambdaLabel;

    /**
     * The BXR lambda slider label menu item
     */
    private final CustomMenuItem bxrLabelItem;

    /**
     * The breakpoint frequency toggle group
     */
    private final ToggleGroup breakpointGroup;

    /**
     * The breakpoint frequency label menu item
     */
    private final CustomMenuItem breakpointFreqLabelItem;

    /**
     * The low breakpoint frequency menu item
     */
    private final RadioMenuItem lowItem;

    /**
     * The normal breakpoint frequency menu item
     */
    private final RadioMenuItem normalItem;

    /**
     * The high breakpoint frequency menu item
     */
    private final RadioMenuItem highItem;

    /**
     * The very high breakpoint frequency menu item
     */
    private final RadioMenuItem vhighItem;

    /**
     * The extreme breakpoint frequency menu item
     */
    private final RadioMenuItem extremeItem;

    /**
     * The menu separator above the custom breakpoint frequency menu item
     */
    private final CustomMenuItem customDividerItem;

    /**
     * The custom breakpoint frequency menu item
     */
    private final RadioMenuItem customItem;

    /**
     * The lambda slider for Whittaker
     */
    private Slider whittakerLambdaSlider;

    /**
     * The lambda slider for BXR
     */
    private final Slider bxrLambdaSlider;

    /**
     * The lambda slider wrapper for Whittaker
     */
    private final CustomMenuItem whittakerSliderItem;

    /**
     * The lambda slider wrapper for BXR
     */
    private final CustomMenuItem bxrSliderItem;

    /**
     * Creates the baseline settings menu
     * @param typeProperty The baseline correction type
     */
    public BaselineSettingsMenu(final ObjectProperty<BaselineType> typeProperty) {
      // The starting label text is replaced as soon as the slider bindings below are attached to
      // the text properties.
      this.whittakerLambdaLabel = new Label(CommonMessages.bcSettingsWhitLambdaLabel$);
      this.whittakerLabelItem = new CustomMenuItem(this.whittakerLambdaLabel);
      this.bxrLambdaLabel = new Label(CommonMessages.bcSettingsWhitLambdaLabel$);
      this.bxrLabelItem = new CustomMenuItem(this.bxrLambdaLabel);
      this.breakpointGroup = new ToggleGroup();
        breakpointFreqLabelItem = new CustomMenuItem(new Label(CommonMessages.bcSettingsBreakpointFreqLabel$));
        lowItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqLowItemTxt$);
        normalItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqNormalItemTxt$);
        highItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqHighItemTxt$);
        vhighItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqVhighItemTxt$);
        extremeItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqExtremeItemTxt$);
        customDividerItem = new CustomMenuItem(new Label(CommonMessages.bcSEttingsCustomBPDividerTxt$));
        customItem = new RadioMenuItem(CommonMessages.bcSettingsBreakpointFreqCustomItemTxt$);
      // Each slider holds log10 of lambda, so its min, max and start are the logarithms of
      // BaselineCorrector's bounds and default. A default of 1e5 starts the thumb at 5.0, and one
      // unit of travel multiplies lambda by ten. The bounds must be positive to give finite
      // positions.
      this.whittakerLambdaSlider = new Slider(Math.log10(BaselineCorrector.whittakerLambdaMin),
              Math.log10(BaselineCorrector.whittakerLambdaMax), Math.log10(BaselineCorrector.whittakerLambda));
      this.bxrLambdaSlider = new Slider(Math.log10(BaselineCorrector.bxrLambdaMin),
              Math.log10(BaselineCorrector.bxrLambdaMax), Math.log10(BaselineCorrector.bxrLambda));
      this.whittakerSliderItem = new CustomMenuItem();
      this.bxrSliderItem = new CustomMenuItem();
        // Every listener and populateItems dereference the type, so a null property is rejected
        // here with a NullPointerException.
        Preconditions.checkNotNull(typeProperty);
        this.type = typeProperty;

        // Initialize
        whittakerLambdaSlider.setPadding(new Insets(UiScale.scale(0.1), UiScale.scale(0.75), UiScale.scale(0.1),
                UiScale.scale(0.75)));
        whittakerLambdaSlider.setPrefSize(UiScale.scale(14.0), Double.NEGATIVE_INFINITY);
        // The slider is wrapped in a StackPane so it can be the content node of a CustomMenuItem.
        whittakerSliderItem.setContent(new StackPane(whittakerLambdaSlider));
        whittakerLabelItem.getStyleClass().add("label-item");
        // Keeps the popup open when the label row is clicked.
        whittakerLabelItem.setHideOnClick(false);
        // Recomputes the label whenever the slider moves, showing the real lambda formatted with
        // "0.##E0". A slider value of 4.5 gives 31622.78, shown as "3.16E4". A value of 5.3 gives
        // about 199526, which rounds to "2E5".
        whittakerLambdaLabel.textProperty().bind(new ObjectBinding<String>() {
            {
                bind(whittakerLambdaSlider.valueProperty());
            }

            // Called only from computeValue.
            protected String computeLabel() {
                final double lambda = Math.pow(10, whittakerLambdaSlider.getValue());
                final NumberFormat formatter = new DecimalFormat("0.##E0");
                return CommonMessages.bcSettingsWhitLambdaLabel$ + " (" + formatter.format(lambda) + ")";
            }

            @Override
            protected String computeValue() {
                return computeLabel();
            }
        });
        whittakerSliderItem.getStyleClass().add("custom-item");
        whittakerSliderItem.setHideOnClick(false);
        whittakerLambdaSlider.setShowTickMarks(true);
        whittakerLambdaSlider.setShowTickLabels(true);
        // These are captured once, before any user change, so the "normal" tick label marks the
        // starting default position rather than the current value.
        final double whittakerMin = whittakerLambdaSlider.getMin();
        final double whittakerMax = whittakerLambdaSlider.getMax();
        final double whittakerValue = whittakerLambdaSlider.getValue();
        // With the major unit at half the range, major ticks fall on the minimum, the midpoint and
        // the maximum. The block increment of range/12 means twelve key presses cross the whole
        // range. For a 2 to 8 range this gives a major unit of 3 and a step of 0.5.
        whittakerLambdaSlider.setMajorTickUnit((whittakerMax - whittakerMin) / 2.0);
        whittakerLambdaSlider.setMinorTickCount(5);
        whittakerLambdaSlider.setBlockIncrement((whittakerMax - whittakerMin) / 2.0 / 6.0);
        whittakerLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public Double fromString(final String s) {
                return parseLabel(s);
            }

            @Override
            public String toString(final Double d) {
                return labelFor(d);
            }

            protected Double parseLabel(final String s) {
                return null;
            }

            // Ticks are matched with Double.equals, an exact comparison, so only ticks that land
            // exactly on the minimum, the captured default or the maximum get text. Every other
            // tick gets null.
            protected String labelFor(final Double d) {
                String label = null;
                if (d.equals(whittakerMin)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (d.equals(whittakerValue)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (d.equals(whittakerMax)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderHighTxt$;
                }
                return label;
            }
        });

        // The BXR slider is set up the same way as the Whittaker one, with its own bounds and its
        // own captured values for the tick labels.
        bxrLambdaSlider.setPadding(new Insets(UiScale.scale(0.1), UiScale.scale(0.75), UiScale.scale(0.1),
                UiScale.scale(0.75)));
        bxrLambdaSlider.setPrefSize(UiScale.scale(14.0), Double.NEGATIVE_INFINITY);
        bxrSliderItem.setContent(new StackPane(bxrLambdaSlider));
        // Formats lambda as 10^value in the same way as the Whittaker label.
        bxrLambdaLabel.textProperty().bind(new ObjectBinding<String>() {
            {
                bind(bxrLambdaSlider.valueProperty());
            }

            protected String computeLabel() {
                final double lambda = Math.pow(10, bxrLambdaSlider.getValue());
                final NumberFormat formatter = new DecimalFormat("0.##E0");
                return CommonMessages.bcSettingsWhitLambdaLabel$ + " (" + formatter.format(lambda) + ")";
            }

            @Override
            protected String computeValue() {
                return computeLabel();
            }
        });
        bxrLabelItem.getStyleClass().add("label-item");
        bxrLabelItem.setHideOnClick(false);
        bxrSliderItem.getStyleClass().add("custom-item");
        bxrSliderItem.setHideOnClick(false);
        bxrLambdaSlider.setShowTickMarks(true);
        bxrLambdaSlider.setShowTickLabels(true);
        final double bxrMin = bxrLambdaSlider.getMin();
        final double bxrMax = bxrLambdaSlider.getMax();
        final double bxrValue = bxrLambdaSlider.getValue();
        bxrLambdaSlider.setMajorTickUnit((bxrMax - bxrMin) / 2.0);
        bxrLambdaSlider.setMinorTickCount(5);
        bxrLambdaSlider.setBlockIncrement((bxrMax - bxrMin) / 2.0 / 6.0);
        bxrLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public Double fromString(final String s) {
                return parseLabel(s);
            }

            @Override
            public String toString(final Double d) {
                return labelFor(d);
            }

            protected Double parseLabel(final String s) {
                return null;
            }

            protected String labelFor(final Double d) {
                String label = null;
                if (d.equals(bxrMin)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (d.equals(bxrValue)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (d.equals(bxrMax)) {
                    label = CommonMessages.bcSettingsWhitLambdaSliderHighTxt$;
                }
                return label;
            }
        });

        // These label rows are not choices, and clicking them leaves the popup open.
        breakpointFreqLabelItem.getStyleClass().add("label-item");
        breakpointFreqLabelItem.setHideOnClick(false);
        customDividerItem.getStyleClass().add("label-item");
        customDividerItem.setHideOnClick(false);

        // All six items share one group, so selecting one deselects the rest, and one group serves
        // all three spline types.
        breakpointGroup.getToggles().add(lowItem);
        breakpointGroup.getToggles().add(normalItem);
        breakpointGroup.getToggles().add(highItem);
        breakpointGroup.getToggles().add(vhighItem);
        breakpointGroup.getToggles().add(extremeItem);
        breakpointGroup.getToggles().add(customItem);
        // Each preset stores a count under each type's key, and these keys are the same ones used
        // in the settings map. The listener and the lookups can therefore copy or compare values
        // directly.
        lowItem.getProperties().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp1);
        normalItem.getProperties().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp2);
        highItem.getProperties().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp3);
        vhighItem.getProperties().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp4);
        extremeItem.getProperties().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp5);
        // The custom item stores 0 under every key. The listener and selectLastUsed treat 0 as
        // meaning custom.
        customItem.getProperties().put("wh_spline.num.bp", 0);
        lowItem.getProperties().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp1);
        normalItem.getProperties().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp2);
        highItem.getProperties().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp3);
        vhighItem.getProperties().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp4);
        extremeItem.getProperties().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp5);
        customItem.getProperties().put("bxr_spline.num.bp", 0);
        lowItem.getProperties().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows1);
        normalItem.getProperties().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows2);
        highItem.getProperties().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows3);
        vhighItem.getProperties().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows4);
        extremeItem.getProperties().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows5);
        customItem.getProperties().put("spline.num.bp.windows", 0);
        this.settings.put("useCustomBPKey", false);

        // Store the selected breakpoint setting for the current baseline type; a value of 0 means custom
        breakpointGroup.selectedToggleProperty().addListener((final ObservableValue<? extends Toggle> observable,
                                                              final Toggle oldToggle, final Toggle newToggle) -> {
            // A null toggle, which means nothing is selected, writes nothing, so the map keeps the
            // last counts.
            if (newToggle != null) {
                // Only the active type's key changes, and the counts stored for the other types
                // stay as they are. For example, picking custom under BXR writes
                // bxr_spline.num.bp=0 and useCustomBPKey=true.
                if (type.get() == BaselineType.WHITTAKER_SPLINE) {
                    // The value is a breakpoint count. The comparison with 0 unboxes it, which
                    // relies on every toggle holding all three keys.
                    Integer lambdaValue = (Integer) newToggle.getProperties().get("wh_spline.num.bp");
                    settings.put("wh_spline.num.bp", lambdaValue);
                    settings.put("useCustomBPKey", lambdaValue == 0);
                } else if (type.get() == BaselineType.CMX_SPLINE) {
                    Integer lambdaValue = (Integer) newToggle.getProperties().get("spline.num.bp.windows");
                    settings.put("spline.num.bp.windows", lambdaValue);
                    settings.put("useCustomBPKey", lambdaValue == 0);
                } else if (type.get() == BaselineType.BXR_SPLINE) {
                    Integer lambdaValue = (Integer) newToggle.getProperties().get("bxr_spline.num.bp");
                    settings.put("bxr_spline.num.bp", lambdaValue);
                    settings.put("useCustomBPKey", lambdaValue == 0);
                }
            }
        });
        // The custom item is disabled while no breakpoint string is set
        customItem.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                // Binding to the whole map means a change to any key re-evaluates the disabled
                // state.
                bind(settings);
            }

            protected Boolean computeLabel() {
                // A key that maps to null counts the same as a missing key.
                return settings.get("breakPointsString") == null;
            }

            @Override
            protected Boolean computeValue() {
                return computeLabel();
            }
        });
        // Fires when a drag starts or ends. The write happens only at the end, when isChanging is
        // false, so intermediate drag positions are not stored.
        whittakerLambdaSlider.valueChangingProperty().addListener((final ObservableValue<? extends Boolean> observable,
                                                                   final Boolean wasChanging,
                                                                   final Boolean isChanging) -> {
            // The type is checked at event time, so moving a slider that belongs to an inactive
            // type leaves the map alone.
            if (type.get() == BaselineType.WHITTAKER_SPLINE && !isChanging) {
                settings.put("wh_spline.lambda", sliderToLambda(whittakerLambdaSlider));
            }
        });
        bxrLambdaSlider.valueChangingProperty().addListener((final ObservableValue<? extends Boolean> observable,
                                                             final Boolean wasChanging, final Boolean isChanging) -> {
            if (type.get() == BaselineType.BXR_SPLINE && !isChanging) {
                settings.put("bxr_spline.lambda", sliderToLambda(bxrLambdaSlider));
            }
        });
        // Keyboard and click adjustments do not toggle valueChanging, so settled values are
        // written here as well.
        whittakerLambdaSlider.valueProperty().addListener((final ObservableValue<? extends Number> observable,
                                                           final Number oldValue, final Number newValue) -> {
            // During a drag isValueChanging is true and this listener skips. The valueChanging
            // listener above writes the final value instead.
            if (type.get() == BaselineType.WHITTAKER_SPLINE && !whittakerLambdaSlider.isValueChanging()) {
                settings.put("wh_spline.lambda", sliderToLambda(whittakerLambdaSlider));
            }
        });
        bxrLambdaSlider.valueProperty().addListener((final ObservableValue<? extends Number> observable,
                                                     final Number oldValue, final Number newValue) -> {
            if (type.get() == BaselineType.BXR_SPLINE && !bxrLambdaSlider.isValueChanging()) {
                settings.put("bxr_spline.lambda", sliderToLambda(bxrLambdaSlider));
            }
        });

        // Defaults from the normal breakpoint frequency item
        this.settings.put("spline.num.bp.windows", normalItem.getProperties().get("spline.num.bp.windows"));

        // The Whittaker and BXR defaults are the normal preset's counts and the sliders' starting
        // positions converted back to lambdas. These writes come after the listeners are
        // registered, so they also re-evaluate the custom item's binding.
        this.settings.put("wh_spline.num.bp", normalItem.getProperties().get("wh_spline.num.bp"));
        this.settings.put("wh_spline.lambda", sliderToLambda(whittakerLambdaSlider));
        this.settings.put("bxr_spline.num.bp", normalItem.getProperties().get("bxr_spline.num.bp"));
        this.settings.put("bxr_spline.lambda", sliderToLambda(bxrLambdaSlider));
    }

    /**
     * Converts the specified slider value to a lambda value
     * @param slider The specified slider
     * @return The lambda value corresponding to the specified slider value
     */
    private double sliderToLambda(final Slider slider) {
        // The inverse of the log10 mapping: a slider value of 6 gives a lambda of 1e6.
        return Math.pow(10, slider.getValue());
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.controls.menus.ColorPalettePopup#populateItems(javafx.scene.Node)
     */
    @Override
    protected boolean populateItems(final Node owner) {
        // The same item instances are reused on every call, so clearing first keeps them from
        // being added twice. Separators are created fresh on each call.
        this.getItems().clear();

        // Switching on a null type throws a NullPointerException.
        switch (type.get()) {
            case CMX_SPLINE:
                this.getItems().add(breakpointFreqLabelItem);
                this.getItems().add(lowItem);
                this.getItems().add(normalItem);
                this.getItems().add(highItem);
                this.getItems().add(vhighItem);
                this.getItems().add(extremeItem);
                this.getItems().add(customDividerItem);
                this.getItems().add(customItem);

                for (final Toggle toggle : breakpointGroup.getToggles()) {
                    // The toggle whose stored window count equals the saved setting is selected.
                    // Presets that share a count match in toggle order, so the later one wins. A
                    // missing key on any toggle would throw here, which is why every toggle,
                    // including custom, has all three keys set to a value.
                    if (toggle.getProperties().get("spline.num.bp.windows").equals(this.settings.get("spline.num.bp.windows"))) {
                        // Selecting fires the group listener, which writes the same count back for
                        // the active type and also updates useCustomBPKey. A stored 0 therefore
                        // selects custom and sets the flag to true.
                        breakpointGroup.selectToggle(toggle);
                    }
                }
                // The group is not cleared before the loop, so a toggle selected earlier stays
                // selected when nothing matches. The normal item is chosen only if no toggle has
                // been selected yet.
                if (breakpointGroup.getSelectedToggle() == null) {
                    breakpointGroup.selectToggle(normalItem);
                }
                break;
            case WHITTAKER_SPLINE:
                this.getItems().add(breakpointFreqLabelItem);
                this.getItems().add(lowItem);
                this.getItems().add(normalItem);
                this.getItems().add(highItem);
                this.getItems().add(vhighItem);
                this.getItems().add(extremeItem);
                this.getItems().add(customDividerItem);
                this.getItems().add(customItem);

                for (final Toggle toggle : breakpointGroup.getToggles()) {
                    // The match compares the preset's Integer with the stored value using equals,
                    // so both must be Integers holding the same number.
                    if (toggle.getProperties().get("wh_spline.num.bp").equals(this.settings.get("wh_spline.num.bp"))) {
                        breakpointGroup.selectToggle(toggle);
                    }
                }
                if (breakpointGroup.getSelectedToggle() == null) {
                    breakpointGroup.selectToggle(normalItem);
                }

                this.getItems().add(new SeparatorMenuItem());
                this.getItems().add(whittakerLabelItem);

                // Moves the slider back to the stored lambda. The bounds check is strict, so a
                // lambda exactly at a bound, outside the range, or zero (whose log10 is -Infinity)
                // leaves the thumb where it was. A stored 1e5 gives 5.0.
                double sliderLambda = Math.log10(((Number) this.settings.get("wh_spline.lambda")).doubleValue());
                if (sliderLambda > whittakerLambdaSlider.getMin() && sliderLambda < whittakerLambdaSlider.getMax()) {
                    // setValue fires the value listener, which stores the lambda again after
                    // converting it back.
                    whittakerLambdaSlider.setValue(sliderLambda);
                }

                this.getItems().add(whittakerSliderItem);
                break;

            // Unlike the other types, when no preset matches and a breakpoint string exists, BXR
            // falls back to the custom item, which the binding has enabled.
            case BXR_SPLINE:
                this.getItems().add(breakpointFreqLabelItem);
                this.getItems().add(lowItem);
                this.getItems().add(normalItem);
                this.getItems().add(highItem);
                this.getItems().add(vhighItem);
                this.getItems().add(extremeItem);
                this.getItems().add(customDividerItem);
                this.getItems().add(customItem);

                for (final Toggle toggle : breakpointGroup.getToggles()) {
                    if (toggle.getProperties().get("bxr_spline.num.bp").equals(this.settings.get("bxr_spline.num.bp"))) {
                        breakpointGroup.selectToggle(toggle);
                    }
                }
                if (breakpointGroup.getSelectedToggle() == null) {
                    if (this.settings.get("breakPointsString") != null) {
                        // setSelected on an item in a toggle group selects it within that group,
                        // which fires the listener and writes 0 and useCustomBPKey=true.
                        selectCustom();
                    } else {
                        breakpointGroup.selectToggle(normalItem);
                    }
                }

                this.getItems().add(new SeparatorMenuItem());
                this.getItems().add(bxrLabelItem);

                // Reuses the local declared in the Whittaker case, because all cases of a switch
                // share one block scope.
                sliderLambda = Math.log10(((Number) this.settings.get("bxr_spline.lambda")).doubleValue());
                if (sliderLambda > bxrLambdaSlider.getMin() && sliderLambda < bxrLambdaSlider.getMax()) {
                    bxrLambdaSlider.setValue(sliderLambda);
                }

                this.getItems().add(bxrSliderItem);

                break;
            // These types have no settings menu, so they log a message and throw. Callers must not
            // open the popup for them.
            case FROM_FILE:
            case LAST_BASELINE:
            case LINEAR:
            case NONE:
                Log.logObject(StringUtils2.format("should not get here "));
                throw new UnsupportedOperationException();
            // Any constant not listed above adds no items of its own before the call to the
            // superclass.
            default:
                break;
        }
        // The items are in place before the superclass runs, and its return value is passed back
        // unchanged.
        return super.populateItems(owner);
    }

    /**
     * Rebuilds the items from the current settings while the popup shows; a hidden popup
     * rebuilds them when it next shows.
     */
    public void refreshItems() {
        if (isShowing()) {
            populateItems(getOwnerNode());
        }
    }

    /**
     * Returns the live slider, so changes made by callers still pass through the listeners and
     * reach the map.
     */
    public Slider getWhittakerSlider() {
        return whittakerLambdaSlider;
    }

    /** Selects the lowest breakpoint frequency. */
    public void selectBp1() {
        // Selecting through the group fires the listener, which stores this preset's count under
        // the active type's key.
        breakpointGroup.selectToggle(lowItem);
    }

    /** Selects the normal breakpoint frequency. */
    public void selectBp2() {
        breakpointGroup.selectToggle(normalItem);
    }

    /** Selects the high breakpoint frequency. */
    public void selectBp3() {
        breakpointGroup.selectToggle(highItem);
    }

    /** Selects the very high breakpoint frequency. */
    public void selectBp4() {
        breakpointGroup.selectToggle(vhighItem);
    }

    /** Selects the extreme breakpoint frequency. */
    public void selectBp5() {
        breakpointGroup.selectToggle(extremeItem);
    }

    /**
     * Selects the breakpoint frequency item that holds the count stored in the settings for the
     * current baseline type; a stored 0 selects the custom item.
     */
    public void selectLastUsed() {
        // Picks the key for the active type. Types without breakpoint presets get null and select
        // nothing.
        final String key;
        switch (type.get()) {
            case WHITTAKER_SPLINE:
                key = "wh_spline.num.bp";
                break;
            case BXR_SPLINE:
                key = "bxr_spline.num.bp";
                break;
            case CMX_SPLINE:
                key = "spline.num.bp.windows";
                break;
            default:
                key = null;
                break;
        }
        if (key != null) {
            final Object stored = settings.get(key);
            for (final Toggle toggle : breakpointGroup.getToggles()) {
                // Stops at the first toggle whose value equals the stored one, whereas the loops
                // in populateItems let the last match win. A missing stored value selects nothing.
                if (stored != null && stored.equals(toggle.getProperties().get(key))) {
                    breakpointGroup.selectToggle(toggle);
                    break;
                }
            }
        }
    }

    public Slider getBxrSlider() {
        return bxrLambdaSlider;
    }

    /**
     * Returns the live map, so callers that store values such as "breakPointsString" re-evaluate
     * the custom item's disabled state.
     */
    public ObservableMap<String, Object> getSettings() {
        return settings;
    }

    /**
     * The settings of the active baseline type, the ones a new correction starts from.
     *
     * @see #getSettingsMap()
     */
    public Map<String, Object> getDefaultSettings() {
        // Builds a new map on each call from the current type and the current settings.
        return getSettingsMap();
    }

    public Map<String, Object> getSettingsMap() {
        // Keeps only the entries whose keys start with the active type's getValue string.
        // Collectors.toMap throws if any kept entry has a null value.
        final Map<String, Object> map =
                this.settings.entrySet().stream()
                        .filter((x) -> x.getKey().startsWith(type.get().getValue()))
                        .collect(Collectors.toMap((x) -> x.getKey(), (x) -> x.getValue()));
        // The breakpoint string is added whatever the type, but only when it is present.
        final Object breakPoints = this.settings.get("breakPointsString");
        if (breakPoints != null) {
            map.put("breakPointsString", breakPoints);
        }
        // These shared keys are always put into the result, with null when the settings lack them.
        map.put("useCustomBPKey", settings.get("useCustomBPKey"));

        // put in the regional baseline parameters
        map.put("useRegionalBaseLine", settings.get("useRegionalBaseLine"));
        map.put("regionalSettings", settings.get("regionalSettings"));

        return map;
    }

    /**
     * Selecting a radio item that belongs to a toggle group fires the group listener, just as
     * selectToggle does.
     */
    public void selectCustom() {
        customItem.setSelected(true);
    }

    public void selectLow() {
        lowItem.setSelected(true);
    }

    public void selectNormal() {
        normalItem.setSelected(true);
    }

    public void selectHigh() {
        highItem.setSelected(true);
    }

    public void selectVeryHigh() {
        vhighItem.setSelected(true);
    }

    public void selectExtreme() {
        extremeItem.setSelected(true);
    }


}
