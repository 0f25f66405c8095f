/*
 * Holds an ordered list of correction effects and replays them on FID data to produce a real
 * spectrum. append and prefix build new instances by copying and leave their input as it was.
 * applyWithHistory reuses a spectrum already computed for an earlier history and runs only the
 * effects after it. This works only when the earlier history is a prefix of this one, element by
 * element. applyFrom does the replay, switching between complex and real buffers by each effect's
 * domain, and it always returns a real spectrum.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.utils.Formatting;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class EffectHistory implements Iterable<CorrectionFilter> {

    /**
     * The shown code adds to this list only in the constructors and the static factories, which
     * fill a new instance before returning it.
     */
    private final List<CorrectionFilter> effects = Lists.newArrayList();

    public EffectHistory(CorrectionFilter... initial) {
        for (CorrectionFilter effect : initial) {
            effects.add(effect);
        }
    }

    /**
     * Copies the references; the effect objects themselves are shared.
     */
    public EffectHistory(EffectHistory other) {
        effects.addAll(other.effects);
    }

    //Effects that change nothing are not recorded.
    public static EffectHistory append(EffectHistory history, CorrectionFilter effect) {
        // The input history is copied, so the caller's instance keeps its old effects.
        EffectHistory result = new EffectHistory();
        result.effects.addAll(history.effects);
        if (!effect.isIdentity()) {
            result.effects.add(effect);
        }
        return result;
    }

    /**
     * Keeps the first count effects. A count equal to size gives a copy, and 0 gives an empty
     * history.
     */
    public static EffectHistory prefix(EffectHistory history, int count) {
        Preconditions.checkArgument(count >= 0);
        Preconditions.checkArgument(count <= history.size());
        EffectHistory result = new EffectHistory();
        for (int i = 0; i < count; i++) {
            result.effects.add(history.effects.get(i));
        }
        return result;
    }

    public int size() {
        return effects.size();
    }

    public CorrectionFilter effectAt(int index) {
        return effects.get(index);
    }

    public double[] apply(Complex[] fid) {
        if (fid == null) {
            throw new IllegalArgumentException();
        }
        double[] spectrum;
        // applyFrom rejects a start equal to size, so an empty history is handled here by
        // converting the FID directly.
        if (effects.size() == 0) {
            spectrum = SpectrumMath.toSpectrum(fid);
        } else {
            spectrum = applyFrom(0, fid, null);
        }
        return spectrum;
    }

    //Applies only the effects added since the given history.
    public double[] applyWithHistory(EffectHistory previous, double[] spectrum) {
        // spectrum must be the result of applying previous. Example: previous holds A and B and
        // this history holds A, B and C, so only C runs on the given spectrum. A null argument, or
        // a previous that is not a prefix, throws IllegalArgumentException.
        if (spectrum != null && previous != null) {
            // An empty previous history is a prefix of any history, which isCompatibleWith would also
            // report.
            if (previous.size() == 0 || isCompatibleWith(previous)) {
                int start = previous.size();
                double[] result;
                if (start == size()) {
                    // With nothing new to apply, the caller's own array is returned as it is.
                    result = spectrum;
                } else {
                    result = applyFrom(start, null, spectrum);
                }
                return result;
            }
            throw new IllegalArgumentException("incompatible history");
        }
        throw new IllegalArgumentException();
    }

    /**
     * A prefix longer than this history never matches, and an empty one always does.
     */
    public boolean isCompatibleWith(EffectHistory prefix) {
        boolean matches = true;
        if (prefix == null) {
            throw new IllegalArgumentException();
        }
        if (size() < prefix.size()) {
            matches = false;
        } else {
            for (int i = 0; i < prefix.size() && matches; i++) {
                if (!effectAt(i).equals(prefix.effectAt(i))) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    public List<CorrectionFilter> getEffects() {
        // Returns a snapshot copy, whereas stream and iterator read the live list.
        return ImmutableList.copyOf(effects);
    }

    public Stream<CorrectionFilter> stream() {
        return effects.stream();
    }

    @Override
    public Iterator<CorrectionFilter> iterator() {
        return effects.iterator();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (o instanceof EffectHistory other) {
            if (o != this) {
                if (effects.size() != other.effects.size()) {
                    equal = false;
                }
                if (equal) {
                    for (int i = 0; i < effects.size() && equal; i++) {
                        if (!effects.get(i).equals(other.effects.get(i))) {
                            equal = false;
                        }
                    }
                }
            }
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The sum ignores order, so histories holding the same effects in a different order share
        // a hash; it still agrees with equals.
        int hash = 0;
        for (int i = 0; i < effects.size(); i++) {
            hash += effects.get(i).hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return Formatting.format("EffectHistory (%d elements)", new Object[]{Integer.valueOf(effects.size())});
    }

    //Exactly one of fid and spectrum is the input; buffers that are not the caller's may be modified in place.
    private double[] applyFrom(int start, Complex[] fid, double[] spectrum) {
        // start must lie in [0, size). All effects but the last may switch the buffer between
        // complex and real, and the last is always asked for a real result.
        if (fid == null && spectrum == null) {
            throw new IllegalArgumentException();
        }
        if (start >= 0 && start < effects.size()) {
            double[] currentSpectrum = spectrum;
            Complex[] currentFid = fid;
            // Example from a FID with effect domains TIME, FREQ, FREQ. The first call is
            // complex-to-complex with inPlace false, because the buffer is still the caller's. The
            // second is complex-to-real with inPlace true, and the last is real-to-real with
            // inPlace true.
            for (int i = start; i < effects.size() - 1; i++) {
                assert currentFid == null || currentSpectrum == null;
                assert currentFid != null || currentSpectrum != null;
                CorrectionFilter effect = effects.get(i);
                CorrectionFilter.Domain domain = effect.getDomain();
                if (currentFid != null) {
                    if (domain == CorrectionFilter.Domain.TIME) {
                        // inPlace becomes true only once the buffer is no longer the caller's
                        // input.
                        currentFid = effect.applyComplexToComplex(currentFid, currentFid != fid);
                        assert currentSpectrum == null;
                    } else {
                        if (domain != CorrectionFilter.Domain.FREQ) {
                            throw new RuntimeException("Unrecognized output domain!");
                        }
                        currentSpectrum = effect.applyComplexToReal(currentFid, currentFid != fid);
                        currentFid = null;
                    }
                } else {
                    assert currentSpectrum != null;
                    if (domain == CorrectionFilter.Domain.TIME) {
                        currentFid = effect.applyRealToComplex(currentSpectrum, currentSpectrum != spectrum);
                        currentSpectrum = null;
                    } else {
                        if (domain != CorrectionFilter.Domain.FREQ) {
                            throw new RuntimeException("Unrecognized output domain!");
                        }
                        currentSpectrum = effect.applyRealToReal(currentSpectrum, currentSpectrum != spectrum);
                    }
                }
            }
            // The last effect's domain is not consulted; only the type of the current buffer picks
            // the call.
            CorrectionFilter last = effects.get(effects.size() - 1);
            double[] result;
            if (currentSpectrum != null) {
                result = last.applyRealToReal(currentSpectrum, currentSpectrum != spectrum);
            } else {
                assert currentFid != null;
                result = last.applyComplexToReal(currentFid, currentFid != fid);
            }
            return result;
        }
        throw new IllegalArgumentException("bad effect index " + start);
    }
}
