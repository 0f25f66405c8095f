package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.Coupling;
import bratenia.ccma.album.template.CouplingData;

import com.google.common.base.Preconditions;

/**
 * A coupling level (J level) of a template multiplet ({@link LevelSnapShot}). Unlike the levels
 * of the pH snapshots, a template level holds its own multiplicity.
 */
public final class TemplateLevel implements JLevel {

    private final LevelSnapShot cluster;
    private final Coupling data;

    /**
     * @param cluster the multiplet the level belongs to
     * @param multiplicity multiplicity (splitting factor) of the level
     * @param couplingHz coupling constant in Hz, finite and not negative
     */
    public TemplateLevel(LevelSnapShot cluster, int multiplicity, double couplingHz) {
        // checkArgument throws IllegalArgumentException, the same exception checkCoupling throws,
        // rather than a NullPointerException.
        Preconditions.checkArgument(cluster != null, "received null parameter");
        // Checked before any field is set, so no level is ever built with a negative, NaN or
        // infinite coupling.
        checkCoupling(couplingHz);
        this.cluster = cluster;
        this.data = new Coupling(multiplicity, couplingHz);
    }

    /**
     * Copies a level into another multiplet.
     *
     * @param cluster the multiplet the copy belongs to
     * @param source the level to copy
     */
    public TemplateLevel(LevelSnapShot cluster, JLevel source) {
        Preconditions.checkArgument(cluster != null && source != null, "received null parameter");
        this.cluster = cluster;
        // Takes multiplicity and coupling from the source's state data; the coupling is not passed
        // through checkCoupling here.
        this.data = new Coupling(source.copyState());
    }

    private static void checkCoupling(double couplingHz) {
        // NaN fails every comparison, so "< 0.0" alone would let it through; -0.0 is not below 0.0
        // and is accepted.
        if (Double.isInfinite(couplingHz) || Double.isNaN(couplingHz) || couplingHz < 0.0) {
            throw new IllegalArgumentException("invalid jCoupling value " + couplingHz);
        }
    }

    @Override
    public Spectrum getCluster() {
        return cluster;
    }

    @Override
    public int getIndex() {
        // The index is looked up in the multiplet on every call, never stored by this method.
        return cluster.indexOfLevel(this);
    }

    @Override
    public void updateIndex() {
        // Writes the current index into the state data; until this runs, copies and toString carry
        // the old index.
        data.setJLevelIndex(getIndex());
    }

    @Override
    public int getSplittingFactor() {
        return data.getSplittingFactor();
    }

    @Override
    public void setSplittingFactor(int value) {
        data.setSplittingFactor(value);
    }

    @Override
    public double getJCouplingHz() {
        return data.getJCouplingHz();
    }

    @Override
    public void setJCouplingHz(double value) {
        checkCoupling(value);
        data.setJCouplingHz(value);
    }

    @Override
    public CouplingData copyState() {
        return new Coupling(data);
    }

    @Override
    public String toString() {
        // Prints the stored index, which can differ from getIndex until updateIndex has been
        // called.
        return "[TemplateLevel: index = " + data.getJLevelIndex() + ", multiplicity = " + getSplittingFactor() + ", J = "
            + getJCouplingHz() + " Hz]";
    }
}
