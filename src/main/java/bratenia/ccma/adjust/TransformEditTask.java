package bratenia.ccma.adjust;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.dialogs.TransformWindowDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.TreeSet;

/**
 * This class abstracts the work performed from editing a compounds transform 
 * window.  It runs as a background task.
 */
public final class TransformEditTask extends BackgroundTask {
    /**
     * The compound editor.  An instance of this class is only ever created in 
     * response to user action, so the editor is always known.
     */
    private final CustomizerController editor;

    /**
     * The span to edit.  Must be a valid index into the compound data.  An 
     * instance of this class is only ever created in response to user action, 
     * so the cluster is always known.
     */
    private final int channel;
    
    /**
     * The transform created by this class.  Only set after computation is 
     * complete.
     */
    private TransformAction transform;
    
    /**
     * Create a new task for the single selected channel.
     * @param editor document with compound values
     * @return new transform edit task, or null if not exactly one channel is
     * selected
     */
    public static final TransformEditTask create(CustomizerController editor) {
        // Fails fast here, on the UI side, if no compound is loaded, instead of later inside the
        // background run.
        OverlayLinesCustomizer document = editor.getDocumentStore();
        Preconditions.checkNotNull(document.getDataset());
        // Get the selection and make sure only one channel is selected
        final TreeSet<Integer> selection = new TreeSet<>(document.getSelectedLineIds());
        // With assertions enabled a wrong selection size stops here; without them the check below
        // logs it and no task is created.
        assert selection.size() == 1;
        if (selection.size() != 1) {
            Log.logObject("Edit transform window shouldn't be enabled");
            return null;
        }
        // Get the channel and build background task
        final int channel = selection.first();

        return new TransformEditTask(editor, channel);
    }
    
    /**
     * Create a new task.
     * @param editor the compound file editor
     * @param channel target range selection
     */
    private TransformEditTask(CustomizerController editor, int channel) {
        // Both flags go to BackgroundTask unchanged; their meaning is defined there.
        super(false, false);
        // A negative channel cannot index the compound's clusters, so it is rejected together with
        // a null editor.
        if ((null == editor) || (0 > channel)) {
            throw new IllegalArgumentException("received null argument");
        }
        this.editor = editor;
        this.channel = channel;
    }

    @Override
    public void run() {
        super.run();
        // The run must be off the FX thread, since the dialog shown below blocks until the user
        // answers.
        FxThread.assertThread(false);

        final OverlayLinesCustomizer document = editor.getDocumentStore();
        final String source = this.getClass().getName();
        final Compound compound = document.getDataset();
        Preconditions.checkNotNull(compound);
        
        try {
            // Every path out of the try reaches endUpdate in the finally, so begin and end calls
            // stay paired even when the run is cancelled or throws.
            document.beginUpdate(source);
            
            // Cancel if the selection is no longer this single channel
            final TreeSet<Integer> selection = new TreeSet<>(document.getSelectedLineIds());
            // The selection may have changed between create and run; the task then cancels instead
            // of editing a channel the user no longer has selected.
            if (selection.size() != 1) {
                setCancelled(true);
            } else if (selection.first() != channel) {
                setCancelled(true);
            }
            
            // Initialize transform values for action 
            if (!isCancelled()) {
                // Show the window dialog
                final TransformWindowDialog dialog = new TransformWindowDialog(editor, compound, channel);
                // A null result means the dialog was dismissed; otherwise the result is read as a
                // two-element array of low and high bounds.
                final Expression[] values = dialog.show().getResult();
                if (null == values) {
                    setCancelled(true);
                } else {
                    // These are identity comparisons against the shared constants, so only the
                    // constant instances themselves count as an unbounded window.
                    if (values[0] == Expression.NEGATIVE_INFINITY && values[1] == Expression.INFINITY) {
                        transform = TransformAction.ofSelection(editor);
                    } else {
                        transform = TransformAction.ofSingle(editor, compound, channel, values[0],
                                values[1], true);
                    }
                    // The transform is run by the editor only when one was actually built, never on
                    // cancel.
                    editor.execute(transform);
                }
            }
            
        } finally {
            document.endUpdate(source);
        }
    }
}
