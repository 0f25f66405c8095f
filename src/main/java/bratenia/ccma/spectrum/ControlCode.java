package bratenia.ccma.spectrum;

/**
 * How {@link SpectrumBuilder} simulates the spectrum of a spin system.
 */
public enum ControlCode {
    /**
     * Exact simulation ({@link SpinSimulator}) when the spin system allows it: no extra
     * splittings and at most {@link SpectrumBuilder#MAX_EXACT_SPINS} spins; first-order
     * simulation ({@link SpectrumFactory}) otherwise.
     */
    DC1
}
