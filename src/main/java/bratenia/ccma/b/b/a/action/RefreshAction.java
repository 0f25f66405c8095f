/*
 * Checks whether any overlay spectrum has moved off the compound's reference value and, if so,
 * asks the user whether to recompute. hasUnmatchedFrequency walks the overlay store and stops at
 * the first spectrum outside tolerance. run shows a yes/no question only when that check is true,
 * and on a yes runs a ComputeDetailsCommand through the document. needsRefresh gives the same
 * answer as hasUnmatchedFrequency.
 */
package bratenia.ccma.b.b.a.action;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.undo.ComputeDetailsCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import java.util.Iterator;

final
public class RefreshAction extends BackgroundTask
{
    private final CustomizerController document;

    public RefreshAction(final CustomizerController document)
    {
        super(false, false);
        this.document = document;
    }

    @Override
    public void run()
    {
        super.run();

        // The thread assertion gets false here, where the toggle actions in this package pass
        // true, matching the false flags given to the superclass constructor.
        FxThread.assertThread(false);

        // The && short-circuits, so the question appears only when a mismatch exists; an overlay
        // with no mismatch returns without any prompt.
        if (hasUnmatchedFrequency(document) &&
        		MessageDialog.askQuestionWithIcon(document.getFrame(),
        									   CustomizerMessages.toggleOverlayMismatchedFrequencyText$,
        									   CustomizerMessages.toggleOverlayMismatchedFrequencyTitle$,
        									   MessageDialog.questionIcon,
        									   true) == MessageDialog.yesButtonName) 
        {
        	final ComputeDetailsCommand command = new ComputeDetailsCommand(document);
        	document.execute(command);
        }
    }

    //----------------------------------------------------------------------
    // PUBLIC CLASS METHODS
    //----------------------------------------------------------------------

    /** @see #hasUnmatchedFrequency(CustomizerController) */
    public static
    boolean needsRefresh(final CustomizerController doc)
    {
    	return hasUnmatchedFrequency(doc);
    }

    public static
    boolean hasUnmatchedFrequency(final CustomizerController doc)
    {
    	final OverlayLinesCustomizer docStore = doc.getDocumentStore();
    	final Compound compound = docStore.getDataset();
    	final OverlayStore	 overlayStore = docStore.getOverlayStore();
    	boolean result = false;
    	// With no dataset the method returns false without reading the overlay store; an empty
    	// store also gives false.
    	if (compound != null)
    	{
    		// Check spectrum frequencies to catch any that no longer match the reference
    		// frequency of the compound.
    		final double refFreq = compound.getScore();
    		final Iterator<FileLine> iter = overlayStore.iterator();
    		while (iter.hasNext())
    		{
    			final FileLine fl = iter.next();
    			// The value from getScore is the reference each spectrum is tested against; the
    			// first spectrum outside tolerance sets the result and ends the loop, so later
    			// spectra are not checked.
    			if (PeakMath.isWithinTolerance(overlayStore.getSpectrum(fl), refFreq) == false)
    			{
    				result = true;
    				break;
    			}
    		}
    	}
        return result;
    }
}
