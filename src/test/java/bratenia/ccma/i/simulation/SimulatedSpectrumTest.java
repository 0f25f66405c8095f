/*
 * Builds two spin systems, loads them into a Spin Simulator created on the FX thread, and finds
 * the highest point of the resulting spectrum in a window around each expected shift. The line
 * positions must match 3.0 and 7.0 ppm, and the ratio of their heights must match the intensity of
 * 2.0 set on the second system. Results leave the FX lambda through arrays, since locals it
 * captures cannot be reassigned.
 */
package bratenia.ccma.i.simulation;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spin Simulator: the spectrum it shows without a data set holds the lines of its spin systems. */
class SimulatedSpectrumTest
{
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
        // Waits without a time limit until the launcher has its actions, before any simulator is
        // built.
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
    }

    @Test
    void simulatedSpectrumHoldsTheLinesOfTheSpinSystems()
    {
        BoundedSpinSystemCollection systems = new BoundedSpinSystemCollection();
        // The first system takes a spin at 3.0; a second system is added, given intensity 2.0, and
        // its spin is set at 7.0.
        systems.addSpinDefinition(0, 0, 1, 3.0, 1.0);
        systems.addSpinSystem(-1);
        systems.setIntensity(1, 2.0);
        systems.addSpinDefinition(1, 0, 1, 7.0, 1.0);

        double[][] found = new double[2][];
        Simulator[] simulator = new Simulator[1];
        // The simulator is created on the FX thread and kept in a one-element array, because a
        // lambda cannot assign a local.
        FxThread.runNowOrWait(() -> simulator[0] = new Simulator());
        FxThread.runNowOrWait(() -> {
            simulator[0].getModel().setSpinSystem(systems);
            Spectrum2 spectrum = simulator[0].getModel().getSpectrum();
            assertNotNull(spectrum.getData(), "the simulated spectrum has no data");
            double[] data = spectrum.getData();
            found[0] = maximum(spectrum, data, 2.5, 3.5);
            found[1] = maximum(spectrum, data, 6.5, 7.5);
        });
        assertEquals(3.0, found[0][0], 0.01, "line of the first system");
        assertEquals(7.0, found[1][0], 0.01, "line of the second system");
        // With intensity 2.0 on the second system and none set on the first, the height ratio must
        // be 2.0 within 0.02.
        assertEquals(2.0, found[1][1] / found[0][1], 0.02, "heights follow the intensities");
    }

    /** @return {ppm, height} of the highest point between two shifts */
    private static double[] maximum(Spectrum2 spectrum, double[] data, double lowPpm, double highPpm)
    {
        // The high ppm bound gives the start point and the low bound the end point, so the loop
        // assumes the point index grows as ppm falls.
        int from = (int) spectrum.convert(Unit.PPM, Unit.PTS, highPpm);
        int to = (int) spectrum.convert(Unit.PPM, Unit.PTS, lowPpm);
        // The comparison is strict, so on a tie the earliest point wins.
        int best = from;
        for (int i = from; i <= to; i++)
        {
            if (data[i] > data[best])
                best = i;
        }
        return new double[] {spectrum.convert(Unit.PTS, Unit.PPM, best), data[best]};
    }
}
