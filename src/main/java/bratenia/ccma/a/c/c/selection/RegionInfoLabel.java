package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.chart.labels.LabelBox;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

/**
 * A chart label that displays the length and spectrum area of the selected region.
 * 
 * Refreshes when the x scale, the spectrum or the selected region changes.
 *
 */
public abstract class RegionInfoLabel extends LabelBox {

    /**
     * NaN marks the area as not yet computed; any scale, spectrum or selection change resets it.
     */
    private double cachedArea = Double.NaN;

    /** Formatter for region lengths in the current unit. */
    private final PrecisionFormat ppmFormatter = new PrecisionFormat(Unit.PPM);

    /** Formatter for the spectrum area. */
    private final PrecisionFormat areaFormatter = new PrecisionFormat(CompoundResult.class);

    private StateListener scaleListener;

    /**
     * Creates an instance with the specified controller context.
     *
     * @param host
     */
    protected RegionInfoLabel(ChartContext host) {
        super(host);
        registerListener();
    }

    @Override
    public void dispose() {
        unregisterListener();
        super.dispose();
    }

    private void registerListener() {
        scaleListener = value -> {
            cachedArea = Double.NaN;
            requestRefresh();
        };
        getEventBus().addListener(scaleListener, GraphSettings.ChangeKind.XSCALE, GraphSettings.ChangeKind.SPECTRUM,
            GraphSettings.ChangeKind.SELECTED_REGION);
    }

    private void unregisterListener() {
        getEventBus().removeListener(scaleListener);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        // Clears every row first so lines from an earlier, longer display do not linger.
        for (Integer row : getLabelIndices()) {
            setLabel(null, row);
        }

        // region info is shown only while a region is selected
        boolean regionVisible = getEventBus().selectedRegionIn(Unit.PTS) != null;
        if (regionVisible) {
            printRegionInfo();
        } else {
            showNoRegion();
        }
    }

    /** Called when no region is selected; does nothing by default. */
    protected void showNoRegion() {}

    /** Displays region info. */
    private void printRegionInfo() {

        GraphSettings settings = getEventBus();
        Unit xScale = getEventBus().getXScale();
        DoubleRange rgnPts = settings.selectedRegionIn(Unit.PTS);
        double lengthPts = rgnPts == null ? 0.0 : rgnPts.length();

        String lengthStr;
        // A zero-length region shows no length line.
        if (lengthPts == 0.0) {
            lengthStr = null;

        } else if (xScale == Unit.PTS) {
            // display only pts data
            ppmFormatter.setValue(xScale);
            final String value = ppmFormatter.format(lengthPts);
            final String unit = xScale.symbol();
            lengthStr = CommonMessages.printf(CommonMessages.regionInfoLinesLengthPts$, value, unit);

        } else {
            // display both Hz and ppm when not in points mode
            DoubleRange rgnHz = settings.selectedRegionIn(Unit.HZ);
            double lengthHz = rgnHz == null ? 0.0 : rgnHz.length();
            DoubleRange rgnPpm = settings.selectedRegionIn(Unit.PPM);
            double lengthPpm = rgnPpm == null ? 0.0 : rgnPpm.length();

            // One formatter is reused by switching its unit, so each format call must follow its
            // own setUnit.
            ppmFormatter.setValue(Unit.HZ);
            String valueHz = ppmFormatter.format(lengthHz);
            ppmFormatter.setValue(Unit.PPM);
            String valuePpm = ppmFormatter.format(lengthPpm);
            lengthStr = formatHzPpm(valueHz, valuePpm);
        }

        Spectrum2 spectrum = spectrumData();
        double[] pts = spectrum == null ? null : spectrum.getFrequencyData();
        DoubleRange range = settings.selectedRegionIn(Unit.PTS);
        boolean hidden = spectrum == null ? true : spectrum.isEmpty();
        boolean valid = pts != null && range != null && !hidden;

        String areaString;
        if (valid) {
            areaString = formatSpectrumArea(formatArea(spectrumArea()));
        } else {
            areaString = null;
        }

        String extraInfoString = extraInfoLine();

        // each non-blank line goes on its own row
        int row = 0;
        if (!StringUtils2.isBlank(lengthStr)) {
            setLabel(lengthStr, row++);
        }
        if (!StringUtils2.isBlank(areaString)) {
            setLabel(areaString, row++);
        }
        if (!StringUtils2.isBlank(extraInfoString)) {
            setLabel(extraInfoString, row++);
        }
    }

    /** Returns the formatted Hz/ppm length line of the region info label. */
    protected String formatHzPpm(String valueHz, String valuePpm) {
        return CommonMessages.printf(CommonMessages.regionInfoLinesLengthHz$, valueHz, Unit.HZ.symbol(),
            valuePpm, Unit.PPM.symbol());
    }

    /** Formats the spectrum area line of the region info label. */
    protected String formatSpectrumArea(String area) {
        return CommonMessages.printf(CommonMessages.regionInfoLinesSpectrumArea$, area);
    }

    protected Spectrum2 spectrumData() {
        return getEventBus().getSpectrum();
    }

    /** Override to display additional info. */
    protected String extraInfoLine() {
        return null;
    }

    /**
     * Computes the spectrum integral over the selected region divided by the spectrum's normalization. The value is
     * cached until the x scale, the spectrum or the selected region changes.
     */
    protected final double spectrumArea() {

        // After a recompute the cache holds 0.0, never NaN, for invalid input, so the cache stays
        // filled until the next change.
        if (Double.isNaN(cachedArea)) {
            // value not cached

            Spectrum2 spectrum = spectrumData();
            double[] pts = spectrum == null ? null : spectrum.getFrequencyData();
            DoubleRange range = getEventBus().selectedRegionIn(Unit.PTS);
            boolean hidden = spectrum == null ? true : spectrum.isEmpty();
            boolean valid = pts != null && range != null && !hidden;

            if (valid) {
                double integral = PeakMath.integrateOverRange(pts, range);
                // The area is the integral divided by the spectrum's normalization, as the sum line's.
                cachedArea = integral / spectrum.getNormalization();
            } else {
                cachedArea = 0.0;
            }
        }
        assert !Double.isNaN(cachedArea);
        return cachedArea;
    }

    protected final String formatArea(double area) {
        return areaFormatter.format(area);
    }

}
