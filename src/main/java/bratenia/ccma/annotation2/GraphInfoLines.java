/*
 * Builds the Profiler overlay's text lines about the selected compound, its clusters and the
 * selected region, and keeps them current through listeners. The constructor registers four
 * listeners: overlay settings, the overlay filter's profile events, the compound data cache and
 * the meta compound manager. Each listener's only action is to request a refresh, and dispose
 * removes those same instances. showNoRegion chains four add*Lines helpers, each taking the next
 * free label index and returning the index after its own lines. extraInfoLine and
 * formatSpectrumArea supply the region summary and a percentage suffix. The number formats are
 * shared fields whose unit is reset before each use.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.overlay.SpectrumAreaOverlayBase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.profiler.ProfilerColors;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundDataCache;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.util.Set;

import javafx.scene.paint.Color;

import static bratenia.ccma.profiler.ProfilerMessages.*;

/**
 * Maintain the simulated and compound info lines for the Profiler.
 */
final class GraphInfoLines extends SpectrumAreaOverlayBase
{
    /**
     * Shared by the center and movement lines, and each resets the unit to the current x scale
     * before formatting, so the stored unit is only valid right after setValue.
     */
    private final PrecisionFormat ppmFormat = new PrecisionFormat(Unit.PPM);
    /**
     * Used for whichever concentration unit is displayed, not only mmol/L; addConcentrationLines
     * sets the unit before each format call.
     */
    private final PrecisionFormat mmolFormat = new PrecisionFormat(ConcentrationUnit.MMOL_PER_LITRE);
    private final PrecisionFormat areaFormat = new PrecisionFormat(CompoundResult.class);
    /**
     * DecimalFormat's percent pattern multiplies by 100, so a ratio of 0.25 prints as "  ( 25% )",
     * with leading spaces separating it from the preceding value.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("  ( #% )");
    private final ProfilerWindow host;
    /**
     * The four listener fields keep the exact instances that were registered so unregisterListener
     * can remove them; all are set by registerListener in the constructor.
     */
    private StateListener selectionListener = null;
    private ProfileListener transformListener = null;
    private CompoundDataCache.DataListener regionListener = null;
    private MetaCompoundListener stateListener = null;

    GraphInfoLines(ProfilerWindow host)
    {
        super(host);
        this.host = host;
        // Registration happens here, so every instance must be disposed to detach from the host
        // model, the cache and the static MetaCompoundManager.
        registerListener();
    }

    @Override
    public void dispose()
    {
        // Listeners are removed first so later model changes stop requesting refreshes on this
        // overlay.
        unregisterListener();
        super.dispose();
    }

    private void registerListener()
    {
        final OverlaySettings overlaySettings = host.getModel();
        selectionListener = key ->
        {
            // Refreshes only for the keys registered below: concentration unit, cluster selection
            // and hover, compound selection, metaprofile and spectrum changes.
            if (OverlaySettings.SettingKey.CONC_UNIT.equals(key) ||
                    OverlaySettings.SettingKey.SELECTED_CLUSTERS_PR.equals(key) ||
                    OverlaySettings.SettingKey.HOVERED_CLUSTER.equals(key) ||
                    OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR.equals(key) ||
                    ChangeEvent.METAPROFILE.equals(key) ||
                    GraphSettings.ChangeKind.SPECTRUM.equals(key))
            {
                requestRefresh();
            }
        };

        //Add listener for OverlaySettings to capture Most Selection handling
        overlaySettings.addListenerFor(selectionListener, OverlaySettings.SettingKey.CONC_UNIT,
                OverlaySettings.SettingKey.SELECTED_CLUSTERS_PR, OverlaySettings.SettingKey.HOVERED_CLUSTER,
                OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR, ChangeEvent.METAPROFILE,
                GraphSettings.ChangeKind.SPECTRUM);

        //Add a listener to capture transform and invalidate region events
        transformListener = new NoOpProfileListener()
        {
            /**
             * Catch single movement events.
             */
            @Override
            public void onStateChanged(Compound compound, Concentration probeValue,
                                       Concentration newValue, boolean batch)
            {
                // Changes inside a batch are ignored here; onBatch refreshes once when the batch
                // ends, so a multi-item move triggers one refresh instead of one per item.
                if (!batch) requestRefresh();
            }

            @Override
            public void onXformChanged(ClusterKey key, Factor value, Factor newValue, boolean batch)
            {
                if (!batch) requestRefresh();
            }

            /**
             * Catch events completion of many individual movements.
             */
            @Override
            public void onBatch(final boolean isBeginning)
            {
                //Refresh is triggered when batching is complete.
                if (!isBeginning) requestRefresh();
            }
        };
        // The overlay filter keeps this listener until unregisterListener removes it.
        host.getModel().getOverlayFilter().addListener(false, transformListener);

        regionListener = new CompoundDataCache.DataListener()
        {
            @Override
            public void onCompoundInvalidated(final Compound compound)
            {
                //Only refresh when the invalidated compound is the one shown.
                final LoadedCompound dataCompound = host.getModel().getCompoundData();
                // Invalidating any other compound leaves the displayed lines unchanged, so no
                // refresh is requested.
                if (dataCompound != null && dataCompound.getCompound().equals(compound))
                {
                    requestRefresh();
                }
            }

            @Override
            public void onCacheCleared()
            {
                // A cleared cache matters only while compound data is displayed.
                if (host.getModel().getCompoundData() != null)
                {
                    requestRefresh();
                }
            }
        };
        host.getCompoundDataCache().addListener(regionListener);

        // addConcentrationLines uses a meta compound's formula only for the mg/dL conversion,
        // which is why other units ignore these events.
        stateListener = (cmpdId, origVal, newVal) ->
        {
            //Meta compound changes only affect the display while showing mg/dL.
            if (host.getModel().getCompoundData() != null &&
                    overlaySettings.getConcUnit() == ConcentrationUnit.MG_PER_DLITRE)
            {
                requestRefresh();
            }
        };
        // MetaCompoundManager is static, so this registration outlives the overlay unless dispose
        // runs.
        MetaCompoundManager.addListener(stateListener);
    }

