package bratenia.ccma.binning.wizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Profiler binning wizard step for entering excluded regions.
 */
final class ExcludeRegionsStep extends WizardPage<BinningConfig> {

    /** Default excluded regions */
    static final DoubleRange [] defaultRegions = new DoubleRange[] {
        Ranges.RANGE_PH
    };

    /**
     * Example regions shown in the page description.
     */
    private static final DoubleRange [] limitRegions = new DoubleRange[] {
        new DoubleRange(5.3, 6.3)
    };

    /** Further example regions shown in the page description. */
    private static final DoubleRange [] exampleRegions = new DoubleRange[] {
        new DoubleRange(2.89, 2.93),
        new DoubleRange(1.71, 1.79),
        new DoubleRange(0.59, 0.65),
        new DoubleRange(-0.01, 0.01)
    };

    /** Text field for editing dark regions */
    private final RegionsField regionsField = new RegionsField();

    /** Listens for changes in the DarkRegions configuration property. */
    private StateListener darkRegionsListener;

    /** Listens for changes in the text field */
    private ChangeListener<String> textListener;

    /**
     * Constructor
     *
     * @param wizard
     *            the wizard which owns this page
     */
    ExcludeRegionsStep(BinningWizard wizard) {
        super("excludeRegionsStep", wizard, ProfilerMessages.binningWiz4Summary$);
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onDispose() {
        unbindListeners();
    }

    /**
     * Build layout
     */
    private void buildLayout() {
        VBox regionsBox = new VBox(UiScale.scale(0.5),
                new Label(ProfilerMessages.binningWiz4ExcRegionsLabelText$),
                regionsField);

        List<String> strings = new ArrayList<String>();
        for (DoubleRange[] regions : Lists.newArrayList(defaultRegions, limitRegions, exampleRegions)) {
            strings.add(regionsField.formatRegions(regions));
        }
        TextFlow examples = MarkupText.toTextFlow(ProfilerMessages.printf(ProfilerMessages.binningWiz4ExampleLabelText$, strings.toArray()));
        examples.setMaxWidth(UiScale.scale(34));

        VBox content = new VBox(UiScale.scale(2.5),
                regionsBox,
                new TitledBorderPane(ProfilerMessages.binningWizDescriptionLabelText$, examples));
        content.setMaxWidth(Double.NEGATIVE_INFINITY);
        content.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(content);
        updateRegions();
        validate();
    }

    /**
     * Update dark regions to match model
     */
    private void updateRegions() {
        DoubleRange[] regions = getWizard().getModel().getDarkRegions();
        if (regions == null) {
            regions = new DoubleRange[0];
        }
        regionsField.setValue(regions);
    }

    /**
     * Performs validation of fields and descriptions on this page.
     */
    private void validate() {
        boolean valid = true;

        // Dark regions validation
        if (!regionsField.hasValidValue()) {
            showMessage(regionsField.getErrorMessage(false), MessageLevel.ERR);
            valid = false;
        } else {
            setStatus((StatusMessage) null);
        }

        setValid(valid);
    }

    /**
     * Attaches listeners to this page.
     */
    private void bindListeners() {
        BinningConfig model = getWizard().getModel();

        // Attach listener for dark region changes
        darkRegionsListener = target -> {
            if (BinningConfig.ConfigProperty.DARK_REGIONS.equals(target)) {
                validate();
                updateRegions();
            }
        };
        model.addListener(darkRegionsListener, BinningConfig.ConfigProperty.DARK_REGIONS);

        // Attach listeners to dark region fields
        textListener = (observable, oldValue, newValue) -> {
            validate();
        };
        regionsField.textProperty().addListener(textListener);

        regionsField.setOnAction(event -> {
            model.setDarkRegions(regionsField.getValue());
        });

    }

    /**
     * Detaches listeners from this page.
     */
    private void unbindListeners() {
        getWizard().getModel().removeListener(darkRegionsListener);
        regionsField.textProperty().removeListener(textListener);
        regionsField.setOnAction(null);
    }

    private enum RegionStatus implements ValidationResult {
        // @formatter:off
        VALID(true),
        INVALID(false),
        OUT_OF_RANGE(false);
        // @formatter:on

        private final boolean valid;

        private RegionStatus(boolean valid) {
            this.valid = valid;
        }

        @Override
        public boolean isValid() {
            return valid;
        }
    }

    private class RegionsField extends ValidatedTextField<DoubleRange[]> {

        private RegionsField() {
            initialize(defaultRegions);
        }

        @Override
        protected ValueConverter<DoubleRange[]> createConverter() {
            return new ValueConverter<DoubleRange[]>() {

                @Override
                public ConversionResult<DoubleRange[]> parse(String text) {
                    List<DoubleRange> ranges = Lists.newArrayList();
                    RegionStatus status = RegionStatus.VALID;
                    text = text.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$

                    // temporarily help the parser by pulling out --
                    text = text.replaceAll("--", "\u0000-"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Find a digit, then a single dash, then a digit, comma or
                    // decimal point, and replace that dash with a separator.  Negative
                    // signs stay in place, which makes it easy to parse negative numbers
                    // separated by ranges and ranges of negative numbers.
                    text = text.replaceAll("(\\d)-([\\d,\\.])", "$1\u0000$2"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!text.isEmpty()) {
                        String[] regionStrings = text.split(","); //$NON-NLS-1$
                        if (regionStrings.length == 0) {
                            ranges = null;
                            status = RegionStatus.INVALID;
                        }
                        for (String regionString : regionStrings) {
                            String [] regionBounds = regionString.split("\u0000"); //$NON-NLS-1$
                            if (regionBounds.length == 2) {
                                try {
                                    double lowerBound = Double.parseDouble(regionBounds[0]);
                                    double upperBound = Double.parseDouble(regionBounds[1]);
                                    // Be sure region is within valid limits
                                    DoubleRange range = new DoubleRange(lowerBound, upperBound);
                                    if (BinningConfig.DEFAULT_EXCLUDED_RANGE.encloses((Range) range)) {
                                        ranges.add(new DoubleRange(lowerBound, upperBound));
                                    } else {
                                        ranges = null;
                                        status = RegionStatus.OUT_OF_RANGE;
                                        break;
                                    }
                                } catch (NumberFormatException ignored) {
                                    ranges = null;
                                    status = RegionStatus.INVALID;
                                    break;
                                }
                            } else {
                                ranges = null;
                                status = RegionStatus.INVALID;
                                break;
                            }
                        }
                    }
                    DoubleRange[] rangeArray = ranges == null ? null : ranges.toArray(new DoubleRange[ranges.size()]);
                    return new ConversionResult<DoubleRange[]>(rangeArray, status);
                }

                @Override
                public String format(DoubleRange[] regions) {
                    String regionsString = new String();
                    DecimalFormat format = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT)); //$NON-NLS-1$
                    format.setMinimumFractionDigits(1);
                    format.setMaximumFractionDigits(5);
                    if (regions != null) {
                        for (DoubleRange region : regions) {
                            regionsString += format.format(region.lowerValue()) + " - "; //$NON-NLS-1$
                            regionsString += format.format(region.upperValue());
                            if (regions[regions.length - 1] != region) {
                                regionsString += ",  "; //$NON-NLS-1$
                            }
                        }
                    }
                    return regionsString;
                }
            };
        }

        private String formatRegions(DoubleRange[] regions) {
            return getConverter().format(regions);
        }

        protected DoubleRange[] defaultRegions() {
            return ExcludeRegionsStep.defaultRegions;
        }

        @Override
        public String getErrorMessage(boolean full) {
            String message = null;
            ValidationResult status = getStatus();
            if (status instanceof RegionStatus) {
                switch ((RegionStatus) status) {
                case VALID:
                    message = ""; //$NON-NLS-1$
                    break;
                case INVALID:
                    message = ProfilerMessages.binningWiz4InvalidRegionsWarningText$;
                    break;
                case OUT_OF_RANGE:
                    message = ProfilerMessages.printf(
                            ProfilerMessages.binningWiz4InvalidRegionsOutOfRangeText$,
                            BinningConfig.DEFAULT_EXCLUDED_RANGE.lowerValue(),
                            BinningConfig.DEFAULT_EXCLUDED_RANGE.upperValue());
                    break;
                default:
                    break;
                }
            }

            if (message == null) {
                throw new IllegalStateException();
            }
            return message;
        }

        @Override
        protected Object defaultValue() {
            return defaultRegions();
        }

    }

}
