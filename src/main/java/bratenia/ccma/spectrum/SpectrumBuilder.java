package bratenia.ccma.spectrum;

import bratenia.ccma.model.config.Spectrum2;

import com.google.common.base.Preconditions;

/**
 * Simulates the spectrum of a spin system for a nominal spectrum, choosing the simulator by a
 * {@link ControlCode}.
 */
public final class SpectrumBuilder {

    private SpectrumBuilder() {
    }

    /**
     * @param system the spin system
     * @param nominal the spectrum that gives the frequency, the point spacing and the widths
     * @param code how to simulate
     * @return the simulated spectrum
     */
    public static Spectrum build(SpinSystem system, Spectrum2 nominal, ControlCode code) {
        Preconditions.checkArgument(system != null && nominal != null && code != null);
        // The code is checked but not used; DC1 is the only ControlCode, so every spectrum is
        // simulated first order.
        return SpectrumFactory.simulate(system, nominal);
    }
}
