/*
 * Takes zero- and first-order phase values in radians as text and builds a Phasing filter once
 * both have parsed.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class PhaseSpec extends ComponentSpec
{
    /**
     * Null stands for an unset or unparsable phase, so the checks below are plain null tests.
     */
    private static final Double nullPhase = null;

    private Double zeroPhaseRad;
    private Double firstPhaseRad;

    public PhaseSpec()
    {
        zeroPhaseRad = nullPhase;
        firstPhaseRad = nullPhase;
    }

    @Override
    public boolean isValid()
    {
        boolean valid = true;

        // Both phases must be present; either one missing fails the spec.
        if (zeroPhaseRad == nullPhase || firstPhaseRad == nullPhase)
        {
            Log.logObject(" * bad phase components");
            valid = false;
        }

        return valid;
    }

    public final void setZeroPhaseRad(String phase0RadStr)
    {
        try
        {
            this.zeroPhaseRad = Double.parseDouble(phase0RadStr);
        }
        catch (NumberFormatException nfe)
        {
            // A bad value resets the field, so it overwrites an earlier good one.
            this.zeroPhaseRad = nullPhase;
        }
    }

    public final void setFirstPhaseRad(String phase1RadStr)
    {
        try
        {
            this.firstPhaseRad = Double.parseDouble(phase1RadStr);
        }
        catch (NumberFormatException nfe)
        {
            this.firstPhaseRad = nullPhase;
        }
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        assert (isValid());
        // Both Doubles are unboxed here, which needs the non-null state that isValid checks.
        return new Phasing(zeroPhaseRad, firstPhaseRad);
    }
}
