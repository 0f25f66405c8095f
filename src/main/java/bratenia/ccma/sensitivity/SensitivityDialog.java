/*
 * Runs a modal dialog that charts per-cluster pH sensitivity functions for the current compound
 * and lets the user fit new ones. The user first picks data point sets in a separate dialog.
 * Optimize then turns them into a pH-to-values table for PhcFinder in a background task, and the
 * fitted expressions become a ClusterSnapshot. That snapshot is charted, optionally snapped to the
 * spectrum pH, and returned on Accept. The optimized flag and resultSnapshot together decide which
 * buttons are enabled: the flag is true after new points are chosen and false once a fit result
 * arrives.
 */
package bratenia.ccma.sensitivity;

import static bratenia.ccma.customizer.CustomizerMessages.*;
import bratenia.ccma.dualist.MessageLevel;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.phcurve.PhDataSet;
import bratenia.ccma.phcurve.PhcFinder;
import bratenia.ccma.phcurve.PhcResult;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

public final class SensitivityDialog extends ButtonDialog<ClusterSnapshot>
{
    /**
     * Formats the spectrum pH shown in the snap checkbox label.
     */
    private static final NumberFormat numberFormat = Ranges.RANGE_OPTICAL_B_2.getNumberFormat();

    private final CustomizerController fitter;

    private final List<DataPointSet> resultRows = Lists.newLinkedList();
    /**
     * Compound built from the document's compound entry; origin points, snapping and result
     * loading all read from it.
     */
    private final Compound sensitivityData;

    /**
     * Latest fit result; null until an optimization succeeds.
     */
    private ClusterSnapshot resultSnapshot = null;
    /**
     * True while chosen points wait for optimization; cleared when a result arrives.
     */
    private boolean optimized = false;

    public SensitivityDialog(CustomizerController fitter)
    {
        super(fitter.getFrame(), CustomizerMessages.printf(phSensitivitiesDialogTitleText$,
                fitter.getDocumentStore().getCompoundEntry().getName()), null, true, false);
        Preconditions.checkNotNull(fitter);
        this.fitter = fitter;

        sensitivityData = new Compound(this.fitter.getDocumentStore().getCompoundEntry());
    }

    @Override
    protected void cleanup()
    {
        content.clearTabs();
        super.cleanup();
    }

    @Override
    protected Region buildContent()
    {
        content = new SensitivityChartPane();

        // The buttons must exist before updateControls below, which enables and disables them.
        setPointsButton = addButton(phSensitivitiesSetPointsButtonText$,
                phSensitivitiesSetPointsButtonTooltip$, ButtonType.CUSTOM_LEFT);
        optimizeButton = addButton(phSensitivitiesOptimizeButtonText$,
                phSensitivitiesOptimizeButtonTooltip$, ButtonType.CUSTOM_LEFT);
        // The spectrum pH is read once here for the checkbox label.
        double value = fitter.getDocumentStore().getSpectrum().getPh().getValue();
        snapCheckBox = new CheckBox(StringUtils2.format(phSensitivitiesSnapCheckBoxText$,
                numberFormat.format(value)));
        snapCheckBox.setTooltip(new WrappingTooltip(phSensitivitiesSnapCheckBoxTooltip$));
        addButton(snapCheckBox, ButtonType.CUSTOM_LEFT);
        acceptButton = addButton(phSensitivitiesAcceptButtonText$, null, ButtonType.OK);
        cancelButton = addButton(phSensitivitiesCancelButtonText$, null, ButtonType.CANCEL);

        getStage().setResizable(true);

        updateControls();

        // Shows the compound's existing functions until a fit result replaces them.
        loadSensitivities(sensitivityData);

        return content;
    }

    @Override
    protected void onButtonPressed(ButtonBase btn)
    {
        // Set Points, Optimize and the snap checkbox return early so the dialog stays open; only
        // Accept and Cancel reach close.
        if(btn == setPointsButton) {
            chooseDataPoints();
            return;
        } else if(btn == optimizeButton) {
            startOptimize();
            return;
        } else if(btn == acceptButton) {
            // Accept is enabled only when a result exists, so the snapshot is non-null here.
            assert resultSnapshot != null;
            setResult(resultSnapshot);
        } else if(btn == cancelButton) {
            // closed as cancelled below
        } else if(btn == snapCheckBox) {
            applySnap();
            return;
        } else throw new RuntimeException();
        close(btn == cancelButton);
    }

    private Button setPointsButton;
    private Button optimizeButton;
    private CheckBox snapCheckBox;
    private Button acceptButton;
    private Button cancelButton;

    private SensitivityChartPane content; // NOPMD


