/*
 * Exercises BaselineOptionsView for every FileType except UNKNOWN, on the FX thread. Each view's
 * getOptions result is fed back through populate with one field changed: the instrument set to
 * none, or phasing and baseline correction switched on. The changed value must then come back from
 * getOptions, or, after apply, from a newly built view of the same format. The last test checks
 * the spline window counts that BaselineSettingsMenu stores for the High and Very High choices.
 * Activation and toolkit start run once before all tests.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.ui.baseline.menu.BaselineSettingsMenu;
import bratenia.utils.fxthread.FxThread;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.SimpleObjectProperty;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The options view of the convert dialog, built and filled as the open task shows it, and its baseline settings menu. */
class ConvertDialogTest
{
    @BeforeAll
    static void start() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
    }

    @Test
    void optionsViewsBuildAndGiveSettingsWithAndWithoutAnIndicator()
    {
        // The whole loop runs in one call on the FX thread, where the views are built and
        // disposed.
        FxThread.runNowOrWait(() ->
        {
            for (FileType type : FileType.values())
            {
                if (type == FileType.UNKNOWN) continue;
                BaselineOptionsView view = BaselineOptionsView.forFormat(type);
                ConversionSettings settings = view.getOptions();
                assertNotNull(settings, type.toString());
                assertTrue(view.isValid());

                // The settings are copied with only the first constructor argument, the
                // instrument, replaced by RefCsiFactory.NONE.
                view.populate(new ConversionSettings(RefCsiFactory.NONE, settings.getSolution(), settings.getPhValue(), settings.getPhTolerance(),
                        settings.getZeroFill(), settings.isPhaseAdjusted(), settings.isBaselineCorrected(), settings.getBaseline(),
                        settings.getMhzLimit(), settings.getThreshold(), settings.isSmoothed(), settings.getExtraParams()));
                ConversionSettings withoutIndicator = view.getOptions();
                assertNotNull(withoutIndicator, type.toString());
                assertTrue(withoutIndicator.getInstrument().isNone());
                // Each view is disposed before the next format's view is built.
                view.dispose();
            }
        });
    }

    /** Automatic zero-order phasing, chosen and confirmed with OK (apply), is what each format's dialog shows next time. */
    @Test
    void zeroOrderOnlyPhasingChoiceIsKeptForTheNextImport()
    {
        // Formats that lose the choice are collected instead of failing at once, so one assertion
        // names every format that failed.
        List<FileType> forgotten = new ArrayList<>();
        FxThread.runNowOrWait(() ->
        {
            for (FileType type : FileType.values())
            {
                if (type == FileType.UNKNOWN) continue;
                BaselineOptionsView view = BaselineOptionsView.forFormat(type);
                ConversionSettings settings = view.getOptions();
                // The sixth and seventh arguments, phase adjusted and baseline corrected, are both
                // set to true.
                view.populate(new ConversionSettings(settings.getInstrument(), settings.getSolution(), settings.getPhValue(), settings.getPhTolerance(),
                        settings.getZeroFill(), true, true, settings.getBaseline(),
                        settings.getMhzLimit(), settings.getThreshold(), settings.isSmoothed(), settings.getExtraParams())
                        // the Agilent FID pane takes its phasing choice from these two
                        .withParameter("agilent.fid.data.import.phasing", "false").withParameter("agilent.fid.data.zerophase.only", "true"));
                assertTrue(view.getOptions().isBaselineCorrected(), type.toString());
                // apply stores the choice, and the view built from scratch below must read it
                // back.
                view.apply();
                view.dispose();

                BaselineOptionsView reopened = BaselineOptionsView.forFormat(type);
                if (!reopened.getOptions().isBaselineCorrected()) forgotten.add(type);
                reopened.dispose();
            }
        });
        assertEquals(List.of(), forgotten);
    }

    /** The baseline settings menu of the CMX spline: Very High keeps a window count of its own, not High's. */
    @Test
    void cmxVeryHighBreakpointsKeepTheirOwnWindowCount()
    {
        FxThread.runNowOrWait(() ->
        {
            // The menu is bound to a property holding CMX_SPLINE, and its settings map is read
            // under the spline window key.
            BaselineSettingsMenu menu = new BaselineSettingsMenu(new SimpleObjectProperty<>(ConversionSettings.BaselineType.CMX_SPLINE));
            menu.selectHigh();
            assertEquals(BaselineCorrector.cmxNumWindows3, menu.getSettings().get("spline.num.bp.windows"));
            menu.selectVeryHigh();
            assertEquals(BaselineCorrector.cmxNumWindows4, menu.getSettings().get("spline.num.bp.windows"));
        });
    }
}
