package bratenia.ccma.spectrum;

/**
 * How {@link SpectrumBuilder} simulates the spectrum of a spin system.
 */
public enum ControlCode {
    /**
     * First-order simulation ({@link SpectrumFactory}): each proton of a spin definition gets the
     * same lines, as the readers of a simulation merge them.
     */
    DC1
}