    private void unregisterListener()
    {
        // No null checks here; this relies on registerListener having set every field during
        // construction.
        host.getModel().removeListener(selectionListener);
        host.getModel().getOverlayFilter().removeListener(transformListener);
        host.getCompoundDataCache().removeListener(regionListener);
        MetaCompoundManager.removeListener(stateListener);
    }

    @Override
    protected String formatSpectrumArea(final String sysArea)
    {
        // The whole spectrum is 100% of itself, so its area gets a "( 100% )" suffix unless
        // formatPercent suppresses it for a near-zero spectrum.
        return super.formatSpectrumArea(sysArea) + formatPercent(1.0);
    }

    /**
     * Get summary text for the current range.
     */
    @Override
    protected String extraInfoLine()
    {
        // Stays null when the spectrum, its data, the metaprofile or the region is missing; an
        // empty string means a region exists but its overlap score is empty.
        String summaryStr = null;
        final OverlaySettings settings = host.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile metaProfile = settings.getMetaProfile();
        // The region is taken in points, the unit in which the overlap tracker is queried here.
        final DoubleRange region = settings.selectedRegionIn(Unit.PTS);

        if (spectrum != null && spectrum.getData() != null && metaProfile != null && region != null)
        {
            final CompoundResult area = host.getRepository().getOverlapTracker().getScore(region);
            if (area.isEmpty())
            {
                summaryStr = "";
            }
            else
            {
                final double areaVal = area.getArea();
                final double summaryIntensity = spectrumArea();
                // The percentage is the region area over the whole spectrum area; for example,
                // 12.5 / 50.0 gives 0.25, shown as "( 25% )".
                summaryStr = printf(graphInfoLinesSumlineAreaText$,
                        formatArea(areaVal)) + formatPercent(areaVal / summaryIntensity);
            }
        }
        return summaryStr;
    }

    private String formatPercent(final double percent)
    {
        final double summaryIntensity = spectrumArea();
        // Suppresses the suffix for a non-finite ratio, such as one from dividing by a zero
        // spectrum area, or when the spectrum area is below 0.001.
        return (Double.isInfinite(percent) || Double.isNaN(percent) || summaryIntensity < 0.001)
                ? "" : percentFormat.format(percent);
    }

    /**
     * Add the lines that are part of this group of lines.
     */
    @Override
    protected void showNoRegion()
    {
        // The innermost call runs first, so lines appear in the order cluster, center, movement,
        // concentration; each helper starts at the index returned by the previous one and adds
        // nothing when its conditions fail.
        addConcentrationLines(addClusterMoveLines(addCenterLines(addClusterLines(0))));
    }