    private void updateControls()
    {
        // Distinct pH values of the first row; Optimize needs at least three, so points at pH 4, 5
        // and 5 give only two and keep it disabled.
        Set<PhValue> filterSet = Sets.newHashSet();
        int rowcount = resultRows.size();
        if(rowcount > 0) {
            DataPointSet firstRow = resultRows.get(0);
            for(int fromColumn = 0; fromColumn < firstRow.size(); fromColumn++) {
                filterSet.add(firstRow.getPoint(fromColumn));
            }
        }
        boolean filterOK = optimized && rowcount > 0 && filterSet.size() >= 3;
        optimizeButton.setDisable(!filterOK);
        // Accept is off when there is no result, or while newer points have not been optimized
        // yet.
        acceptButton.setDisable(resultSnapshot == null || optimized);
        // Snapping with no overlays gets a warning that outranks the other messages.
        boolean noOverlay = snapCheckBox.isSelected() && fitter.getDocumentStore().getOverlays().size() == 0;
        StatusPanel status = getButtonBar();
        if(noOverlay) {
            status.showMessage(phSensitivitiesNoOverlayStatus$, MessageLevel.WARN);
        } else if(optimized && filterSet.size() > 0 && filterSet.size() < 3) {
            status.showMessage(phSensitivitiesMorePointsStatus$, MessageLevel.WARN);
        } else if(optimized) {
            status.showMessage(phSensitivitiesOptimizeNowStatus$, MessageLevel.INFO);
        } else if(!optimized && resultSnapshot != null) {
            status.showMessage(phSensitivitiesAcceptNowStatus$, MessageLevel.INFO);
        } else {
            getButtonBar().clear();
        }
    }

    private void loadSensitivities(Compound m)
    {
        // Requires at least one cluster and one peak.
        if(m == null || m.getClusterCount() == 0 || m.getPeakCount() == 0) {
            throw new IllegalArgumentException();
        }
        List primaryFunctionList = Lists.newLinkedList();
        List secondaryList = Lists.newLinkedList();
        List tertiaryList = Lists.newLinkedList();
        int nClusters = m.getClusterCount();
        for(int i = 0; i < nClusters; i++) {
            primaryFunctionList.add(new ClusterFormulaFunction(m, i));
            NonFinitePoint secondary = new NonFinitePoint(m, i, false);
            // A constant non-finite transform becomes null, so each list stays indexed by cluster.
            secondaryList.add(secondary.isNonFinite() ? null : secondary); // push missing secondary as null
            NonFinitePoint tertiary = new NonFinitePoint(m, i, true);
            tertiaryList.add(tertiary.isNonFinite() ? null : tertiary); // push missing tertiary as null
        }
        // The chart takes the upper-transform list before the lower-transform list.
        content.setFunctions(primaryFunctionList, tertiaryList, secondaryList, createOriginPoints());
        Spectrum2 settings = fitter.getDocumentStore().getSpectrum();
        content.setRangeAndOrigin(m.getRange(), settings.getPh().getValue(), settings.getPhUncertainty());
    }

    private void loadResult(ClusterSnapshot result, Compound data)
    {
        // The result must have the same cluster count as the compound so the per-cluster lists
        // line up.
        if(result == null || result.clusterCount() == 0 || data == null || data.getClusterCount() != result.clusterCount()) {
            throw new IllegalArgumentException();
        }
        List centers = Lists.newLinkedList(), baseWidths = Lists.newLinkedList(),
                transforms = Lists.newLinkedList();

        int nClusters = result.clusterCount();
        // Each call builds its own map of the compound's variables, shared by the functions made
        // in that call.
        Map variables = new HashMap<>(data.getVariables());
        for(int i = 0; i < nClusters; i++) {
            centers.add(new FormulaPhFunction(result.getPrimary(i), variables));
            baseWidths.add(new FormulaPhFunction(result.getSecondary(i), variables));
            transforms.add(new FormulaPhFunction(result.getTertiary(i), variables));
        }
        // Same argument order as loadSensitivities, with transforms before base widths.
        content.setFunctions(centers, transforms, baseWidths, createOriginPoints());
        Spectrum2 settings = fitter.getDocumentStore().getSpectrum();
        content.setRangeAndOrigin(data.getRange(), settings.getPh().getValue(), settings.getPhUncertainty());
    }

    private void applySnap()
    {
        if(resultSnapshot != null) {
            boolean wanted = snapCheckBox.isSelected();
            // The snapshot must be in the opposite snap state to the checkbox; startOptimize snaps
            // new results to match the checkbox, so each toggle flips it once.
            if(resultSnapshot.isSnapped() == wanted) {
                throw new IllegalStateException();
            }
            Spectrum2 settings = fitter.getDocumentStore().getSpectrum();
            assert sensitivityData != null && settings != null;
            if(wanted) {
                resultSnapshot.snap(sensitivityData, settings.getPh());
            } else {
                resultSnapshot.unsnap();
            }
            loadResult(resultSnapshot, sensitivityData);
        }
        // Runs even without a result, so the no-overlay warning follows the checkbox.
        updateControls();
    }

