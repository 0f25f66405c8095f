package bratenia.ccma.spectrum;

import bratenia.ccma.model.config.Spectrum2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract spectrum object. Sometimes a spectrum may be simulated. But other times it may be constructed from from
 * another source other than its spins. How it is initialized will affect its internals. But you set values and call
 * methods on it using this interface. Abstract API is: <ol> <li>number of spins</li> <li>number of transitions per
 * spin</li> <li>intensity and energy of a transition for a given spin</li> <li>width of a spin (useful for convolution)</li>
 * </ol> If you call the constructor without enough arguments to initialize all member variables, the object will be in
 * a partial state, and you must then call various setters to bring it into a completed state.
 */
public final class Spectrum {

    /**
     * Holds {position, intensity} pairs until finish; it is emptied after finish.
     */
    private final List<List<double[]>> pending; // partially initialized data
    private final double[][] transitions;
    private final double[] widths;
    private final double[] totals;
    private boolean locked = false;

    /**
     * Already locked, with no spins.
     */
    public static Spectrum empty() {
        double[] a = new double[0];
        double[][] a2 = new double[0][];
        return new Spectrum(a, a2, a);
    }

    Spectrum(SpinSystem spinSystem, Spectrum2 spec) {
        this(computeWidths(spinSystem, spec), null, null);
    }

    private static double[] computeWidths(SpinSystem spinSystem, Spectrum2 spec) {
        if (spinSystem == null || spec == null)
            throw new IllegalArgumentException("received null argument");
        double widths[] = new double[spinSystem.getSpinCount()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = spinSystem.getWidth(i) * spec.getWidthFactor();
        return widths;
    }

    private Spectrum(double[] widths, double[][] transitions, double[] totals) {
        if (widths == null)
            throw new IllegalArgumentException();
        for (final double d : widths)
            if (d <= 0 || Double.isInfinite(d) || Double.isNaN(d))
                throw new IllegalArgumentException("bad width");
        // Locked construction requires both arrays; partial construction requires neither.
        if (transitions == null != (totals == null)) // we either get both or neither
            throw new IllegalArgumentException("all or nothing violation");

        final int numSpins = widths.length;
        if (transitions != null && totals != null) { // special case: already locked
            pending = null;
            // verify
            this.transitions = transitions;
            for (final double[] subTransitions : transitions)
                if (subTransitions == null)
                    throw new IllegalArgumentException();
            this.totals = totals;
            locked = true;
        }
        else {
            pending = new ArrayList<List<double[]>>(numSpins);
            for (int i = 0; i < numSpins; i++)
                pending.add(new LinkedList<double[]>());
            this.transitions = new double[numSpins][];
            this.totals = new double[numSpins];
        }
        this.widths = new double[numSpins];
        // widths is copied so later changes to the caller's array do not affect it.
        System.arraycopy(widths, 0, this.widths, 0, numSpins);
    }

    /**
     * Add a transition for a spin. Transitions without positive intensity are ignored.
     */
    void addTransition(int spin, double intensity, double position) {
        assert !locked;
        if (spin < 0 || spin >= pending.size())
            throw new IllegalArgumentException();
        if (intensity > 0) {
            pending.get(spin).add(new double[] { position, intensity });
            // Totals feed the normalization in finish, so only accepted peaks count.
            totals[spin] += intensity;
        }
    }

    /**
     * Must be called once; after it only the read methods apply.
     */
    void finish() {
        assert !locked;
        locked = true;

        double totalTotal = 0;
        for (final double total : totals)
            totalTotal += total;
        final double norm;
        if (totalTotal == 0)
            norm = 1.0; // avoid divide by zero
        else
            norm = (1.0 * totals.length) / totalTotal; // to put all peaks along same "footing"
        // translate from pending format to storage format
        int spin = 0;
        for (final List<double[]> xyPairs : pending) {
            // Flattened as x0,y0,x1,y1,...; getEnergy and getIntensity use even and odd slots.
            transitions[spin] = new double[xyPairs.size() * 2];
            int i = 0;
            for (final double[] pair : xyPairs) {
                transitions[spin][i++] = pair[0]; // x
                transitions[spin][i++] = pair[1] * norm; // y
            }
            xyPairs.clear();
            spin++;
        }
        pending.clear();
    }

    public int getLevelCount() {
        assert locked : "object isn't locked down";
        return transitions.length;
    }

    public int getTransitionCount(int level) {
        assert locked : "object isn't locked down";
        // A negative level returns the total over all spins.
        if (level >= 0) {
            assert transitions[level].length >= 0;
            return transitions[level].length / 2;
        }
        else {
            int ret = 0;
            for (final double[] transitions2 : transitions)
                ret += transitions2.length / 2;
            return ret;
        }
    }

    public double getIntensity(int level, int index) {
        return transitions[level][index * 2 + 1];
    }

    public double getEnergy(int level, int index) {
        return transitions[level][index * 2];
    }

    /** Width, in Hz */
    public double getWidth(int spin) {
        return widths[spin];
    }

    @Override
    public String toString() {
        return "[ " + getLevelCount() + " spins, " + getTransitionCount(-1) + " transitions ]";
    }
}
