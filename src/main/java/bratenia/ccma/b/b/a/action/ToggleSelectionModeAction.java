/*
 * Switches the customizer between peak and cluster selection modes on the FX thread and reports
 * the new mode in the document's message bar.
 */
package bratenia.ccma.b.b.a.action;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.SelectionMode2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

final
public class ToggleSelectionModeAction
    extends BackgroundTask
{
    //----------------------------------------------------------------------
    // INSTANCE FIELDS
    //----------------------------------------------------------------------

    private final CustomizerController document;

    //----------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param document  the causing document
     */
    public ToggleSelectionModeAction(
        final CustomizerController document)
    {
        super(true, false);

        //==============
        // Preconditions
        //==============

        if (document == null)
        {
            // A null document is rejected here, so run can use it without a check.
            throw new IllegalArgumentException();
        }

        //======
        // Logic
        //======

        this.document = document;
    }

    //----------------------------------------------------------------------
    // IMPLEMENTATION - BackgroundTask
    //----------------------------------------------------------------------

    @Override
    public void
    run()
    {
        //----------------
        // Ensure FX thread
        //----------------

        super.run();
        FxThread.assertThread(true);

        //======
        // Logic
        //======

        final OverlayLinesCustomizer docStore = document.getDocumentStore();
        final SelectionMode2 currentMode = docStore.getSelectionMode();

        // The assert is checked only when assertions are enabled; with them off, a null mode is
        // not CLUSTER, so the next mode becomes CLUSTER.
        assert currentMode != null;

        // Change to the opposite selection mode
        final SelectionMode2 nextMode = currentMode == SelectionMode2.CLUSTER ?
            SelectionMode2.PEAK : SelectionMode2.CLUSTER;

        // Any mode other than CLUSTER leads to CLUSTER and CLUSTER leads to PEAK; the chosen mode
        // is passed to setLeftItem.
        docStore.setLeftItem(nextMode);
        // The status text is chosen from the mode just set, not the previous one.
        if(nextMode == SelectionMode2.CLUSTER) {
        	document.getMessageBar().showMessage(CustomizerMessages.toggleSelectionModeClusterStatusBarText$);
        } else {
        	document.getMessageBar().showMessage(CustomizerMessages.toggleSelectionModePeakStatusBarText$);
        }
    }
}
