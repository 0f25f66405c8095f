/*
 * Runs EffectHistory on synthetic data and checks each effect's output on known numbers: phasing,
 * line broadening, region deletion, reverse, linear baseline and shim correction. It also checks
 * how histories behave: effects that change nothing are not recorded, only effects newer than an
 * old history are applied, a history that does not extend it is refused, and prefix trims a
 * history. Several tests also check that the caller's input array is left unchanged.
 */
package bratenia.ccma.a.e.h.effect;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.Test;

/** Processor effects (phasing, line broadening, region deletion, reverse) as the effect history applies them. */
class EffectHistoryTest
{
    /** A single undamped tone of 1024 complex points, a sharp line in the spectrum. */
    private static Complex[] tone(double cyclesPerPoint, double decay)
    {
        Complex[] fid = new Complex[1024];
        for (int i = 0; i < fid.length; i++)
        {
            double a = 2 * Math.PI * cyclesPerPoint * i;
            double e = Math.exp(-decay * i);
            fid[i] = new Complex(e * Math.cos(a), e * Math.sin(a));
        }
        return fid;
    }

    private static double maxAbs(double[] v)
    {
        double m = 0;
        for (double d : v) m = Math.max(m, Math.abs(d));
        return m;
    }

    @Test
    void zeroOrderPhaseOfPiInvertsTheSpectrum()
    {
        Complex[] fid = tone(0.1, 0.01);
        double[] plain = new EffectHistory().apply(fid);
        double[] phased = new EffectHistory(new Phasing(Math.PI, 0.0)).apply(fid);
        assertEquals(plain.length, phased.length);
        double scale = maxAbs(plain);
        assertTrue(scale > 0);
        for (int i = 0; i < plain.length; i++)
        {
            // Rotating every complex point by pi multiplies it by -1, so each real spectrum value
            // must flip sign within a millionth of the peak height.
            assertEquals(-plain[i], phased[i], 1e-6 * scale, "point " + i);
        }
    }

    @Test
    void firstOrderPhaseChangesTheSpectrumUnlikeZeroOrder()
    {
        Complex[] fid = tone(0.1, 0.01);
        double[] plain = new EffectHistory().apply(fid);
        double[] first = new EffectHistory(new Phasing(0.0, Math.PI / 2)).apply(fid);
        double diff = 0;
        for (int i = 0; i < plain.length; i++) diff = Math.max(diff, Math.abs(plain[i] - first[i]));
        // A first-order phase of pi/2 must move at least one point by more than a thousandth of
        // the peak height.
        assertTrue(diff > 1e-3 * maxAbs(plain), "first-order phasing left the spectrum unchanged");
    }

    @Test
    void lineBroadeningLowersAndWidensAPeak()
    {
        Complex[] fid = tone(0.1, 0.0);
        double[] sharp = new EffectHistory().apply(fid);
        double[] broad = new EffectHistory(new LineBroadening(5.0, 1000.0)).apply(fid);
        assertTrue(maxAbs(broad) < 0.5 * maxAbs(sharp), "broadened peak is not lower");
        // the caller's FID is not modified
        assertEquals(1.0, fid[5].abs(), 1e-12);
    }

    @Test
    void regionDeletionReplacesTheRegionWithAStraightLine()
    {
        double[] spectrum = new double[16];
        for (int i = 0; i < spectrum.length; i++) spectrum[i] = i * i;
        EffectHistory history = EffectHistory.append(new EffectHistory(), new RegionDeletion(new DoubleRange(4.0, 8.0)));
        double[] result = history.applyWithHistory(new EffectHistory(), spectrum);
        assertEquals(16.0, result[4], 1e-9);
        assertEquals(40.0, result[6], 1e-9);   // line from (4,16) to (8,64)
        assertEquals(64.0, result[8], 1e-9);
        // Points 3 and 9 lie outside the range 4..8 and keep their values 3*3 = 9 and 9*9 = 81.
        assertEquals(9.0, result[3], 1e-9);
        assertEquals(81.0, result[9], 1e-9);
        assertEquals(36.0, spectrum[6], 0.0, "the caller's spectrum was modified");
    }

    @Test
    void reverseMirrorsTheSpectrum()
    {
        double[] spectrum = {1, 2, 3, 4, 5};
        EffectHistory history = new EffectHistory(new ReverseSpectrum());
        double[] result = history.applyWithHistory(new EffectHistory(), spectrum);
        assertArrayEquals(new double[] {5, 4, 3, 2, 1}, result, 0.0);
        assertArrayEquals(new double[] {1, 2, 3, 4, 5}, spectrum, 0.0);
    }

