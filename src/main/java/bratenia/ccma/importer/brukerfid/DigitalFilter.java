package bratenia.ccma.importer.brukerfid;

import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;
import bratenia.utils.math.FastFourierTransform;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Removes the group delay that Bruker's digital (oversampling) filter puts at the start of an FID.
 * The delay, in points, is GRPDLY when the acquisition gives it, otherwise it is looked up from
 * DECIM and DSPFVS. The FID is shifted earlier by that many (possibly fractional) points through a
 * linear phase in the frequency domain.
 */
final class DigitalFilter
{
    private DigitalFilter()
    {
    }

    /**
     * Corrects the FID in place. Any parameter may be null; nothing is done when the delay cannot
     * be found or the data was acquired with an analog filter (DIGMOD 0).
     */
    static void correct(final Complex[] fid, final Double aqMod, final Double digMod, final Double dqdMode,
                        final Double grpdly, final Double decim, final Double dspfvs)
    {
        // A null DIGMOD is not taken as analog, so the correction still runs when that record is
        // absent.
        if (fid == null || fid.length == 0 || (digMod != null && digMod == 0))
        {
            return;
        }
        final double delay = groupDelay(grpdly, decim, dspfvs);
        // groupDelay returns 0 when no delay is found, and a GRPDLY of 0 or less never reaches
        // here. So this only skips uncorrectable data.
        if (delay <= 0)
        {
            return;
        }
        Log.logObject("Digital filter correction (AQ_mod " + aqMod + ", DQDMODE " + dqdMode + "): " + delay + " points");

        final int n = fid.length;
        FastFourierTransform.forward(fid);
        for (int k = 0; k < n; ++k)
        {
            // Signed frequency index, so the shift is the same for positive and negative frequencies.
            final int kk = k < n / 2 ? k : k - n;
            // The phase grows linearly with frequency. For delay 0.5 and n = 8, bin 2 turns by π/4
            // and bin -4 by -π/2.
            final double angle = 2 * Math.PI * delay * kk / n;
            fid[k] = fid[k].multiply(new Complex(Math.cos(angle), Math.sin(angle)));
        }
        FastFourierTransform.inverse(fid);
    }

    /**
     * @return The group delay in points, or 0 if unknown.
     */
    static double groupDelay(final Double grpdly, final Double decim, final Double dspfvs)
    {
        // A positive GRPDLY takes precedence. Zero or negative counts as absent and falls back to
        // the table.
        if (grpdly != null && grpdly > 0)
        {
            return grpdly;
        }
        if (decim == null || dspfvs == null)
        {
            return 0;
        }
        // Both keys are truncated: a DSPFVS of 10.9 looks up table 10. An unlisted version or
        // decimation gives 0, so no correction.
        final Map<Integer, Double> table = TABLES.get(dspfvs.intValue());
        final Double value = table == null ? null : table.get(decim.intValue());
        return value == null ? 0 : value;
    }

    /** Group delays by DSPFVS (firmware version) and DECIM (decimation factor). */
    private static final Map<Integer, Map<Integer, Double>> TABLES = ImmutableMap.of(
        10, ImmutableMap.<Integer, Double>builder()
            .put(2, 44.75).put(3, 33.5).put(4, 66.625).put(6, 59.0833).put(8, 68.5625).put(12, 60.375)
            .put(16, 69.5313).put(24, 61.0208).put(32, 70.0156).put(48, 61.3438).put(64, 70.2578)
            .put(96, 61.5052).put(128, 70.3789).put(192, 61.5859).put(256, 70.4395).put(384, 61.6263)
            .put(512, 70.4697).put(768, 61.6465).put(1024, 70.4849).put(1536, 61.6566).put(2048, 70.4924)
            .build(),
        11, ImmutableMap.<Integer, Double>builder()
            .put(2, 46.0).put(3, 36.5).put(4, 48.0).put(6, 50.1667).put(8, 53.25).put(12, 69.5)
            .put(16, 72.25).put(24, 70.1667).put(32, 72.75).put(48, 70.5).put(64, 73.0)
            .put(96, 70.6667).put(128, 72.5).put(192, 71.3333).put(256, 72.25).put(384, 71.6667)
            .put(512, 72.125).put(768, 71.8333).put(1024, 72.0625).put(1536, 71.9167).put(2048, 72.0313)
            .build(),
        12, ImmutableMap.<Integer, Double>builder()
            .put(2, 46.311).put(3, 36.53).put(4, 47.87).put(6, 50.229).put(8, 53.289).put(12, 69.551)
            .put(16, 71.6).put(24, 70.184).put(32, 72.138).put(48, 70.528).put(64, 72.348)
            .put(96, 70.7).put(128, 72.524)
            .build());
}
