/*
 * Makes every compound listed in the compound table the model's selection, by collecting each
 * row's base Compound into a set and passing it to the model in one call.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Select every compound listed in the compound table
 */
public final class SelectAllItemsTask extends BackgroundTask
{
    private final ProfilerWindow controller;

    public SelectAllItemsTask(ProfilerWindow controller)
    {
        super(true, false);

        Preconditions.checkNotNull(controller);

        this.controller = controller;
    }

    @Override
    public void run()
    {
        super.run();

        // The table items are read directly, so run must be on the FX thread; this assertion
        // checks it.
        FxThread.assertThread(true);

        final CompoundTable table = controller.getCompoundTable();
        // The HashSet counts rows that share a base Compound once, and an empty table produces an
        // empty selection rather than null.
        Set<Compound> selected = Sets.newHashSet();
        for (int i = 0, length = table.getItems().size(); i < length; i++)
        {
            BaseCompound compound = table.getItems().get(i);
            selected.add(compound.getBaseModel());
        }

        controller.getModel().setSelectedCompounds(selected);
    }
}
