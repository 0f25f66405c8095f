/*
 * Checks batch editing in the profiler at two levels: the static CSI-width and ERETIC helpers of
 * BatchEditTask, run on synthetic spectra built by spectrum(), and the batch wizard pages, built
 * by reflection on the FX thread through onFx and then driven by firing their controls or setting
 * their model. Page work that finishes in the background is awaited by polling the BatchSettings
 * model in 50 ms steps up to a fixed limit. All tests share the LibraryDatabase singleton set up
 * once in library(), so compounds added by one test stay for the others; random UUIDs keep them
 * apart.
 */
package bratenia.ccma.batch;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.batch.wizard.BatchSettings;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.FidMerger;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler batch CSI line width (from the selected cluster) and ERETIC correction, as BatchEditTask applies them
 * to each file: the CSI takes the width fitted on the cluster's peak; the ERETIC peak's area gives the factor
 * that the profile's concentrations are scaled by. The batch edit wizard's operation page checks the scale only for
 * the scaling operation; the profile import wizard's file page reads the chosen file, and the batch wizards' files
 * page scans the chosen files. The batch edit compounds page installs a missing reference pack on entering; in the
 * profile import it keeps the options the user set, and the import merges the chosen profile as they say. The
 * autofit configuration page gives the locked compounds of the chosen spectrum the tolerance in its field.
 */
