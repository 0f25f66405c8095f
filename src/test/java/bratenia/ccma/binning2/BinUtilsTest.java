/*
 * Tests spectral binning end to end. A flat spectrum of ones gives bin areas that depend only on
 * bin width, which lets computeBinValues be checked under total-area normalisation and with an
 * excluded region. Further tests cover splitBins cutting bins around overlapping exclusions,
 * validateBins, the bin count of BinBuilder against BinningConfig's computeNumberOfBins, and a
 * locale round trip of bin definition files. The last test drives the wizard's method page,
 * reaching its private step and fields by reflection. Evaluation activation runs once before all
 * tests, and each graphical test starts the FX toolkit itself.
 */
package bratenia.ccma.binning2;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.binning.BinDefFileIO;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.binning.wizard.BinningWizard;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.wizard.StepNavigator;
import bratenia.utils.range.DoubleRange;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.scene.control.RadioButton;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler spectral binning: bin values of a spectrum, excluded regions split away from the bins; the binning wizard's
 * method page reads the chosen custom bin file.
 */
class BinUtilsTest
{
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();   // the program's classes read the licence
    }

    /**
     * Builds a fresh spectrum for each call, so a test can't alter another's data. A width of 4000
     * Hz at 400 MHz is 10 ppm, and over 2048 points that gives 204.8 points per ppm.
     */
    private static Spectrum2 flatSpectrum()
    {
        // 400 MHz, 2048 points spanning 10 to 0 ppm
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setFreqDomainSize(2048);
        sp.setSpectralWidth(4000);
        // This line reads getPointsPerPpm, so it comes after the two setters that fix the point
        // count and the width.
        sp.setCalibPeak(sp.getCalibPeak().withPosition((10 - sp.getCalibPeak().getPhase().valueAt(sp.getPh())) * sp.getPointsPerPpm()));
        double[] data = new double[2048];
        Arrays.fill(data, 1.0);
        sp.setFrequencyData(data);
        return sp;
    }

    @Test
    void flatSpectrumGivesEqualBinsUnderTotalArea()
    {
        List<Bin> bins = List.of(new Bin("1", new DoubleRange(1, 3)), new Bin("2", new DoubleRange(3, 5)));

        // With equal-width bins on flat data, the expected 0.5 each shows that the total is taken
        // over the bins passed in, not over the whole 10 ppm. The tolerance of 0.02 covers bin
        // edges that fall between points: 2 ppm is 409.6 points.
        LinkedHashMap<Bin, Double> values = BinUtils.computeBinValues(Normalization.TOTAL_AREA, Set.of(), bins, flatSpectrum(), null, null);

        assertEquals(0.5, values.get(bins.get(0)), 0.02);
        assertEquals(0.5, values.get(bins.get(1)), 0.02);
    }

    @Test
    void excludedRegionIsLeftOutOfTheBinValue()
    {
        List<Bin> bins = List.of(new Bin("1", new DoubleRange(1, 3)), new Bin("2", new DoubleRange(3, 5)));

        // Unnormalised areas give the reference value for the excluded case.
        LinkedHashMap<Bin, Double> plain = BinUtils.computeBinValues(Normalization.NONORM_AREA, Set.of(), bins, flatSpectrum(), null, null);
        LinkedHashMap<Bin, Double> excl = BinUtils.computeBinValues(Normalization.NONORM_AREA, Set.of(new DoubleRange(1, 2)), bins,
                flatSpectrum(), null, null);

        // the excluded part is split away: bin 1 now spans 2..3 only
        assertEquals(List.of(new DoubleRange(2, 3), new DoubleRange(3, 5)),
                excl.keySet().stream().map(Bin::getRange).collect(Collectors.toList()));
        // The split bin is taken by position, since its key now has the range 2..3; the
        // LinkedHashMap keeps the bins in order.
        double bin1 = excl.entrySet().iterator().next().getValue();
        // Excluding 1..2 ppm of the 1..3 bin should leave half its area, within 5 % of the plain
        // value.
        assertEquals(plain.get(bins.get(0)) / 2, bin1, plain.get(bins.get(0)) * 0.05);
    }

    @Test
    void exclusionInsideABinSplitsItAndCoveringOneDropsIt()
    {
        // Trace: the exclusions 4.5..5.0 and 4.8..5.5 overlap and together cut 4.5..5.5 out of A,
        // leaving 4..4.5 and 5.5..6. The exclusion 6.9..8.1 covers all of B, so B is dropped.
        List<Bin> split = BinUtils.splitBins(List.of(new Bin("A", new DoubleRange(4, 6)), new Bin("B", new DoubleRange(7, 8))),
                Set.of(new DoubleRange(4.5, 5.0), new DoubleRange(4.8, 5.5), new DoubleRange(6.9, 8.1)));

        assertEquals(List.of(new DoubleRange(4, 4.5), new DoubleRange(5.5, 6)),
                split.stream().map(Bin::getRange).collect(Collectors.toList()));
        // The two pieces of A must not share a label.
        assertEquals(2, split.stream().map(Bin::getLabel).distinct().count());
    }

    @Test
    void binsOutsideTheAllowedWindowOrTooSmallAreInvalid()
    {
        assertTrue(BinUtils.validateBins(List.of(new Bin("1", new DoubleRange(1, 2)))));
        // A bin 0.00001 ppm wide counts as too small, and an empty list is also invalid.
        assertFalse(BinUtils.validateBins(List.of(new Bin("1", new DoubleRange(1, 1.00001)))));
        assertFalse(BinUtils.validateBins(List.of()));
    }

    /** The bin count the binning wizard shows for a bin size (BinningConfig.computeNumberOfBins) is the number of bins cut, the partial bin at the end included: 0.006 ppm over 0 to 10 ppm leaves 0.004 ppm, a bin of its own. */
    @Test
    void binCountForASizeIncludesThePartialBin() throws Exception
    {
        FxToolkit.start();   // the config's setters run on the graphics thread
        Constructor<BinningConfig> create = BinningConfig.class.getDeclaredConstructor();
        create.setAccessible(true);
        BinningConfig config = create.newInstance();
        // Each row holds a setter name, its parameter type and a value. getDeclaredMethod matches
        // the parameter type exactly, so the first row needs double.class, not Double.class.
        for (Object[] set : new Object[][] { { "setSizeBins", double.class, 0.006 }, { "setBinningRange", DoubleRange.class, new DoubleRange(0, 10) } })
        {
            Method setter = BinningConfig.class.getDeclaredMethod((String) set[0], (Class<?>) set[1]);
            setter.setAccessible(true);
            setter.invoke(config, set[2]);
        }
        Method count = BinningConfig.class.getDeclaredMethod("computeNumberOfBins");
        count.setAccessible(true);

        // Trace: 10 / 0.006 is 1666.67, which gives 1666 full bins covering 9.996 ppm, plus one
        // bin of 0.004 ppm, for 1667 in all.
        assertEquals(1667, BinBuilder.standardBins(0.006, new DoubleRange(0, 10), false, null, null).size());
        // invoke boxes the result and the literal is boxed to Integer, so this passes only if
        // computeNumberOfBins returns an int.
        assertEquals(1667, count.invoke(config));
    }

    /** Bin definitions saved under a comma-decimal locale (German) read back with their bounds. */
    @Test
    void binDefinitionsSavedUnderAGermanLocaleReadBack(@TempDir Path dir)
    {
        List<Bin> bins = List.of(new Bin("Lactate A", new DoubleRange(1.30, 1.35)), new Bin("Alanine", new DoubleRange(1.46, 1.49)));
        Path file = dir.resolve("bins.txt");
        // The previous default locale is saved and restored in finally, so later tests don't run
        // under German.
        Locale was = Locale.getDefault();
        try
        {
            Locale.setDefault(Locale.GERMANY);
            // Only the write runs under German. The read below runs under the restored locale, so
            // the file must not depend on the locale it was written in.
            assertTrue(BinDefFileIO.writeBinDefinitions(file, bins, null, null));
        }
        finally
        {
            Locale.setDefault(was);
        }

        // The bins are compared with equals, in list order, labels included.
        assertEquals(bins, BinDefFileIO.readBinDefinitions(file, null, null));
    }

    @Test
    void methodPageReadsTheChosenBinFile(@TempDir Path dir) throws Exception
    {
        List<Bin> bins = List.of(new Bin("Alanine", new DoubleRange(1.46, 1.49)));
        Path file = dir.resolve("bins.txt");
        assertTrue(BinDefFileIO.writeBinDefinitions(file, bins, null, null));
        FxToolkit.start();
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // the window lists the library
        while (LauncherService.getInstance().getActions() == null)   // the window's module menu lists them
            Thread.sleep(50);
        BinningWizard wizard = new BinningWizard(onFx(ProfilerWindow::new));
        // The step is looked up by its name, and the class of the page is loaded by name.
        Method step = StepNavigator.class.getDeclaredMethod("getStep", String.class);
        Class<?> type = Class.forName("bratenia.ccma.binning.wizard.ChooseMethodStep");
        Field radio = type.getDeclaredField("customRadio"), chooser = type.getDeclaredField("customFileChooser");
        for (AccessibleObject o : new AccessibleObject[] {step, radio, chooser})
            o.setAccessible(true);
        Object page = step.invoke(wizard.getStepper(), "chooseMethodStep");
        FileField field = (FileField) chooser.get(page);

        onFx(() -> {   // the user takes custom bins and picks the bin file in the page's field
            ((RadioButton) radio.get(page)).fire();
            field.getSelectedPaths().add(file);
            // Firing an ActionEvent on the field lets its handlers pick up the path just added to
            // its selection.
            field.fireEvent(new ActionEvent(field, field));
            return null;
        });
        // The model may change only after the event has been handled, so the test polls for up to
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && !bins.equals(wizard.getModel().getCustomBins()); i++)
            Thread.sleep(50);
        assertEquals(bins, wizard.getModel().getCustomBins());
    }
}
