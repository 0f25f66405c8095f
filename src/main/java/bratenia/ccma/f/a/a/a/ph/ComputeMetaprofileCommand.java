/*
 * Background task whose run creates a PhTab for the workspace and installs it. It asserts the
 * thread flag true, which matches the first constructor flag.
 */
package bratenia.ccma.f.a.a.a.ph;

import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.f.markers.PhTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class ComputeMetaprofileCommand extends BackgroundTask
{
    private final ProcessorModule workspace;

    public ComputeMetaprofileCommand(ProcessorModule workspace)
    {
        super(true, false);
        Preconditions.checkNotNull(workspace);

        this.workspace = workspace;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        
        // A new tab is made on every run, and this task keeps none.
        PhTab dlg = new PhTab(workspace);
        dlg.install();
    }
}
