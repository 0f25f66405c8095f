/*
 * Holds the display settings of a spectrum graph: the shown spectrum, the region selection mode
 * and region, the axis units, and whether the overview and gridlines are shown. Each setter makes
 * its change on the JavaFX thread through FxThread.runNowOrWait. It writes only when the value
 * differs, and then calls notifyStateChanged with the matching ChangeKind. The selected region is
 * stored in points and converted through the current spectrum on the way in and out, so any other
 * unit needs a spectrum to be set.
 */
package bratenia.ccma.graph.canvas;

import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

public abstract class GraphSettings extends LegendHost {

    // @formatter:off

    public enum ChangeKind {
        SELECT_REGION_MODE, SELECT_REGION_MODE_ENABLED, SELECTED_REGION, XSCALE, YSCALE, SPECTRUM, SHOW_OVERVIEW, SHOW_GRIDLINES
    }

    /**
     * The null defaults mean no spectrum and no selected region after reset.
     */
    private static final Spectrum2 defaultSpectrum = null;
    private static final DoubleRange defaultRegion = null;
    private static final Unit defaultUnit = Unit.PPM;
    private static final UnitSystem defaultScale = UnitSystem.SI;

    private Spectrum2 spectrum = defaultSpectrum;

    private boolean regionMode = false;
    private boolean regionModeEnabled = true;
    /**
     * The region is always held in Unit.PTS, whatever unit the caller of setSelectedRegion used.
     */
    private DoubleRange selectedRegion = defaultRegion;

    private Unit xScaleUnit = defaultUnit;
    private UnitSystem yScaleUnit = defaultScale;
    private boolean showOverview = true;
    private boolean showGridlines = false;
    // @formatter:on

    @Override
    public void reset() {
        // The region is cleared with a null unit. This is allowed because a null region skips the
        // unit checks in setSelectedRegion.
        setSpectrum(defaultSpectrum);
        setSelectedRegion(defaultRegion, null);
        setRegionMode(false);
        setRegionModeEnabled(true);
        super.reset();
    }

    public boolean isRegionMode() {
        return regionMode;
    }

    public void setRegionMode(boolean b) {
        FxThread.runNowOrWait(() -> {
            if (regionMode != b) {
                regionMode = b;
                notifyStateChanged(ChangeKind.SELECT_REGION_MODE);
            }
        });
    }

    public boolean isRegionModeEnabled() {
        return regionModeEnabled;
    }

    public void setRegionModeEnabled(boolean value) {
        FxThread.runNowOrWait(() -> {
            if (regionModeEnabled != value) {
                regionModeEnabled = value;
                notifyStateChanged(ChangeKind.SELECT_REGION_MODE_ENABLED);
                // Disabling also switches region mode off. SELECT_REGION_MODE is sent after
                // SELECT_REGION_MODE_ENABLED, and only if the mode was on. Enabling again leaves
                // the mode off.
                if (!value) setRegionMode(false);
            }
        });
    }

    public boolean isShowOverview() {
        return showOverview;
    }

    public void setShowOverview(boolean s) {
        FxThread.runNowOrWait(() -> {
            if (showOverview != s) {
                showOverview = s;
                notifyStateChanged(ChangeKind.SHOW_OVERVIEW);
            }
        });
    }

    public boolean isShowGridlines() {
        return showGridlines;
    }

    public void setShowGridlines(boolean b) {
        FxThread.runNowOrWait(() -> {
            if (showGridlines != b) {
                showGridlines = b;
                notifyStateChanged(ChangeKind.SHOW_GRIDLINES);
            }
        });
    }

    /**
     * Returns null when there is no region or no spectrum. For PTS the stored range itself is
     * returned; any other unit gets a new range converted bound by bound.
     */
    public DoubleRange selectedRegionIn(final Unit unit) {
        Preconditions.checkNotNull(unit);
        final Spectrum2 spectrum = getSpectrum();
        if ((selectedRegion != null) && (spectrum != null)) {
            if (unit == Unit.PTS) {
                return selectedRegion;
            }

            double lower = spectrum.convertX(Unit.PTS,
                    unit,
                    selectedRegion.lowerValue());
            double upper = spectrum.convertX(Unit.PTS,
                    unit,
                    selectedRegion.upperValue());
            return new DoubleRange(lower,
                    upper);
        }
        return null;
    }

