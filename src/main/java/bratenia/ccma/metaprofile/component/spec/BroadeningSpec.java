/*
 * Holds a line broadening constant in hertz parsed from text and builds a LineBroadening filter
 * from it and the spectrum's spectral width.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class BroadeningSpec extends ComponentSpec
{
    private double broadeningConstantHz;

    public BroadeningSpec()
    {
        broadeningConstantHz = -1;
    }

    @Override
    public boolean isValid()
    {
        boolean valid = true;

        // -1 marks unset or unparsable input; any other value at or below zero, such as "0", is
        // rejected too.
        if (broadeningConstantHz == -1 || broadeningConstantHz <= 0)
        {
            Log.logObject(" * bad broadening constant");
            valid = false;
        }

        return valid;
    }

    public void setBroadeningConstantHz(String broadeningConstantStr)
    {
        try
        {
            this.broadeningConstantHz = Double.parseDouble(broadeningConstantStr);
        }
        catch (NumberFormatException nfe)
        {
            this.broadeningConstantHz = -1;
        }
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        assert (isValid());
        // Spectral width comes from the spectrum passed in, not from this spec.
        return new LineBroadening(broadeningConstantHz, spectrum.getSpectralWidth());
    }
}
