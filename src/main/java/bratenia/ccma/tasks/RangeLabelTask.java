/*
 * Writes a PPM range into the quick-filter text, then selects the compound with the highest
 * concentration. Both constructors can round the ends half-up to three decimals, then format each
 * end and parse it back into the stored range. run updates the label directly and queues
 * selectMaxConcentrationItem with FxThread.runLater. Unless the task is cancelled or a no-op, it
 * then offers the max-concentration column when the product is unlicensed or the preference flag
 * is still set.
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
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Update the label and quick-filter with a given range of PPM values
 */
public final class RangeLabelTask extends BackgroundTask
{
    private final ProfilerWindow controller;
    private final DoubleRange    range;
    /**
     * True adds the label after the existing filter text; false replaces the text. The
     * three-argument constructor always stores false.
     */
    private final boolean        append;

    public RangeLabelTask(ProfilerWindow controller, DoubleRange range, boolean roundValues)
    {
        super(true, false);

        Preconditions.checkNotNull(controller);

        this.controller = controller;

        DoubleRange temp = range;
        if (roundValues)
        {
            // Example: 1.23456 to 2.0004 rounds to 1.235 to 2.0.
            temp = new DoubleRange(ArrayMath.roundHalfUp(range.lowerValue(), 3), ArrayMath.roundHalfUp(range.upperValue(), 3));
        }

        PrecisionFormat formatter = new PrecisionFormat(10);
        formatter.setMinimumFractionDigits(3);
        // Each end is formatted with at least three fraction digits and parsed back with
        // Double.valueOf, so the stored doubles are what the formatted strings parse to; a string
        // the parser rejects throws NumberFormatException.
        this.range = new DoubleRange(Double.valueOf(formatter.format(temp.lowerValue())), Double.valueOf(formatter.format(temp.upperValue())));
        this.append = false;
    }

    public RangeLabelTask(ProfilerWindow controller, DoubleRange range, boolean roundValues, boolean append)
    {
        super(true, false);

        Preconditions.checkNotNull(controller);

        this.controller = controller;

        DoubleRange temp = range;
        if (roundValues)
        {
            temp = new DoubleRange(ArrayMath.roundHalfUp(range.lowerValue(), 3), ArrayMath.roundHalfUp(range.upperValue(), 3));
        }

        PrecisionFormat formatter = new PrecisionFormat(10);
        formatter.setMinimumFractionDigits(3);
        this.range = new DoubleRange(Double.valueOf(formatter.format(temp.lowerValue())), Double.valueOf(formatter.format(temp.upperValue())));
        this.append = append;
    }

    @Override
    public void run()
    {
        super.run();

        // updateLabel asserts the FX thread, so run must be called there; the concentration search
        // is queued for later rather than run inline.
        updateLabel();

        FxThread.runLater(this::selectMaxConcentrationItem);

        // on first use (or when unlicensed), offer to show the max-conc column
        if (!isCancelled() && !isNoOp() && (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.maxconc")))
        {
            // The flag is cleared before the offer is queued. A licensed user therefore sees the
            // offer once until the preference is set again, while an unlicensed user sees it on
            // every run.
            Prefs.setBoolean("profiler.introduce.maxconc", false);

            controller.invokeLater(new ConfirmColumnToggleTask(controller, ComparisonColumn.MAXIMUM_CONC));
        }
    }

    /**
     * Update the quick-filter text with the range
     */
    private void updateLabel()
    {
        FxThread.assertThread(true);

        QuickFilterManager filter = (QuickFilterManager)controller.getProfileChooser().getSelector();
        String label;

        // point
        if (range.length() == 0.0)
        {
            label = "@" + range.lowerValue();
        }
        else // range
        {
            label = "@" + range.lowerValue();
            label += " to " + range.upperValue();
        }

        if (append)
        {
            String starter = "";
            // A comma goes in only when text already exists, so "@1.0" plus a new range gives
            // "@1.0,@2.0 to 3.0".
            if (filter.getText().length() != 0)
            {
                starter = ",";
            }

            filter.setText(filter.getText() + starter + label);
        }
        else
        {
            filter.setText(label);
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
        // Only defined concentrations compete, and the strict comparison keeps the first row when
        // two rows tie.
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

        // A compound is selected only if the best value is positive; when no row is defined, or
        // the best value is zero or below, the selection is cleared with null.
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