    public void setSelectedRegion(final DoubleRange region, final Unit unit) {

        final DoubleRange newRegion;

        // A null region clears the selection whatever unit is given. A non-null region needs a
        // unit, and any unit other than PTS needs a spectrum to convert with.
        if (region == null) {
            newRegion = null;
        } else {
            final Spectrum2 spectrum = getSpectrum();

            Preconditions.checkArgument(unit != null);
            Preconditions.checkArgument(unit == Unit.PTS || spectrum != null);

            if (unit == Unit.PTS) {
                newRegion = region;
            } else {
                // The conversion runs on the calling thread, before the hop to the JavaFX thread,
                // and uses the spectrum as read at that moment.
                double lower = spectrum.convertX(unit,
                        Unit.PTS,
                        region.lowerValue());
                double upper = spectrum.convertX(unit,
                        Unit.PTS,
                        region.upperValue());
                newRegion = new DoubleRange(lower,
                        upper);
            }
        }

        FxThread.runNowOrWait(() -> {
            // A change means exactly one of old and new is null, or both are set and a bound
            // differs by more than 1e-9. A round trip through ppm that moves a bound by 1e-12
            // points sends no SELECTED_REGION.
            boolean changed = (newRegion == null) != (selectedRegion == null);
            if (!changed && newRegion != null) {
                changed = !newRegion.equalsWithDelta(selectedRegion,
                        1e-9);
            }
            if (changed) {
                selectedRegion = newRegion;
                notifyStateChanged(ChangeKind.SELECTED_REGION);
            }
        });
    }

    public Unit getXScale() {
        assert xScaleUnit != null;
        return xScaleUnit;
    }

    public void setXScale(final Unit unit) {

        if (unit == null) throw new IllegalArgumentException();

        FxThread.runNowOrWait(() -> {
            final Unit effectiveValue;

            // For example, setXScale(PTS) outside debug mode stores PPM, and notifies XSCALE only
            // if the scale was not PPM already.
            if (unit != Unit.PTS || ResourceUtils.isDebugMode()) {
                effectiveValue = unit;
            } else {
                // points fall back to ppm outside debug mode
                effectiveValue = Unit.PPM;
            }

            if (!effectiveValue.equals(xScaleUnit)) {
                xScaleUnit = effectiveValue;
                notifyStateChanged(ChangeKind.XSCALE);
            }
        });
    }

    public UnitSystem getYScale() {
        assert yScaleUnit != null;
        return yScaleUnit;
    }

    public void setYScale(final UnitSystem unit) {

        if (unit == null) throw new IllegalArgumentException();

        FxThread.runNowOrWait(() -> {
            final UnitSystem effectiveValue;

            // setYScale(PTS) outside debug mode stores SI in the same way, and notifies YSCALE
            // only when the stored scale actually changes.
            if (unit != UnitSystem.PTS || ResourceUtils.isDebugMode()) {
                effectiveValue = unit;
            } else {
                // points fall back to si outside debug mode
                effectiveValue = UnitSystem.SI;
            }

            if (!effectiveValue.equals(yScaleUnit)) {
                yScaleUnit = effectiveValue;
                notifyStateChanged(ChangeKind.YSCALE);
            }
        });
    }

    /**
     * @param newSpectrum
     *            is a {@link Spectrum2}
     */
    public void setSpectrum(final Spectrum2 newSpectrum) {
        FxThread.runNowOrWait(() -> {
            // The comparison is by identity, so a different but equal spectrum object still counts
            // as a change and notifies SPECTRUM.
            if (spectrum != newSpectrum) {
                spectrum = newSpectrum;
                notifyStateChanged(ChangeKind.SPECTRUM);
            }
        });
    }

    /** @see #getYScale() */
    public UnitSystem getUnit() {
        return getYScale();
    }

    /** @see #requestLock(String) */
    public void lock(final String reason) {
        requestLock(reason);
    }

    /** @see #releaseLock(String) */
    public void unlock(final String reason) {
        releaseLock(reason);
    }

    /** @see #setSaveNeeded(boolean) */
    public void setModified(final boolean modified) {
        setSaveNeeded(modified);
    }

    /** @see #setSpectrum(Spectrum2) */
    public void setLeftItem(final Spectrum2 newSpectrum) {
        setSpectrum(newSpectrum);
    }

    public Spectrum2 getSpectrum() {
        return spectrum;
    }

    /** The data of the document: its spectrum, or null if none is shown. @see #getSpectrum() */
    public Spectrum2 getData() {
        return getSpectrum();
    }

    /**
     * The status bar registers its magnet frequency and pH listeners on the controller returned
     * here.
     */
    public abstract SpectrumController getGraphModel();

    /**
     * @return the controller that keeps spectrum listeners attached to the spectrum shown
     * @see #getGraphModel()
     */
    public SpectrumController getSpectrumNotifier() {
        return getGraphModel();
    }

}
