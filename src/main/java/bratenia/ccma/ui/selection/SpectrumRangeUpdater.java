/*
 * Builds the spectrum shown for the current compound and hands it to the store. With no overlay
 * loaded, the spectrum is made from the compound's own fitted peaks; otherwise it is a copy of the
 * single loaded overlay. Compound changes, overlay additions and removals, and peak-data changes
 * all funnel into onChange, which counts nesting in notifyDepth around update. Tolerance and axis
 * range are computed once and cached until the document location changes. The constructor runs the
 * first update through FxThread.runNowOrWait, and update asserts that it is on the FX thread.
 */
package bratenia.ccma.ui.selection;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.DataSetAdapter;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.b.b.a.action.RefreshAction;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class SpectrumRangeUpdater {

    private final CustomizerController  app;
    private       CompoundListener selectionListener;
    private       StateListener    controllerListener;
    private       OverlayListener overlayListener;
    private       DocumentListener  settingsListener;
    /**
     * Null means not yet computed; both values are recomputed together if either is null, and both
     * are cleared when the document location changes.
     */
    private       Double           cachedTolerance = null;
    private       DoubleRange      cachedRange = null;
    /**
     * Greater than zero while onChange is running; the controller listener uses it to check where
     * spectrum changes come from.
     */
    private       int              notifyDepth = 0;

    public SpectrumRangeUpdater(final CustomizerController app) {
        if (app == null) {
            throw new IllegalArgumentException();
        }

        this.app  = app;

        attach();
        FxThread.runNowOrWait(this::onChange);
    }

    /************************************************************************************
     * Public Methods
     ************************************************************************************/

    public void dispose() {
        detach();
    }

    /************************************************************************************
     * Private Methods
     ************************************************************************************/

    private void attach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();

        controllerListener = arg -> {
            if (Change.COMPOUND.equals(arg)) {
                onChange();
            } else if (ChangeKind.SPECTRUM.equals(arg)) {
                // Spectrum change notifications are only expected while this class's own update is
                // running, which is when notifyDepth is positive.
                assert notifyDepth > 0 : "bad party changed spectrum";
            }
        };

        customizer.addStateListener(controllerListener, Change.COMPOUND, ChangeKind.SPECTRUM);
        overlayListener = new DataSetAdapter() {
            @Override
            public void overlayAdded(final FileLine key, final String filename, final Spectrum2 spectrum, final Path location) {
                onChange();
            }

            @Override
            public void overlayRemoved(final FileLine key) {
                onChange();
            }
        };

        // Overlay additions and removals trigger an update, because update branches on how many
        // overlays are loaded.
        app.getDocumentStore().getOverlayStore().addListener(overlayListener);

        selectionListener = new SelectionListenerAdapter() {
            /** {@inheritDoc} */
            @Override
            public void peakDataChanged() {
                onChange();
            }
        };

        customizer.getOverlayListener().addListener(false, selectionListener);
        settingsListener = new ChangeListenerAdapter() {
            @Override
            public void locationChanged(final DocumentLocation location) {
                // This only invalidates the caches; the next update recomputes them, and no update
                // is started here.
                cachedTolerance = null;
                cachedRange = null;
            }
        };
        app.addListener(settingsListener);

    }

    private void detach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();

        customizer.removeStateListener(controllerListener);
        customizer.getOverlayStore().removeListener(overlayListener);
        customizer.getOverlayListener().removeListener(selectionListener);
        app.removeListener(settingsListener);
    }

    private void onChange() {
        // The finally block keeps the depth balanced even if update throws.
        ++notifyDepth;
        try {
            update();
        } finally {
            --notifyDepth;
        }
    }

    private void update() {
        FxThread.assertThread(true);
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        Spectrum2 spectrum;
        final Compound compound  = customizer.getDataset();

        if (compound == null) {
            // With no compound, the store's left item is cleared.
            customizer.setLeftItem((Spectrum2) null);
        } else {
            final OverlayStore overlayStore = customizer.getOverlayStore();
            final int count = overlayStore.size();
            if (count == 0) {
                // The value from getScore is passed as the frequency that the synthesized spectrum
                // is built from.
                double fidFrequency = compound.getScore();

                spectrum = Spectrum2.forFrequency(fidFrequency);

                // Both cached values are computed against the frequency-only spectrum, before any
                // range or width is applied to it.
                if (cachedTolerance == null || cachedRange == null) {
                    cachedTolerance = computeTolerance(compound, spectrum);
                    cachedRange = computeAxisRange(compound, spectrum);
                }
                if (cachedRange != null) {
                    // When a range is cached, the spectrum is rebuilt over it, and then the cached
                    // tolerance becomes the peak shape width.
                    spectrum = Spectrum2.forRange(fidFrequency, cachedRange);
                }
                if (cachedTolerance != null) {
                    spectrum.setPeakShape(spectrum.getPeakShape().withWidth(cachedTolerance));
                }
                // the compound's line on the spectrum's points gives the spectrum its data
                compound.setSpectrum(spectrum);
                // The baseline is evaluated at each point index from 0 to pointCount - 1, and
                // these values become the spectrum's data.
                final Baseline line = new Baseline(compound, spectrum, null, true);
                final double[] values = new double[spectrum.getPointCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = line.getY(i);
                }
                spectrum.setData(values);
            } else {
                // This branch expects a single overlay outside overlay mode; only the first id is
                // read, and its spectrum is copied through the constructor.
                assert !customizer.isOverlayMode();
                assert count == 1;
                FileLine line = overlayStore.ids().first();
                spectrum = new Spectrum2(overlayStore.getSpectrum(line));
            }

            Spectrum2 currentSpec1d = customizer.getSpectrum();

            // A refresh runs only when the store moves from having no spectrum, or an empty one,
            // to a spectrum that has data.
            boolean refreshRequired = (currentSpec1d == null || currentSpec1d.isEmpty()) && !spectrum.isEmpty();
            if (refreshRequired) {
                RefreshAction refreshAction = new RefreshAction(app);
                app.execute(refreshAction);
            }

            // setSpectrum is repeated here because the overlay branch has not set it; the left
            // item is updated afterwards.
            compound.setSpectrum(spectrum);
            customizer.setLeftItem(spectrum);
        }
    }

    /** @return ppm range spanning all peaks plus a 10% margin, widened to the spectrum's point range */
    private DoubleRange computeAxisRange(final Compound pcModel, Spectrum2 spectrum) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(pcModel);

        // A copy is fitted, so the caller's compound keeps its own spectrum and fit.
        final Compound ccmaModel = new Compound(pcModel);
        ccmaModel.setSpectrum(spectrum);
        ccmaModel.applyFit(ccmaModel.createFit());

        // Both extremes start at point 0, so the range always includes point 0.
        double xMin = 0;
        double xMax = 0;
        for (int i = 0, cc = ccmaModel.getClusterCount(); i < cc; i++) {
            for (int j = 0, pc = ((PeakClusterSet) ccmaModel).getPeakCount(i); j < pc; j++) {
                double peakValue = spectrum.convert(Unit.PPM, Unit.PTS, ccmaModel.getPeakPosition(i, j));
                if (peakValue < xMin) {
                    xMin = peakValue;
                }
                if (peakValue > xMax) {
                    xMax = peakValue;
                }
            }
        }

        // add the delta points on both sides too
        double delta = ((xMax - xMin) * 0.1);
        xMin -= delta;
        xMax += delta;

        IntegerRange range = spectrum.getPointRange();
        xMin = Math.min(xMin, range.lowerBound().intValue());
        xMax = Math.max(xMax, range.upperBound().intValue());

        return new DoubleRange(spectrum.convert(Unit.PTS, Unit.PPM, xMin), spectrum.convert(Unit.PTS, Unit.PPM, xMax));
    }

    /**
     * Scales the peak width by 0.6 times the spectral width divided by the fitted copy's maximum
     * baseline intensity. For example, width 2, spectral width 5000 and maximum 12000 give 0.5.
     */
    private Double computeTolerance(final Compound pcModel, Spectrum2 spectrum) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(pcModel);

        final Compound ccmaModel = new Compound(pcModel);
        ccmaModel.setSpectrum(spectrum);
        ccmaModel.applyFit(ccmaModel.createFit());
        final Baseline ccmaBaseline = new Baseline(ccmaModel, spectrum, null, true);

        final double tolerance = (spectrum.getPeakShape().getWidth() * 0.6 * spectrum.getParameters().getSpectralWidth() / ccmaBaseline.getMaxIntensity());

        // A non-positive, infinite or NaN result, such as one caused by a zero maximum intensity,
        // falls back to the spectrum's current peak width, so a value is always returned.
        return (tolerance > 0 && !Double.isInfinite(tolerance) && !Double.isNaN(tolerance)) ? tolerance : spectrum.getPeakShape().getWidth();
    }
}
