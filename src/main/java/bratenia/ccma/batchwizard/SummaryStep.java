/*
 * Builds the batch wizard's summary page from three styled text flows stacked vertically: a
 * sentence with the number of chosen processing steps, a numbered description of each step inside
 * a scroll pane, and a line with the number of files. The constructor builds the layout first and
 * then registers a model listener that rebuilds all three flows through refreshText; onDispose
 * removes that same listener. refreshText passes each processing step to describeStep, which reads
 * the current settings to word that step. The flows stay empty until the model first notifies the
 * listener, since the constructor does not fill them itself.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.controls.FitScrollPane;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.BatchWizardMessages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * The Summary step of the Batch Wizard.
 * <p>
 * Lists the processing steps the user has chosen in the other steps, together
 * with the number of files they will be applied to.
 * </p>
 */
final class SummaryStep extends WizardPage<BatchSettings>
{

    /**
     * Default format for Chemical Shift Indicator location.
     */
    private static final Format locationFormat = Ranges.SIGNED_RANGE_1_5.getFormat();

    /**
     * Default format for Chemical Shift Indicator height.
     */
    private static final Format heightFormat = Ranges.RANGE_0_999999.getFormat();

    /**
     * Default format for Chemical Shift Indicator width.
     */
    private static final Format widthFormat = Ranges.RANGE_FROM_T.getFormat();

    /**
     * Default format for Chemical Shift Indicator concentration.
     */
    private static final Format concentrationFormat = Ranges.RANGE_UP_TO_X_G.getFormat();

    /**
     * Default format for pH.
     */
    private static final Format phFormat = Ranges.RANGE_OPTICAL_B_2.getFormat();

    /**
     * Default format for pH error.
     */
    private static final Format phErrorFormat = Ranges.RANGE_0_14.getFormat();

    /**
     * Default format for line broadening.
     */
    private static final Format lineBroadeningFormat = Ranges.RANGE_1E6.getFormat();

    /**
     * Default format for region delete values.
     */
    private static final Format regionFormat = ProcessorDefaults.REGION_RANGE.getFormat();
    
    /**
     * Format for Auto Shim Correction values.
     */
    private static final Format shimFormat = Ranges.RANGE_FROM_B.getFormat();

    /**
     * The text flow for the steps.
     */
    private final TextFlow stepsText = new StyledTextFlow();

    /**
     * The text flow for the main text.
     */
    private final TextFlow mainText = new StyledTextFlow();

    /**
     * The text flow for the files line.
     */
    private final TextFlow filesText = new StyledTextFlow();
    
    /**
     * Listener to react to state changes.
     */
    private StateListener summaryListener;

    /**
     * Makes a new Wizard Review Step.
     * @param wizard the batch wizard that contains the model and containing context of this step
     */
    SummaryStep(final BatchWizard wizard)
    {
        super("summaryStep", wizard, BatchWizardMessages.batchProcessWizSummarySummary$);

        // Next is enabled unconditionally; nothing in this class disables it again.
        setNextEnabled(true);

        //Builds the JavaFX layout
        buildLayout();
        
        // The notification's contents are ignored; every change rebuilds all three flows from the
        // model's current state.
        summaryListener = notification -> {
            refreshText();
        };

        // Refresh the summary text whenever the settings change.
        getWizard().getModel().addListener(summaryListener);
    }
    
    /**
     * Removes the exact listener instance kept in summaryListener; otherwise the model would keep
     * calling refreshText on a disposed page.
     */
    @Override
    protected void onDispose()
    {
        // Removes the listener
        getWizard().getModel().removeListener(summaryListener);
    }

