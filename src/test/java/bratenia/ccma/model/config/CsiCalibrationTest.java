/*
 * Checks that the calibration peak pins the ppm axis. The point at the peak's position reads the
 * shift its phase gives at the spectrum's pH. Moving the peak shifts the whole axis by as many
 * points, and a pH-dependent indicator moves that reading when the pH changes.
 */
package bratenia.ccma.model.config;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.Concentration;
import bratenia.utils.expression.Expression;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Processor CSI and pH calibration: the calibration peak fixes the ppm axis of the spectrum. */
class CsiCalibrationTest
{

    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
    }
    private static Spectrum2 spectrum()
    {
        Spectrum2 s = Spectrum2.withFrequency(600.0);
        s.setSpectralWidth(7200.0);
        s.setFrequencyPoints(65536);
        return s;
    }

    @Test
    void csiPeakPositionIsWhereTheAxisReadsTheIndicatorShift()
    {
        Spectrum2 s = spectrum();
        CalibrationPeak peak = s.getCalibration().withPosition(30000.0);
        s.setCalibration(peak);
        double reference = peak.getPhase().valueAt(s.getPh());
        assertEquals(reference, s.convert(Unit.PTS, Unit.PPM, 30000.0), 1e-9);

        // moving the CSI peak by 120 points moves the whole axis with it
        s.setCalibration(peak.withPosition(30120.0));
        assertEquals(reference, s.convert(Unit.PTS, Unit.PPM, 30120.0), 1e-9);
        // Hz per point divided by MHz gives ppm per point: 7200 / 65536 ≈ 0.1099 Hz, and / 600 ≈
        // 0.000183 ppm, so 120 points ≈ 0.022 ppm.
        double ppmPerPoint = 7200.0 / 65536 / 600.0;
        // Point 30000 now lies 120 points below the peak and reads a higher ppm, because ppm rises
        // as the point index falls.
        assertEquals(reference + 120 * ppmPerPoint, s.convert(Unit.PTS, Unit.PPM, 30000.0), 1e-9);
        // and point/ppm conversions invert each other
        assertEquals(12345.0, s.convert(Unit.PPM, Unit.PTS, s.convert(Unit.PTS, Unit.PPM, 12345.0)), 1e-6);
    }

    @Test
    void phDependentIndicatorShiftsTheAxisWithThePh()
    {
        // The indicator's shift is 7.0 + 0.1 × pH; the two other expressions are held at the
        // constant 1.0.
        RefCsi imid = RefCsiFactory.create("pH-test indicator", Concentration.ofMmol(0.5),
                Expression.parse("7.0 + 0.1 * ph"), Expression.fromNumber(1.0), Expression.fromNumber(1.0));
        Spectrum2 s = spectrum();
        s.setCalibration(s.getCalibration().withPhase(imid).withPosition(20000.0));
        s.setPh(new PhValue(6.0));
        // 7.0 + 0.1 × 6.0 = 7.6 ppm at the peak's point; at pH 8 the same point reads 7.0 + 0.8 =
        // 7.8.
        assertEquals(7.6, s.convert(Unit.PTS, Unit.PPM, 20000.0), 1e-9);
        s.setPh(new PhValue(8.0));
        assertEquals(7.8, s.convert(Unit.PTS, Unit.PPM, 20000.0), 1e-9);
    }
}