    private List<PhValuePoint> createOriginPoints()
    {
        Spectrum2 settings = fitter.getDocumentStore().getSpectrum();
        assert sensitivityData != null && settings != null;
        PhValue phValue = settings.getPh();
        // One origin point per cluster, at the spectrum pH and that cluster's center.
        List<PhValuePoint> decoder = Lists.newLinkedList();
        for(int i = 0; i < sensitivityData.getClusterCount(); i++) {
            Double secondaryStartX = sensitivityData.getClusterCenter(i);
            decoder.add(new PhValuePoint(phValue, secondaryStartX));
        }
        return decoder;
    }

    private void chooseDataPoints()
    {
        // Must run on the FX thread; the point dialog is shown from the background task's compute.
        FxThread.assertThread(true);

        new BackgroundTask<List<DataPointSet>>() {
            protected List<DataPointSet> getResult()
            {
                PhDataPointsDialog dlg = new PhDataPointsDialog(getStage(), fitter, sensitivityData);
                return dlg.show().getResult();
            }

            @Override
            protected void onResult(List<DataPointSet> result)
            {
                // A null result leaves the current rows and state unchanged.
                if(result != null) {
                    resultRows.clear();
                    resultRows.addAll(result);
                    // New points make any earlier result stale, so Accept is disabled and Optimize
                    // is enabled through updateControls.
                    optimized = true;
                    updateControls();
                    content.setDataSets(resultRows);
                }
            }

            @Override
            protected List<DataPointSet> compute()
            {
                return getResult();
            }

        }.start();
    }

    private void startOptimize()
    {
        FxThread.assertThread(true);

        // Maps each pH value to the values at that pH across rows, in row order; two rows at pH 4,
        // 5 and 6 give three keys with two values each.
        final Map<Double, List<Double>> fitSet = Maps.newHashMap();

        // Keys come only from the first row, so every row must use the same pH values, or
        // fitSet.get returns null.
        DataPointSet firstRow = resultRows.get(0);

        for(int fromColumn = 0; fromColumn < firstRow.size(); fromColumn++) {
            fitSet.put(firstRow.getPoint(fromColumn).getValue(), new LinkedList<Double>());
        }

        int dimensionX = resultRows.size();
        for(int fromRow = 0; fromRow < dimensionX; fromRow++) {
            DataPointSet eachRow = resultRows.get(fromRow);
            for(int fromColumn = 0; fromColumn < eachRow.size(); fromColumn++) {
                Double ptKey = eachRow.getPoint(fromColumn).getValue();
                List<Double> dimensionY = fitSet.get(ptKey);
                dimensionY.add(eachRow.getValue(fromColumn));
                assert dimensionY.size() == fromRow + 1;
            }
        }

        // These checks restate what updateControls required before it enabled Optimize.
        assert fitSet.size() >= 3;
        assert dimensionX > 0;
        for(List<Double> each : fitSet.values()) {
            assert each.size() == dimensionX;
        }

        new BackgroundTask<PhcResult>() {
            public PhcResult getResult()
            {
                // The handle is closed in finally, so it goes away even if the optimizer throws.
                ProgressHandle ph = ProgressHandle.create(phSensitivitiesOptimizingDelayText$, getStage(),
                        ProgressHandle.CancelMode.CANCEL, true);
                try {
                    PhDataSet d = new PhDataSet(fitSet);
                    return PhcFinder.optimize(d, ph.getProgressSource(), ph.getCancelHandler());
                } finally {
                    ph.close();
                }
            }

            @Override
            public void onResult(PhcResult result)
            {
                // A null result leaves the dialog as it was.
                if(result != null) {
                    // One cluster entry per fitted cluster, built from its center, transform and
                    // bound expressions.
                    ClusterSnapshot clusterGroup = new ClusterSnapshot(result.getPhRange());
                    for(int phCl = 0; phCl < result.getClusterCount(); phCl++) {
                        clusterGroup.addCluster(result.getCenterExpression(phCl), result.getXformExpression(phCl),
                                result.getBoundExpression(phCl));
                    }
                    assert clusterGroup.clusterCount() == result.getClusterCount();
                    // A new result follows the current state of the snap checkbox, so a later
                    // toggle always finds the result in the opposite state, as applySnap
                    // requires.
                    if(snapCheckBox.isSelected()) {
                        clusterGroup.snap(sensitivityData, fitter.getDocumentStore().getSpectrum().getPh());
                    }
                    resultSnapshot = clusterGroup;
                    // Clearing the flag enables Accept and disables Optimize until new points are
                    // chosen.
                    optimized = false;
                    updateControls();
                    loadResult(clusterGroup, sensitivityData);
                }
            }

            @Override
            public PhcResult compute()
            {
                return getResult();
            }

        }.start();
    }
}
