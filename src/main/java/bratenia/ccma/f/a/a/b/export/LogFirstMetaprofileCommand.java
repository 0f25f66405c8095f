package bratenia.ccma.f.a.a.b.export;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

/**
 * A {@link BackgroundTask} that logs the number of metaprofiles and the
 * number of concentrations in the first metaprofile.
 *
 */
public final class LogFirstMetaprofileCommand extends BackgroundTask
{
    /** Workspace */
    private final ProcessorModule workspace;

    /**
     * Initializes a new instance.
     *
     * @param workspace the ProcessorModule.
     * @throws IllegalArgumentException if workspace is null.
     */
    public LogFirstMetaprofileCommand(ProcessorModule workspace)
    {
        super(false, false);
        if (workspace == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.workspace = workspace;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        OverlayLinesTab dirs = workspace.getOverlayLinesTab();
        Log.logObject("number of metaprofiles in file= "+dirs.getMetaProfiles().size());
        // An empty first entry is logged rather than dereferenced.
        MetaProfile mp = dirs.getMetaProfiles().get(0);
        if(mp == null) {
            Log.logObject("the first mp is null");
        } else {
            Log.logObject("the first mp contains "+mp.getConcentrations().size()+" concentrations");
            
        }
        
    }
}
