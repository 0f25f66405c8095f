package bratenia.ccma.batch.wizard;

import bratenia.utils.range.DoubleRange;

/**
 * The settings of a batch ERETIC correction: the regions that hold the ERETIC peak and the
 * concentration that the peak stands for.
 */
public final class EreticSettings {

    private double concentration;
    private DoubleRange[] peakRegions = new DoubleRange[0];

    EreticSettings() {
    }

    /** @return the concentration that the ERETIC peak stands for */
    public double getConcentration() {
        return concentration;
    }

    public void setConcentration(final double concentration) {
        this.concentration = concentration;
    }

    /** @return a copy of the regions that hold the ERETIC peak */
    public DoubleRange[] getPeakRegions() {
        // A copy is returned, so callers cannot change the stored regions.
        return peakRegions.clone();
    }

    public void setPeakRegions(final DoubleRange[] peakRegions) {
        // Null is stored as an empty array, so the getter never returns null. The input is copied,
        // so later changes to the caller's array have no effect here.
        this.peakRegions = peakRegions == null ? new DoubleRange[0] : peakRegions.clone();
    }
}