    /**
     * Builds the JavaFX layout for this step.
     */
    private void buildLayout()
    {
        // In JavaFX a negative-infinity maximum means the preferred size is used as the maximum,
        // so these flows do not stretch to fill the page.
        mainText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // Only the steps flow gets a fixed maximum width of 34 scaled units, so long step
        // descriptions wrap at that width.
        stepsText.setMaxSize(UiScale.scale(34), Double.NEGATIVE_INFINITY);
        filesText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // The flow is wrapped in a StackPane so padding and background can be switched on the pane
        // without touching the flow itself.
        final StackPane pane = new StackPane(stepsText);
        final FitScrollPane scollPane = new FitScrollPane(pane);
        scollPane.setMinHeight(UiScale.scale(1.23));
        scollPane.setFitToWidth(true);
        scollPane.setFocusTraversable(false);
        final Insets scrollInsets = new Insets(UiScale.scale(0.5),UiScale.scale(0.5),
            UiScale.scale(0.5),UiScale.scale(0.5));
        // Whenever the steps text changes height, the viewport is sized to that height minus one
        // scaled unit. Below 12 units the pane is drawn flat with no padding; otherwise it gets a
        // lighter background and half-unit padding. For example, a height of 11 units gives 10,
        // which is under 12, so the flat style is used; a height of 20 gives 19, so the framed
        // style is used.
        this.stepsText
            .heightProperty().addListener((observableValue, oldHeight, newHeight) ->
        {
            FxThread.enqueue(() -> {
                scollPane.setPrefViewportHeight(newHeight.doubleValue()-UiScale.scale(1.));
                if (newHeight.doubleValue()-UiScale.scale(1.) < UiScale.scale(12))
                {
                    // Zero background insets let the scroll pane's background run to its edges.
                    scollPane.setStyle("-fx-background-insets: 0;");
                    pane.setStyle(null);
                    pane.setPadding(Insets.EMPTY);
                }
                else
                {
                    scollPane.setStyle(null);
                    // derive(-fx-background, 20%) lightens the page background by 20 percent to
                    // frame the steps.
                    pane.setStyle("-fx-background-color: derive(-fx-background, 20%)");
                    pane.setPadding(scrollInsets);
                }
            });
        });
        VBox.setMargin(scollPane, new Insets(0, UiScale.scale(.5), 0, UiScale.scale(.5)));
        // Children are stacked in order main text, steps, files, with 1.25 scaled units between
        // them.
        final VBox box = new VBox(UiScale.scale(1.25), mainText, scollPane, filesText);
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        box.setPadding(new Insets(UiScale.scale(1.0), 0, 0, 0));

        getChildren().add(box);
    }

