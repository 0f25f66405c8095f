package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.model.config.Spectrum;

import com.google.common.base.Preconditions;

/**
 * The stored description of one processing effect of a spectrum, from which the effect is built.
 */
public abstract class ComponentSpec
{
    /**
     * @return whether the description is complete, so that the effect can be built
     */
    abstract boolean isValid();

    /**
     * @param spectrum the spectrum the effect is for
     * @return the effect
     */
    abstract CorrectionFilter toModel(Spectrum spectrum);

    /**
     * Builds the effect.
     *
     * @param spectrum the spectrum the effect is for
     * @return the effect
     * @throws IllegalStateException if the description is not valid
     */
    public final CorrectionFilter build(Spectrum spectrum)
    {
        // Checked here, so subclasses' toModel can assume a complete description.
        Preconditions.checkState(isValid(), "invalid effect description");
        return toModel(spectrum);
    }
}
