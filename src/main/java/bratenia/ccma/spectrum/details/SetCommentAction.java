/*
 * Sets the comment of the spectrum held by a chart context's graph settings, marks the settings
 * modified, and builds its own inverse, which restores the earlier comment.
 */
package bratenia.ccma.spectrum.details;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

final public class SetCommentAction extends BackgroundTask {
    private final ChartContext document;
    private final String comment;
    private String oldComment;

    public SetCommentAction(ChartContext document, String comment) {
        super(true, true);

        Preconditions.checkNotNull(document);

        setUndoName(CommonMessages.changeCommentUndoMenuName$);
        setRedoName(CommonMessages.changeCommentRedoMenuName$);

        this.document = document;
        // A null comment is stored as empty, so run can compare it with equals and the inverse
        // never carries null.
        this.comment = comment == null ? "" : comment;
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(true);

        GraphSettings settings = document.getSettings();
        Spectrum2 spectrum = settings.getSpectrum();

        assert spectrum != null;

        // createInverse reads this, so it only holds the earlier comment after run has executed.
        oldComment = spectrum.getComment();

        if (oldComment.equals(comment)) {
            setNoOp(true);

            // Comment has not changed
            return;
        }

        spectrum.setComment(comment);

        settings.setModified(true);
    }

    @Override
    public Command createInverse() {
        BackgroundTask action = new SetCommentAction(document, oldComment);

        // The inverse takes the opposite undo flag, so inverting an undo produces a redo and the
        // reverse.
        action.setUndo(!isUndo());

        return action;
    }

}
