/*
 * Spec with no settings that always passes validation and builds a ReverseSpectrum filter,
 * ignoring the spectrum it is given.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class NullSpec extends ComponentSpec
{
    public NullSpec()
    {
    }

    @Override
    boolean isValid()
    {
        return true;
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        return new ReverseSpectrum();
    }
}
