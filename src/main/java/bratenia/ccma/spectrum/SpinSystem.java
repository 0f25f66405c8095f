package bratenia.ccma.spectrum;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class describes a group of spins which are associated with one another (likely part of the same chemical
 * compound). It describes their chemical shifts, their J-couplings to one another, and the width of each
 * spin. It allows you to refer to spins by an integer. The integers start at 0 and increase up to #spins-1.
 */
public abstract class SpinSystem implements Iterable<Integer> {

    private List<Integer> spins;
    private double[] shifts;
    /**
     * Lower-triangular storage: row i holds couplings to spins 0..i-1, so only [larger][smaller]
     * is valid.
     */
    private double[][] couplings;
    private List<List<Double>> splittings;
    private double[] widths;
    /**
     * lastIndex is the most recently added spin; setCoupling and addSplitting apply to it.
     */
    private int lastIndex = -1;
    private boolean locked = false;

    /**
     * Subclass must call this method first. It is undefined behavior if subclass doesn't call this method.
     *
     * @param numberOfSpins must be >= 0
     */
    protected void start(final int numberOfSpins) {
        assert !locked;

        if (numberOfSpins < 0)
            throw new IllegalArgumentException();

        spins = new ArrayList<Integer>(numberOfSpins);
        shifts = new double[numberOfSpins];
        widths = new double[numberOfSpins];
        couplings = new double[numberOfSpins][];
        for (int i = 0; i < numberOfSpins; i++)
            couplings[i] = new double[i];
        splittings = new ArrayList<List<Double>>(numberOfSpins);
    }

    /**
     * Must be called after calling start(). Your implementation should compute all the relevant information and then
     * call this for each spin.
     *
     * @throws IllegalArgumentException if spin.width is invalid
     */
    protected void addSpin(double shift, double width) {
        assert !locked;
        assert spins != null : "you forgot to call start(int)";

        if (width <= 0 || Double.isNaN(width) || Double.isInfinite(width))
            throw new IllegalArgumentException(); // otherwise we'd have 0 area under the error function.
        lastIndex++;
        spins.add(lastIndex);
        shifts[lastIndex] = shift;
        widths[lastIndex] = width;
        splittings.add(null);
    }

    /**
     * Set the coupling between two spins, symmetrically. Coupling to self is ignored, since it should always be 0.
     */
    protected void setCoupling(int spinIndex, double coupling) {
        assert !locked;

        if (spinIndex < 0)
            throw new IllegalArgumentException();
        if (spinIndex == lastIndex)
            return; // both spins would correspond to same variable

        // use a triangular matrix. Get the two indexes in the right order to index into the array.
        final int index1 = Math.max(lastIndex, spinIndex); // [index1][index2], where index1 > index2
        final int index2 = Math.min(lastIndex, spinIndex);
        assert index2 <= index1;
        if (index1 < 0 || index1 >= couplings.length || index2 < 0 || index2 >= couplings[index1].length)
            throw new IllegalArgumentException("invalid spin index");
        couplings[index1][index2] = coupling;
    }

    /**
     * Requires at least one prior addSpin; otherwise get(-1) throws.
     */
    protected void addSplitting(double distance) {
        assert !locked;
        List<Double> l = splittings.get(lastIndex);
        if (l == null) {
            l = Lists.newLinkedList();
            splittings.set(lastIndex, l);
        }
        l.add(distance);
    }

    /**
     * After you call this, the spin system is locked -- no further changes may be made. Also, the internal lists
     * will be made unmodifiable.
     */
    protected void lock() {
        assert !locked;
        spins = Collections.unmodifiableList(spins);
        splittings = Collections.unmodifiableList(splittings);
        // Repeats the check above.
        assert !locked : "don't call this method twice";
        locked = true;
    }

    public int getSpinCount() {
        assert spins.size() >= 0;
        return spins.size();
    }

    public boolean hasSplittings() {
        for (final List<Double> list : splittings)
            if (list != null && list.size() > 0)
                return true;
        return false;
    }

    public double getShift(int spin) {
        return shifts[spin];
    }

    /**
     * Order-independent: the indices are swapped so the triangular lookup uses [larger][smaller].
     */
    public double getCoupling(int spin1, int spin2) {
        if (spin1 < spin2) {
            int tmp = spin1;
            spin1 = spin2;
            spin2 = tmp;
        }
        else if (spin1 == spin2)
            return 0; // no splitting between a nucleus and itself
        return couplings[spin1][spin2];
    }

    /** @return (original) list of frequency offsets for splitting */
    public double[] getSplittings(int spin) {
        // Returns a copy, so callers may change it; a spin with no splittings yields an empty
        // array.
        if (spin < 0)
            throw new IllegalArgumentException();
        double[] result;
        final List<Double> splits = splittings.get(spin);
        if (splits == null)
            result = new double[0];
        else {
            result = new double[splits.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = splits.get(i);
        }
        return result;
    }

    public double getWidth(int spin) {
        assert widths[spin] > 0;
        return widths[spin];
    }

    @Override
    public Iterator<Integer> iterator() {
        return spins.iterator();
    }
}
