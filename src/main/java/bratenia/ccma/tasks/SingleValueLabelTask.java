/*
 * Writes a single PPM value into the quick-filter text in a bracketed list form, then selects the
 * compound with the highest concentration. The constructor can round the value half-up to three
 * decimals before the same format-and-parse step RangeLabelTask uses. run updates the label on the
 * FX thread and queues selectMaxConcentrationItem. It then offers the max-concentration column,
 * gated by the preference flag or by being unlicensed.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.ccma.g.a.b.quickfilter.QuickFilterManager;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.math.ArrayMath;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Update the label and quick-filter with a single selected PPM value
 */
public final class SingleValueLabelTask extends BackgroundTask
{
    private final ProfilerWindow controller;
    /**
     * Stores the value as formatted and parsed back; it is added to the filter in Double's string
     * form, for example 2.5.
     */
    private final Double         value;
    private final boolean        append;

    public SingleValueLabelTask(ProfilerWindow controller,
            Double value,
            boolean round,
            boolean append)
    {
        super(true, false);

        Preconditions.checkNotNull(controller);

        this.controller = controller;
        if (round)
        {
            // Example: 7.12345 becomes 7.123. With round set, a null value fails here when it is
            // unboxed.
            value = ArrayMath.roundHalfUp(value, 3);
        }

        PrecisionFormat formatter = new PrecisionFormat(10);
        formatter.setMinimumFractionDigits(3);
        this.value = Double.valueOf(formatter.format(value));
        this.append = append;
    }

    @Override
    public void run()
    {
        super.run();

        updateLabel();

        FxThread.runLater(this::selectMaxConcentrationItem);

        // on first use (or when unlicensed), offer to show the max-conc column
        if (!isCancelled() && !isNoOp() && (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.maxconc")))
        {
            Prefs.setBoolean("profiler.introduce.maxconc", false);

            controller.invokeLater(new ConfirmColumnToggleTask(controller, ComparisonColumn.MAXIMUM_CONC));
        }
    }

    /**
     * Append the value to the quick-filter text
     */
    private void updateLabel()
    {
        FxThread.assertThread(true);

        QuickFilterManager filter = (QuickFilterManager)controller.getProfileChooser().getSelector();

        String starter = "";
        String text = filter.getText().trim();
        if (append)
        {
            // These checks run in order and a later match overrides an earlier one. Empty text
            // opens a bracket, text ending in ] starts a new group after a comma, and text ending
            // in a digit continues the group with "; ". For example, "[1.0" plus 2.5 gives "[1.0;
            // 2.5", and any other ending adds the value with no separator.
            if (text.length() == 0)
            {
                starter = "[";
            }
            if (text.endsWith("]"))
            {
                starter = ", [";
            }
            if (text.length() > 0 && Character.isDigit(text.charAt(text.length() - 1)))
            {
                starter = "; ";
            }

            filter.setText(filter.getText() + starter + value);
        }
        else
        {
            String seperator = "";
            // Without append, an open group is closed before the new value starts, so "[1.0" plus
            // 2.5 gives "[1.0], [2.5"; empty text or a closed group behaves as in append mode.
            if (text.isEmpty())
            {
                starter = "[";
            }
            else if (text.endsWith("]"))
            {
                starter = ", [";
            }
            else
            {
                starter = "], [";
            }

            filter.setText(filter.getText() + starter + value);
        }
    }

    /**
     * Find and select the compound with the highest concentration
     */
    private void selectMaxConcentrationItem()
    {
        FxThread.assertThread(true);

        final CompoundTable table = controller.getCompoundTable();
        final OverlaySettings model = controller.getModel();
        final CompoundCache cache = model.getCompoundModel();

        Compound maxConcCpd = null;
        double maxConcValue = Double.NEGATIVE_INFINITY;
        // Same scan as in RangeLabelTask: strict comparison, undefined concentrations skipped,
        // first row wins a tie.
        for (int i = 0; i < table.getItems().size(); i++)
        {
            BaseCompound compound = table.getItems().get(i);
            Compound cpd = compound.getBaseModel();
            assert cpd != null;

            Concentration concentration = cache.getState(cpd);
            if (!concentration.isUndefined())
            {
                double val = concentration.getValue();
                if (val > maxConcValue)
                {
                    maxConcValue = val;
                    maxConcCpd = cpd;
                }
            }
        }

        // Selection is cleared with null unless some defined concentration is above zero.
        if (maxConcValue > 0.0 && maxConcCpd != null)
        {
            model.setSelectedCompounds(ImmutableSet.of(maxConcCpd));
        }
        else
        {
            model.setSelectedCompounds((Set) null);
        }
    }
}
