/*
 * Background task whose run builds a MultiplicationModel over the given workspace and installs it.
 * Nothing is kept after run, so each run installs a new model.
 */
package bratenia.ccma.f.a.a.a.compute;

import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.f.multiplication.MultiplicationModel;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class ComputeFrequencyCommand extends BackgroundTask
{
    private final ProcessorModule workspace;

    public ComputeFrequencyCommand(ProcessorModule workspace)
    {
        super(true, false);
        Preconditions.checkNotNull(workspace);

        this.workspace = workspace;
    }

    @Override
    public void run()
    {
        super.run();
        // The argument matches the first flag given to super in the constructor, so change both
        // together.
        FxThread.assertThread(true);
        
        final MultiplicationModel model = new MultiplicationModel(workspace);
        model.install();
    }
}