    /**
     * Turns the given step enumerate value into an end user style description for the description of that step in the
     * summary region of the wizard.
     *
     * @param step the step enumeration value, such as {@code Step.CHANGE_PH}
     * @return the numbered description line of the step
     */
    private String describeStep(final BatchSettings.Step step)
    {
        final BatchSettings settings = getWizard().getModel();
        // The step's own label is the fallback description, kept for the default case, for CSI
        // settings that produce no clauses, and for pH settings with nothing set.
        String description = step.getLabel();
        String stepSummary;

        switch (step)
        {
            case CLEAR:
                // With no clear effect the singular wording is used with no count; otherwise the
                // plural wording takes the effect's label.
                description = settings.getClearEffect() == null
                    ? BatchWizardMessages.singular(BatchWizardMessages.batchProcessWizSummaryClearTxt$)
                    : BatchWizardMessages.printf(
                        BatchWizardMessages.plural(BatchWizardMessages.batchProcessWizSummaryClearTxt$),
                        settings.getClearEffect().getLabel());
                break;

            case CHANGE_CSI:
                final BatchSettings.CsiSettings csi = settings.getCsiSettings();
                // Collects one clause per CSI value that is set, in the order calibration,
                // concentration, then either the auto clause or the manual location, height and
                // width clauses.
                final List<String> csiText = new ArrayList<>();
                if (csi.calibration != null)
                {
                    csiText.add(
                        BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryCSITypeTxt$, 
                            csi.calibration.getLabel()));
                }
                if (csi.concentration != null)
                {
                    csiText.add(BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryCSIConcTxt$,
                        concentrationFormat.format(csi.concentration)));
                }
                if (csi.autoCalibrate != null)
                {
                    // A true autoCalibrate gives only the auto clause, and the limits and width
                    // are ignored; false lists whichever of them are set; null adds none of these.
                    if (csi.autoCalibrate)
                    {
                        csiText.add(BatchWizardMessages.batchProcessWizSummaryCSIAutoTxt$);
                    }
                    else
                    {
                        if (csi.lowLimit != null)
                        {
                            csiText.add(BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryCSILocationTxt$,
                                locationFormat.format(csi.lowLimit)));
                        }
                        if (csi.highLimit != null)
                        {
                            // The area suffix is added to the height and width clauses only when
                            // phaseFlag is set.
                            csiText.add(BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryCSIHeightTxt$,
                                heightFormat.format(csi.highLimit)) + (csi.phaseFlag ? 
                                    BatchWizardMessages.batchProcessWizSummaryCSIAreaTxt$ : ""));
                        }
                        if (csi.width != null)
                        {
                            csiText.add(BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryCSIWidthTxt$,
                                widthFormat.format(csi.width)) + (csi.phaseFlag ? 
                                    BatchWizardMessages.batchProcessWizSummaryCSIAreaTxt$ : ""));
                        }
                    }
                }

                //Sentence and paragraph mechanics.
                if (!csiText.isEmpty())
                {
                    // Joins every clause but the last with commas, then appends the "and" text and
                    // the last clause. With clauses a, b and c this gives "a, b" + and + "c". With
                    // one clause, limit(0) yields an empty string, so the single clause is used
                    // instead. The first character is then upper-cased and a period added, so
                    // "type x" becomes "Type x.".
                    String joined = csiText.stream().limit(csiText.size() - 1)
                        .collect(Collectors.joining(", "));
                    if (csiText.size() > 1)
                    {
                        joined +=
                            (BatchWizardMessages.batchProcessWizSummaryAndTxt$
                                + csiText.get(csiText.size() - 1));
                    }
                    else if (csiText.size() == 1)
                    {
                        joined = csiText.get(0);
                    }
                    description =
                        joined.substring(0, 1).toUpperCase() + joined.substring(1, joined.length()) + ".";
                }
                
                break;

            case CHANGE_PH:
                final BatchSettings.PhSettings phSettings = settings.getPhSettings();
                // Automatic pH takes precedence over any values; otherwise the message depends on
                // which of pH and tolerance are set, and with neither set the label remains.
                if (phSettings.auto)
                {
                    description = BatchWizardMessages.batchProcessWizSummaryPhAutoTxt$;
                }
                else if (phSettings.ph != null && phSettings.phTolerance != null)
                {
                    description = BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryPhAndErrorTxt$,
                        phFormat.format(phSettings.ph), phErrorFormat.format(phSettings.phTolerance));
                }
                else if (phSettings.ph != null)
                {
                    description = BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryPhTxt$,
                        phFormat.format(phSettings.ph));
                }
                else if (phSettings.phTolerance != null)
                {
                    description = BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryPhErrorTxt$,
                        phErrorFormat.format(phSettings.phTolerance));   
                }
                break;

            case AUTO_PHASING:
                description = BatchWizardMessages.batchProcessWizSummaryPhasingTxt$;
                break;
                
            case AUTO_BASELINE:
                // The plural wording is used for any baseline type other than LINEAR.
                description = BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryBCTxt$,
                    BatchWizardMessages.pluralize(BatchWizardMessages.batchProcessWizSummaryBCTypeTxt$, 
                    settings.getAutoBaseline().getType() != ConversionSettings.BaselineType.LINEAR));
                break;
            
            case AUTO_SHIM_CORRECTION:
                final Double shim = settings.getAutoShimCorrection();
                // With no shim value the argument is just a period, which ends the sentence;
                // otherwise the formatted linewidth clause is passed.
                description = BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummarySCTxt$,
                  shim == null ? "." :
                  BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummarySCLinewidthTxt$, shimFormat.format(shim)));
                break;

            case REGION_DELETION:
                final DoubleRange item = settings.getRegionDeletion();
                // With no region set, the singular wording is used with no bounds; otherwise both
                // bounds are formatted with the region format.
                description = item == null
                    ? BatchWizardMessages.singular(BatchWizardMessages.batchProcessWizSummaryRDTxt$) 
                    : BatchWizardMessages.printf(
                        BatchWizardMessages.plural(BatchWizardMessages.batchProcessWizSummaryRDTxt$),
                        regionFormat.format(item.lowerValue()), 
                        regionFormat.format(item.upperValue()));
                break;

            case LINE_BROADENING:
                description =
                    BatchWizardMessages.printf(BatchWizardMessages.batchProcessWizSummaryLBTxt$,
                        lineBroadeningFormat.format(settings.getLineBroadening()));
                break;
                
            case REVERSE_SPECTRUM:
                description = 
                    BatchWizardMessages.batchProcessWizSummaryReverseTxt$;
                break;

            default:
                break;
        }

        // The step number is the step's first position in the processing list plus one, so the
        // first step is 1; a step absent from the list would get 0.
        final int count = settings.getProcessingSteps().indexOf(step) + 1;

        stepSummary = BatchWizardMessages.printf(
            BatchWizardMessages.batchProcessWizSummaryStepLine$, count, description);

        return stepSummary;
    }

    /**
     * Refreshes the review content of the wizard center pane.
     */
    private void refreshText()
    {
        final BatchSettings settings = getWizard().getModel();
        // The plural template is chosen only for more than one file, so zero and one file both use
        // the singular form; three files gives the plural form with the count 3.
        final String filesTemplate = BatchWizardMessages.pluralize(
            BatchWizardMessages.batchProcessWizSummaryFilesLine$, 
            settings.getCnxFiles().size() > 1);
        final String filesText = BatchWizardMessages.printf(filesTemplate, settings.getCnxFiles().size());
        // Steps are separated by a blank line, in processing-list order.
        final String stepsText = Joiner.on("\n\n")
            .join(settings.getProcessingSteps().stream()
                .map(this::describeStep).iterator());

        // setAll replaces the previous children, so repeated refreshes do not pile up text.
        this.stepsText.getChildren().setAll(MarkupText.toTextFlow(stepsText));
        
        // Same singular and plural rule as the files line, using the number of processing steps.
        this.mainText.getChildren().setAll(MarkupText.toTextFlow(
            BatchWizardMessages.printf(
                BatchWizardMessages.pluralize(BatchWizardMessages.batchProcessWizSummaryMainText$,
                    settings.getProcessingSteps().size() > 1),
                    settings.getProcessingSteps().size())));

        this.filesText.getChildren().setAll(MarkupText.toTextFlow(filesText));
    }
}