class BatchCsiEreticTest
{
    /**
     * Runs once for the class; the later tests add compounds to the library and read its compound
     * sets, so it must report OK before any of them runs.
     */
    @BeforeAll
    static void library() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
    }

    /** A 400 MHz spectrum spanning 10 to 0 ppm holding one Lorentzian peak. */
    private static Spectrum2 spectrum(Peak peak)
    {
        // 4000 Hz at 400 MHz spans 10 ppm, so 16384 points give 4.096 points per Hz and 1638.4
        // points per ppm, the scales the tests read back through getPtsPerHz and toPoint.
        int n = 16384;
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setFreqDomainSize(n);
        sp.setSpectralWidth(4000);
        // The calibration peak's position is set from 10 ppm less the calibration phase's value at
        // the spectrum's ph, times points per ppm, so that ppm positions line up with the 10-to-0
        // range the tests aim at.
        sp.setCalibPeak(sp.getCalibPeak().withPosition((10 - sp.getCalibPeak().getPhase().valueAt(sp.getPh())) * sp.getPointsPerPpm()));
        double[] data = new double[n];
        for (int i = 0; i < n; i++)
        {
            // x counts the distance from the peak in half-widths, so width is the full width at
            // half height in points: for width 8, the point 4 away gives x = 1 and half the
            // amplitude.
            double x = (i - peak.position) / (peak.width / 2);
            data[i] = peak.amplitude / (1 + x * x);
        }
        // Only the one noiseless peak is stored, so fitted widths and areas come back close to
        // what was put in, which the tolerances below rely on.
        sp.setFrequencyData(data);
        return sp;
    }

    @Test
    void csiTakesTheLineWidthOfTheSelectedCluster()
    {
        // A zero-amplitude peak gives an empty spectrum with the same geometry as every other
        // spectrum built here; it is only used for its unit conversions.
        Spectrum2 probe = spectrum(Peak.create(0, 0, 1));
        // 2 Hz expressed in points, about 8.19 with 4.096 points per Hz; this is the width the CSI
        // should end up with.
        double widthPts = 2.0 * probe.getPtsPerHz();
        Spectrum2 sp = spectrum(Peak.create(100.0, probe.toPoint(8.45), widthPts));
        Compound formate = new Compound(UUID.randomUUID(), System.currentTimeMillis(), "Formate batch");
        formate.addCluster();
        // The cluster's single peak is placed with the expression 8.45, the same ppm as the
        // spectrum's peak, so the cluster fit finds that peak.
        formate.insertPeak(0, 0, Expression.parse("8.45"), Expression.parse("1"), Expression.parse("1"));
        assertTrue(LibraryDatabase.getInstance().addCompound(formate, null));

        // The helper returns true once it has fitted the cluster and written the width into the
        // spectrum's CSI; the width is then allowed a 5% error.
        assertTrue(BatchEditTask.csiWidthFromCluster(new MetaProfile(), sp, new ClusterKey(formate.getKey(), 0)));
        assertEquals(widthPts, sp.getCsi().getWidth(), 0.05 * widthPts);
    }

    @Test
    void ereticFactorTurnsTheCsiScaleIntoTheEreticOne()
    {
        Spectrum2 probe = spectrum(Peak.create(0, 0, 1));
        // 1.5 Hz in points, about 6.14, for the ERETIC peak.
        double width = 1.5 * probe.getPtsPerHz();
        // the ERETIC peak's area stands for 2 mM against the CSI; it is said to be 68.9 mM
        Peak eretic = Peak.create(2 * probe.getStandardArea() / RangeFactory.peakArea(1, width), probe.toPoint(9.0), width);
        Spectrum2 sp = spectrum(eretic);

        // The range 8.98 to 9.02 ppm brackets the peak at 9.0; the factor is the stated 68.9 mM
        // over the 2 mM measured against the CSI, 34.45, within 2%.
        double factor = BatchEditTask.ereticFactor(sp, new DoubleRange[] {new DoubleRange(8.98, 9.02)}, 68.9);
        assertEquals(68.9 / 2, factor, 0.02 * 68.9 / 2);
        // A range at 5 ppm holds no peak, and the helper answers NaN rather than a number, which
        // callers have to test with isNaN.
        assertTrue(Double.isNaN(BatchEditTask.ereticFactor(sp, new DoubleRange[] {new DoubleRange(4.98, 5.02)}, 68.9)));
    }

    @Test
    void operationPageLetsANonScalingOperationPassWithANeutralScale() throws Exception
    {
        // The model's constructor and setters are not public, so they and the page class are
        // reached by reflection and opened with setAccessible.
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Method scale = BatchSettings.class.getDeclaredMethod("setScaleAmount", double.class);
        Method operation = BatchSettings.class.getDeclaredMethod("setOperation", BatchSettings.Operation.class);
        Constructor<?> page = Class.forName("bratenia.ccma.batch.wizard.OperationChoiceStep").getConstructor(Wizard.class);
        for (AccessibleObject o : new AccessibleObject[] {model, scale, operation, page})
            o.setAccessible(true);
        BatchSettings settings = model.newInstance();
        scale.invoke(settings, 1.0);
        // A scale of 1.0 changes nothing; with the STAR operation the page still counts as
        // complete.
        operation.invoke(settings, BatchSettings.Operation.STAR);
        // The owner stage is made through onFx because JavaFX stages may only be created on the FX
        // application thread.
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Batch edit", false, onFx(ManagedStage::new));
        WizardPage<?> step = onFx(() -> (WizardPage<?>) page.newInstance(wizard));

        assertTrue(step.isComplete());
        // The operation is changed after the page was built, so the page has to follow the model:
        // the same 1.0 scale now makes the scaling operation incomplete.
        operation.invoke(settings, BatchSettings.Operation.SCALE_CONC);
        assertFalse(step.isComplete());
    }

    @Test
    void importProfilePageReadsTheChosenFile() throws Exception
    {
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Constructor<?> page = Class.forName("bratenia.ccma.batch.wizard.ImportProfileStep")
                .getConstructor(ProfilerWindow.class, Wizard.class);
        model.setAccessible(true);
        page.setAccessible(true);
        ProfilerWindow window = profilerWindow();
        BatchSettings settings = model.newInstance();
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Import Profile", false, window.getStage());
        WizardPage<?> step = onFx(() -> (WizardPage<?>) page.newInstance(window, wizard));
        // Resolved against the working directory, so the test must run from the project root where
        // resources/welcome lies.
        Path chosen = Paths.get("resources/welcome/profiler.cnx");

        choose(step, chosen);
        // The page reads the file off the calling thread; this waits up to 200 × 50 ms, 10
        // seconds, for the profile list to fill.
        for (int i = 0; i < 200 && settings.getBatchProfiles().isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, settings.getBatchProfiles().size());   // its one profile, which holds no concentrations yet
        // Besides its profiles, the chosen path itself is kept in the model as the source profile.
        assertEquals(chosen, settings.getSourceProfile());
    }

    @Test
    void compoundsPageInstallsTheMissingReferencePack() throws Exception
    {
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Method setSrc = BatchSettings.class.getDeclaredMethod("setCompoundSrc", CompoundSet.class);
        Method getSrc = BatchSettings.class.getDeclaredMethod("getCompoundSrc");
        Constructor<?> missing = Class.forName("bratenia.ccma.batch.wizard.BatchSettings$MissingCompoundSet")
                .getDeclaredConstructor(Integer.class);
        Class<?> pageClass = Class.forName("bratenia.ccma.batch.wizard.CompoundsStep");
        Constructor<?> page = pageClass.getDeclaredConstructor(Wizard.class);
        Method onEnter = pageClass.getDeclaredMethod("onEnter");
        for (AccessibleObject o : new AccessibleObject[] {model, setSrc, getSrc, missing, page, onEnter})
            o.setAccessible(true);
        BatchSettings settings = model.newInstance();
        // The MissingCompoundSet stands in the model for a set the library lacks until the page
        // replaces it.
        setSrc.invoke(settings, missing.newInstance(600));   // the source page chose 600 MHz, whose pack is not installed
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Batch edit", false, onFx(ManagedStage::new));
        WizardPage<?> step = onFx(() -> (WizardPage<?>) page.newInstance(wizard));

        onFx(() -> onEnter.invoke(step));   // the wizard enters the page
        // Waits up to 400 × 50 ms, 20 seconds, while the model's source is still a
        // MissingCompoundSet, since the installation runs in the background.
        for (int i = 0; i < 400 && missing.getDeclaringClass().isInstance(getSrc.invoke(settings)); i++)
            Thread.sleep(50);
        // The library's compound sets are read on the FX thread; the model must now hold the same
        // set the library lists for 600 MHz.
        assertEquals(onFx(() -> LibraryDatabase.getCompoundSets().getSetAt(600)), getSrc.invoke(settings));
    }

    @Test
    void filesPageScansTheChosenFiles() throws Exception
    {
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Constructor<?> page = Class.forName("bratenia.ccma.batch.wizard.ChooseFilesStep")
                .getConstructor(ProfilerWindow.class, Wizard.class, String.class);
        model.setAccessible(true);
        page.setAccessible(true);
        ProfilerWindow window = profilerWindow();
        BatchSettings settings = model.newInstance();
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Batch Auto-Fit", false, window.getStage());
        WizardPage<?> step = onFx(() -> (WizardPage<?>) page.newInstance(window, wizard, "Files"));

        // Same path as the import test; the files page scans it in the background, hence the
        // 10-second poll that follows.
        choose(step, Paths.get("resources/welcome/profiler.cnx"));
        for (int i = 0; i < 200 && settings.getCnxFiles().isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, settings.getCnxFiles().size());
    }

    @Test
    void profileImportLeavesOutThePeakAnnotationsAsTheCompoundsPageSays() throws Exception
    {
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Method setProfile = BatchSettings.class.getDeclaredMethod("setProfile", MetaProfile.class);
        Method setSpectrum = BatchSettings.class.getDeclaredMethod("setSpectrum", Spectrum2.class);
        Method setCompounds = BatchSettings.class.getDeclaredMethod("setCompounds", Collection.class);
        for (AccessibleObject o : new AccessibleObject[] {model, setProfile, setSpectrum, setCompounds})
            o.setAccessible(true);
        Compound alanine = new Compound(UUID.randomUUID(), System.currentTimeMillis(), "Alanine import");
        MetaProfile source = new MetaProfile();
        source.setConcentration(alanine, Concentration.ofMmol(2.0));
        source.setAnnotations(alanine, Annotations.DEFAULT.withPeakAnnotated(true).withStarred(true));
        // None of the page's options are set, so the merge below runs with the model's defaults.
        BatchSettings settings = model.newInstance();   // as the import wizard fills it from the chosen file
        setProfile.invoke(settings, source);
        setSpectrum.invoke(settings, spectrum(Peak.create(0, 0, 1)));
        setCompounds.invoke(settings, Set.of(alanine));

        // The merge reads the profile, spectrum and chosen compounds from the settings and is
        // called directly, without the wizard, on an empty target profile.
        MetaProfile imported = FidMerger.mergeFidsFromConfig(settings, new MetaProfile(), spectrum(Peak.create(0, 0, 1)));
        assertTrue(imported.containsConc(alanine));
        assertFalse(imported.getAnnotations(alanine).isPeakAnnotated());   // "Remove peak annotations" is checked
        // Only the peak annotation is dropped; the starred flag carried by the same Annotations
        // value survives the merge.
        assertTrue(imported.getAnnotations(alanine).isStarred());
    }

    @Test
    void compoundsPageKeepsAnUncheckedRemoveOptionThroughAModelChange() throws Exception
    {
        // The operation must be the profile import before the page is built, so that its import
        // options exist.
        BatchSettings settings = importModel();
        WizardPage<?> step = importCompoundsPage(settings);
        // The box is found by its private field name, so renaming that field in the page breaks
        // this test.
        CheckBox removeConcLocks = checkBox(step, "removeConcLocksBox");
        Method setCompounds = BatchSettings.class.getDeclaredMethod("setCompounds", Collection.class);
        setCompounds.setAccessible(true);

        onFx(() -> {   // the user unchecks "Remove concentration locks", then the chosen compounds change
            // fire() toggles the box, so it starts checked; both steps run in one FX task, the
            // model change coming after the user's choice.
            removeConcLocks.fire();
            setCompounds.invoke(settings, Set.of(new Compound(UUID.randomUUID(), System.currentTimeMillis(), "Lactate import")));
            return null;
        });
        // Neither the model nor the box may fall back to the default when the compound set
        // changes.
        assertFalse(settings.isRemoveConcLocks());
        assertFalse(removeConcLocks.isSelected());
    }

    @Test
    void compoundsPageTurnsIgnoreFitOffWhenTheProfileIsOverwritten() throws Exception
    {
        BatchSettings settings = importModel();
        WizardPage<?> step = importCompoundsPage(settings);

        onFx(() -> {   // the user checks "ignore fit", then "overwrite profile", which unchecks and locks "ignore fit"
            checkBox(step, "ignoreFitBox").fire();
            checkBox(step, "overwriteProfileBox").fire();
            return null;
        });
        // The overwrite option wins: the model records the wipe and has ignore fit turned off even
        // though the user had just checked it.
        assertTrue(settings.isWipeProfile());
        assertFalse(settings.isIgnoreFit());
    }

    @Test
    void autofitConfigPageGivesTheLockedCompoundsTheToleranceInTheField(@TempDir Path dir) throws Exception
    {
        Compound citrate = new Compound(UUID.randomUUID(), System.currentTimeMillis(), "Citrate autofit");
        citrate.addCluster();
        citrate.insertPeak(0, 0, Expression.parse("2.6"), Expression.parse("1"), Expression.parse("1"));
        assertTrue(LibraryDatabase.getInstance().addCompound(citrate, null));
        MetaProfile profile = new MetaProfile();
        profile.setConcentration(citrate, Concentration.ofMmol(1.0));
        profile.setXform(new ClusterKey(citrate, 0), Factor.of(0.01, true));   // a locked shift of 0.01 ppm
        Path cnx = dir.resolve("sample.cnx");
        // The welcome spectrum is wrapped with the profile holding the locked shift and written to
        // a temporary file for the page to load.
        assertTrue(CnxFiles.writeCnx(cnx, new CnxFile(new CnxDetails(), CnxFiles.readSpectrum(Paths.get("resources/welcome/profiler.cnx")), profile)));
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Class<?> pageClass = Class.forName("bratenia.ccma.batch.wizard.AutofitConfigStep");
        Constructor<?> page = pageClass.getDeclaredConstructor(ProfilerWindow.class, Wizard.class);
        // The page's radio button, file chooser and tolerance field are private and reached by
        // their field names.
        Field radio = pageClass.getDeclaredField("spectrumRadio"), chooser = pageClass.getDeclaredField("spectrumChooser"),
                field = pageClass.getDeclaredField("calibrationSpinner");
        for (AccessibleObject o : new AccessibleObject[] {model, page, radio, chooser, field})
            o.setAccessible(true);
        ProfilerWindow window = profilerWindow();
        BatchSettings settings = model.newInstance();
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Batch Auto-Fit", false, window.getStage());
        WizardPage<?> step = onFx(() -> (WizardPage<?>) page.newInstance(window, wizard));

        onFx(() -> {   // the user takes the spectrum option, types 0.002 ppm, then chooses the spectrum
            ((RadioButton) radio.get(step)).fire();
            ((TextField) field.get(step)).setText("0.002");
            FileField spectrumField = (FileField) chooser.get(step);
            spectrumField.getSelectedPaths().add(cnx);
            spectrumField.fireEvent(new ActionEvent(spectrumField, spectrumField));
            return null;
        });
        // The window is twice the typed tolerance, 2 × 0.002 = 0.004; while no locked compound has
        // been loaded the width is NaN, which also keeps the loop waiting, up to 10 seconds.
        for (int i = 0; i < 200 && onFx(() -> windowWidth(settings)) != 0.004; i++)
            Thread.sleep(50);
        assertEquals(0.004, onFx(() -> windowWidth(settings)), 1e-9);
        onFx(() -> {   // and then, with the spectrum loaded, widens it to 0.015 ppm
            ((TextField) field.get(step)).setText("0.015");
            return null;
        });
        // No waiting here: with the spectrum already loaded, an edit to the field updates the
        // model within the FX task, 2 × 0.015 = 0.03.
        assertEquals(0.03, onFx(() -> windowWidth(settings)), 1e-9);
    }

    /** The width of the window of the one locked compound of the model, or NaN. */
    private static double windowWidth(BatchSettings settings)
    {
        // Only the first locked compound is read, which is enough for the one-compound profile
        // above; NaN means none is there yet.
        return settings.getOverwrittenCompounds().values().stream().mapToDouble(l -> l.getWindow().length()).findFirst().orElse(Double.NaN);
    }

    /** A model whose operation is the profile import. */
    private static BatchSettings importModel() throws Exception
    {
        Constructor<BatchSettings> model = BatchSettings.class.getDeclaredConstructor();
        Method operation = BatchSettings.class.getDeclaredMethod("setOperation", BatchSettings.Operation.class);
        model.setAccessible(true);
        operation.setAccessible(true);
        BatchSettings settings = model.newInstance();
        operation.invoke(settings, BatchSettings.Operation.IMPORT_PROFILE);
        return settings;
    }

    /** The compounds page of the import wizard. */
    private static WizardPage<?> importCompoundsPage(BatchSettings settings) throws Exception
    {
        // The compounds page gets a fresh owner stage made on the FX thread and the import
        // wizard's title.
        Constructor<?> page = Class.forName("bratenia.ccma.batch.wizard.CompoundsStep").getDeclaredConstructor(Wizard.class);
        page.setAccessible(true);
        Wizard<BatchSettings> wizard = new Wizard<>(settings, "Import Profile", false, onFx(ManagedStage::new));
        return onFx(() -> (WizardPage<?>) page.newInstance(wizard));
    }

    private static CheckBox checkBox(WizardPage<?> step, String name) throws Exception
    {
        // getDeclaredField looks only at the page's own class, so the box must be declared there
        // and not in a superclass.
        Field box = step.getClass().getDeclaredField(name);
        box.setAccessible(true);
        return (CheckBox) box.get(step);
    }

    /** A profiler window, once the launcher's actions (which its module menu lists) are there. */
    private static ProfilerWindow profilerWindow() throws Exception
    {
        // This wait has no time limit: if the launcher never publishes its actions, the test hangs
        // here.
        while (LauncherService.getInstance().getActions() == null)
            Thread.sleep(50);
        return onFx(ProfilerWindow::new);
    }

    /** The user picks the file in the page's first field, which fires the field's action. */
    private static void choose(WizardPage<?> step, Path file) throws Exception
    {
        onFx(() -> {
            // Assumes the page's first child is a Pane whose first child is the FileField; a
            // change in the page's layout breaks this lookup.
            FileField field = (FileField) ((Pane) step.getChildren().get(0)).getChildren().get(0);
            field.getSelectedPaths().add(file);
            // Firing an ActionEvent with the field as both source and target runs the field's
            // action handlers, as when the user confirms a choice.
            field.fireEvent(new ActionEvent(field, field));
            return null;
        });
    }
}