    private int addConcentrationLines(int start)
    {
        final OverlaySettings settings = host.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile metaProfile = settings.getMetaProfile();
        final Compound compound = settings.getSelectedCompound();
        final LoadedCompound cmpd = settings.getCompoundData();
        int lineIndex = start;

        if (compound != null && spectrum != null && metaProfile != null && cmpd != null)
        {
            // An undefined concentration in the metaprofile suppresses the concentration line for
            // peak-based fits.
            final boolean haveConc = !metaProfile.getConcentration(compound).isUndefined();
            final boolean haveClusters = settings.getSelectedClusters().size() > 0;
            final boolean haveHovered = settings.getHoveredCluster() != null;

            // Peak-based fits show the known concentration; any other fit style shows the cached
            // result area instead, which does not need a defined concentration.
            if (cmpd.getFitStyle() == FitStyle.PEAK_BASED)
            {
                if (haveConc && (haveClusters || haveHovered))
                {
                    final Concentration concentration = metaProfile.getConcentration(compound);
                    //Get the formula of the meta compound
                    final Formula formula = cmpd != null ? MetaCompoundManager.getById(
                            cmpd.getCompoundNumber()).getFormula() : Formula.DEFAULT;
                    ConcentrationUnit units = settings.getConcUnit();
                    //Switch unit to MMOL if we can't do a formula based conversion.
                    if (formula.isEmpty() && (units == ConcentrationUnit.MG_PER_DLITRE))
                    {
                        units = ConcentrationUnit.MMOL_PER_LITRE;
                    }

                    // Sets the precision for the chosen unit just before formatting, because the
                    // shared format keeps whatever unit it was last given.
                    mmolFormat.setValue(units);
                    final String knownConc = printf(graphInfoLinesKnownConcText$,
                            mmolFormat.format(concentration.valueIn(units, formula)), units.getSymbol());
                    setLabel(knownConc, lineIndex++);
                }
            }
            else
            {
                if (haveClusters || haveHovered)
                {
                    final CompoundResult result = host.getCompoundDataCache().resultFor(compound);

                    // A compound with no cached result gets no area line.
                    if (!result.isEmpty())
                    {
                        final String knownArea = printf(graphInfoLinesKnownAreaText$,
                                areaFormat.format(result.getArea()));
                        setLabel(knownArea, lineIndex++);
                    }
                }
            }
        }
        return lineIndex;
    }

    private int addClusterLines(int start)
    {
        final OverlaySettings settings = host.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile metaProfile = settings.getMetaProfile();
        final Compound compound = settings.getSelectedCompound();
        int lineIndex = start;

        if (compound != null && spectrum != null && metaProfile != null)
        {
            final boolean haveConc = !metaProfile.getConcentration(compound).isUndefined();
            final boolean haveHovered = settings.getHoveredCluster() != null;
            final boolean haveClusters = settings.getSelectedClusters().size() > 0;
            // The preference is read on each call, so toggling it takes effect on the next
            // refresh.
            final boolean showIDs = Prefs.getBoolean("platform.clusterids.show");

            if (haveConc && (haveClusters || haveHovered))
            {
                if (haveClusters)
                {
                    final Set<ClusterKey> selection = settings.getSelectedClusters();
                    final int clusterCount = selection.size();
                    final ClusterKey firstCluster = Iterables.getFirst(selection, null);

                    final String selectedStr;
                    // A cluster ID is shown only for a single selected cluster with IDs enabled;
                    // otherwise the count is shown, so 3 selected clusters use the plural text
                    // with 3.
                    if (showIDs && clusterCount == 1)
                    {
                        selectedStr = printf(plural(graphInfoLinesSelectedClusterIDText$),
                                firstCluster.getIndex());
                    }
                    else
                    {
                        selectedStr = printf(pluralize(graphInfoLinesSelectedClustersText$,
                                clusterCount != 1), clusterCount);
                    }
                    setLabel(selectedStr, lineIndex++);
                }
                else if (haveHovered && showIDs)
                {
                    // Selection takes priority over hover; a hovered cluster adds a line only when
                    // IDs are shown, and always in the singular form.
                    final ClusterKey hoveredCluster = settings.getHoveredCluster();
                    final String hoveredStr = printf(singular(graphInfoLinesSelectedClusterIDText$),
                            hoveredCluster.getIndex());
                    setLabel(hoveredStr, lineIndex++);
                }
            }
        }
        return lineIndex;
    }

