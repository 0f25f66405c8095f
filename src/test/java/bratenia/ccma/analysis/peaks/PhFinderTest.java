/*
 * Builds a 400 MHz spectrum from three Lorentzian lines (a reference at 0 ppm and the pair at 7.20
 * and 8.00 ppm) and checks that PhFinder.detectPh reads pH 7.44 from it, within 0.01.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.model.config.Spectrum2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The pH calibration's Auto: imidazole's pair of lines (7.20 and 8.00 ppm) gives the spectrum's pH. */
class PhFinderTest
{
    @Test
    void imidazolePairGivesPh() throws Exception
    {
        EvaluationActivation.ensure();
        int n = 32768;
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setSpectralWidth(20 * 400);
        sp.setFreqDomainSize(n);
        sp.setCalibPeak(sp.getCalibPeak().withPosition(14.78 * sp.getPointsPerPpm()));     // DSS at 0 ppm
        // Each row is the centre in ppm, the height, and the full width at half height in Hz.
        double[][] lines = {{0.0, 120000, 1.0}, {7.20, 50000, 2.0}, {8.00, 25000, 2.0}};
        double[] data = new double[n];
        for (int i = 0; i < n; i++)
        {
            double ppm = sp.pointToPpm(i);
            for (double[] line : lines)
            {
                // Multiplying by 400 turns ppm into Hz at 400 MHz. For example, 0.0025 ppm from
                // the 7.20 line is 1 Hz, so x = 1 and that point gets 25000, half of the line's
                // height.
                double x = (ppm - line[0]) * 400 / (line[2] / 2);     // half widths from the centre
                data[i] += line[1] / (1 + x * x);
            }
        }
        sp.setFrequencyData(data);

        assertEquals(7.44, PhFinder.detectPh(sp).getValue(), 0.01);
    }
}