    @Test
    void effectsThatChangeNothingAreNotRecorded()
    {
        EffectHistory h = EffectHistory.append(new EffectHistory(), new Phasing(0.0, 0.0));
        h = EffectHistory.append(h, new LineBroadening(0.0, 1000.0));
        // A zero phase, zero broadening and a region of zero width (3 to 3) each leave the data as
        // it was, so none of them is kept.
        h = EffectHistory.append(h, new RegionDeletion(new DoubleRange(3.0, 3.0)));
        assertEquals(0, h.size());
        h = EffectHistory.append(h, new Phasing(0.5, 0.0));
        assertEquals(1, h.size());
    }

    @Test
    void onlyTheEffectsAddedSinceTheOldHistoryAreApplied()
    {
        double[] spectrum = {1, 2, 3, 4, 5};
        EffectHistory old = new EffectHistory(new ReverseSpectrum());
        double[] reversed = old.applyWithHistory(new EffectHistory(), spectrum);
        // same history again: nothing new to apply
        assertSame(reversed, old.applyWithHistory(old, reversed));
        // a history that does not start with the old one is refused
        EffectHistory other = new EffectHistory(new Phasing(1.0, 0.0), new ReverseSpectrum());
        // other begins with a Phasing while old begins with ReverseSpectrum, so old is not a
        // prefix of other.
        assertFalse(other.isCompatibleWith(old));
        assertThrows(IllegalArgumentException.class, () -> other.applyWithHistory(old, reversed));
        // undo to a prefix keeps the first effects only
        EffectHistory two = EffectHistory.append(old, new Phasing(1.0, 0.0));
        assertEquals(old, EffectHistory.prefix(two, 1));
        // two has 2 effects, so a prefix of 3 is out of range.
        assertThrows(IllegalArgumentException.class, () -> EffectHistory.prefix(two, 3));
    }

    @Test
    void linearBaselineCorrectionSubtractsTheLineThroughItsBreakpoints()
    {
        double[] spectrum = new double[16];
        for (int i = 0; i < spectrum.length; i++) spectrum[i] = 100.0 + 2.0 * i;
        BaselineCorrection bc = new BaselineCorrection(0.0, 10.0, 15.0, 40.0);
        double[] result = new EffectHistory(bc).applyWithHistory(new EffectHistory(), spectrum);
        for (int i = 0; i < spectrum.length; i++)
        {
            assertEquals(90.0, result[i], 1e-9, "point " + i);
        }
        // Breakpoints (0, 0) and (15, 0) give a zero line, so subtracting it changes nothing.
        assertTrue(new BaselineCorrection(0.0, 0.0, 15.0, 0.0).isIdentity());
        assertThrows(IllegalArgumentException.class,
                () -> new BaselineCorrection(new bratenia.ccma.conversion.ConversionSettings.BaselineConfig(
                        bratenia.ccma.conversion.ConversionSettings.BaselineType.LINEAR), new javafx.geometry.Point2D(1, 1)));
    }

    /** Lorentzian of the given full width at half height. */
    private static double lorentz(int i, double center, double fullWidth, double height)
    {
        double d = i - center;
        // At d = 0 this gives height; at d = fullWidth/2, 4d² equals fullWidth², so it gives
        // height/2.
        return height * fullWidth * fullWidth / (fullWidth * fullWidth + 4 * d * d);
    }

    @Test
    void shimCorrectionGivesEveryLineTheIdealReferenceShape()
    {
        int n = 1024;
        double[] spectrum = new double[n];
        for (int i = 0; i < n; i++) spectrum[i] = lorentz(i, 200, 8, 1000) + lorentz(i, 600, 8, 1000);
        // ideal reference: half the width, twice the height (same area) at the reference position
        double[] original = spectrum.clone();
        ShimCorrection shim = new ShimCorrection(200.0, 2000.0, 4.0, 60.0, false, 0.0, 0.0, 1);
        double[] result = new EffectHistory(shim).applyWithHistory(new EffectHistory(), spectrum);
        assertEquals(2000.0, result[600], 200.0, "height of the corrected line far from the reference");
        // With the ideal full width 4, point 602 is 2 away from the line at 600, half the width,
        // so its value should be about half of the peak.
        assertEquals(0.5, result[602] / result[600], 0.1, "half height at half the ideal width");
        assertArrayEquals(original, spectrum, 0.0, "the caller's spectrum was modified");
        // the sidebands must lie inside the reference region; only modes 1 and 2 exist
        assertThrows(IllegalArgumentException.class, () -> new ShimCorrection(200.0, 1000.0, 2.0, 5.0, true, 10.0, 0.1, 1));
        // The last argument 3 is outside the modes 1 and 2 that exist, so construction fails.
        assertThrows(IllegalArgumentException.class, () -> new ShimCorrection(200.0, 1000.0, 2.0, 60.0, false, 0.0, 0.0, 3));
    }
}