    private int addCenterLines(int start)
    {
        final OverlaySettings settings = host.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile metaProfile = settings.getMetaProfile();
        final LoadedCompound compoundData = settings.getCompoundData();
        final Compound compound = settings.getSelectedCompound();
        int lineIndex = start;

        if (compound != null && compoundData != null && spectrum != null && metaProfile != null)
        {
            final boolean haveConc = !metaProfile.getConcentration(compound).isUndefined();
            final Set<ClusterKey> selection = settings.getSelectedClusters();
            final boolean haveClusters = selection.size() > 0;
            final boolean haveHovered = settings.getHoveredCluster() != null;

            if (haveConc && (haveClusters || haveHovered))
            {
                // Starting at opposite infinities lets the first value set both bounds.
                double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;

                if (haveClusters)
                {
                    for (ClusterKey key : selection)
                    {
                        final int clusterID = key.getIndex();
                        // Cluster values are treated as ppm by the conversion below.
                        final double smpl = compoundData.getValue(clusterID);
                        high = Math.max(high, smpl);
                        low = Math.min(low, smpl);
                    }
                }
                else
                {
                    assert(haveHovered);
                    final ClusterKey selectedCluster = settings.getHoveredCluster();
                    final double smpl = compoundData.getValue(selectedCluster.getIndex());
                    high = low = smpl;
                }

                // The center is the midpoint of the extreme values, not their mean: values 1.2,
                // 1.5 and 3.0 give (1.2 + 3.0) / 2 = 2.1.
                final double ppmVal = (low + high) / 2;
                //Choose the plural or singular form of the center line.
                final String resvLine = pluralize(graphInfoLinesCenterText$, haveClusters);
                final Unit unit = settings.getXScale();
                // Converted from ppm into the user's chosen x scale before formatting with that
                // unit's symbol.
                final double smplVal = spectrum.convert(Unit.PPM, unit, ppmVal);
                ppmFormat.setValue(unit); //variable units.
                setLabel(printf(resvLine, ppmFormat.format(smplVal), unit.getSymbol()), lineIndex++);
            }
        }
        return lineIndex;
    }

    private int addClusterMoveLines(int start)
    {
        final OverlaySettings settings = host.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile metaProfile = settings.getMetaProfile();
        final LoadedCompound compoundData = settings.getCompoundData();
        final Compound compound = settings.getSelectedCompound();
        int lineIndex = start;

        if (compound != null && compoundData != null && spectrum != null && metaProfile != null)
        {
            final boolean haveConc = !metaProfile.getConcentration(compound).isUndefined();
            final Set<ClusterKey> selection = settings.getSelectedClusters();
            final boolean haveClusters = selection.size() > 0;
            final boolean haveHovered = settings.getHoveredCluster() != null;

            if (haveConc && (haveClusters || haveHovered))
            {
                ClusterKey selectedClusterId = null;

                if (haveClusters)
                {
                    // With several selected clusters no single movement applies, so no line is
                    // added; hover counts only when nothing is selected.
                    if (selection.size() == 1)
                    {
                        selectedClusterId = Iterables.getOnlyElement(selection);
                    }
                }
                else if (haveHovered)
                {
                    selectedClusterId = settings.getHoveredCluster();
                }

                if (selectedClusterId != null)
                {
                    //Black when the cluster is fixed, red when its centre lies outside its interval, otherwise no color.
                    Color color = null;
                    // The fixed state is checked first, so a fixed cluster is black even if its
                    // status is nonzero.
                    if (compoundData.isFixed(selectedClusterId.getIndex()))
                    {
                        color = ProfilerColors.BLACK;
                    }
                    else if (compoundData.statusAt(selectedClusterId.getIndex()) != 0)
                    {
                        color = ProfilerColors.RED;
                    }

                    final Factor factor = metaProfile.getFactor(selectedClusterId);
                    String moveStr;
                    // An exact zero factor shows the unmoved text; any other value is converted to
                    // the current x scale and shown with its unit.
                    if (factor.getValue() != 0.0)
                    {
                        final Unit unit = settings.getXScale();
                        final double dispValue = factor.convert(unit, spectrum);
                        ppmFormat.setValue(unit); //variable units.
                        moveStr = printf(graphInfoLinesClusterTransformedText$,
                                ppmFormat.format(dispValue), unit.getSymbol());
                    }
                    else
                    {
                        moveStr = graphInfoLinesClusterUnmovedText$;
                    }
                    // The color stays null when the cluster is neither fixed nor flagged by a
                    // nonzero status.
                    setLabel(moveStr, color, lineIndex++);
                }
            }
        }
        return lineIndex;
    }
}
