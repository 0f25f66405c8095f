/*
 * Base for a temporary editing tool over the processor view. A modulet holds an initial and a
 * current model, installs side buttons, extra widgets and a widget filter, and marks the overlay
 * tab as busy. install snapshots the undo history and registers a listener, so any document or
 * location change closes the modulet. closeModulet restores that snapshot, runs any pending
 * command and queues dispose, which reverses the installation and calls collectModules. Model
 * changes go through ModuletUndoAction so they are undoable while the modulet is open, and
 * subclasses adjust the behaviour through protected hooks that do nothing or return null by
 * default.
 */
package bratenia.ccma.modulet;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javafx.geometry.Rectangle2D;

public abstract class Modulet<M>
{
    /**
     * The current model starts equal to the initial one; both must be non-null and the tab name
     * must not be blank.
     */
    public Modulet (final ProcessorModule host, final M initialModel, final String tabName)
    {
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(initialModel);
        Preconditions.checkArgument(!StringUtils2.isBlank(tabName));
        this.host = host;
        this.initialModel = initialModel;
        currentModel = initialModel;
        this.tabName = tabName;
    }

    /**
     * Runs from the finally block of dispose, so references are dropped even if teardown throws.
     */
    protected void cleanUp ()
    {
        addedNodes = null;
        buttons = null;
        savedUndoState = null;
        pendingUndo = null;
    }

    /**
     * Installs the modulet: buttons, overlay nodes, node filter, undo mark and document listener.
     * It throws if called twice, and does nothing more while another modulet is installed.
     */
    public final void install ()
    {
        FxThread.assertThread(true);
        if (installed) {
            throw new IllegalStateException("Can't install this tab twice!");
        } else {
            installed = true;
        }

        OverlayLinesTab overlayLinesTab = host.getOverlayLinesTab();
        // Only one modulet may be installed per tab; a second one is logged and changes nothing,
        // although its installed flag stays true.
        if (overlayLinesTab.isModuletInstalled()) {
            Log.logObject("Warning: cancelling " + getClass().getSimpleName() +
                " since a modulet is already installed.");
        } else {

            buttons = createButtons();
            if (buttons != null) {
                host.getSidePanel().setPanel(buttons);
            }

            GraphCanvas proc = host.getProcessorView();

            addedNodes = getAddedNodes();
            if (addedNodes != null && addedNodes.size() > 0) {
                // Copying into a new HashSet means dispose removes exactly what was added, even if
                // the subclass later changes its own set.
                addedNodes = new HashSet<Widget>(addedNodes);
                proc.getWidgets().addAll(addedNodes);
            }

            Predicate<Widget> nodeFilter = getNodeFilter();
            if (nodeFilter != null) {
                proc.setFilter(nodeFilter);
            }

            // Taken before any model change, so closeModulet can return the undo history to its
            // state at install.
            savedUndoState = host.getCommandInvoker().getUndoHistory().takeSnapshot();
            assert !overlayLinesTab.isModuletInstalled();
            overlayLinesTab.setModuletInstalled(true);
            overlayLinesTab.setBusy(true, getClass().getSimpleName());

            // any change of the document closes the modulet
            documentListener = new ChangeListenerAdapter()
            {
                @Override public void documentChanged () {
                    closeModulet();
                }
                @Override public void locationChanged (final DocumentState.DocumentLocation location) {
                    closeModulet();
                }
            };
            host.addListener(documentListener);

            // The first onStateChanged call happens here; EffectModulet uses it to publish the
            // working effect and show its preview.
            onStateChanged();
            autoZoom();
            proc.requestFocus();
        }
    }

    /**
     * Restores the undo snapshot, then executes pendingUndo, then queues dispose through
     * host.execute; the finally block queues dispose even if the restore or the command throws.
     */
    public final void closeModulet ()
    {
        FxThread.assertThread(true);
        try {
            // Each field is nulled after use, so a second call neither restores nor runs it again.
            if (savedUndoState != null) {
                host.getCommandInvoker().getUndoHistory().restoreSnapshot(savedUndoState);
                savedUndoState = null;
            }
            if (pendingUndo != null) {
                host.execute(pendingUndo);
                pendingUndo = null;
            }
        } finally {
            BackgroundTask disposeTask = new BackgroundTask(true, false) {
                @Override public void run () {
                    Modulet.this.dispose();
                }
            };
            host.execute(disposeTask);
        }
    }

    /**
     * Called only from the task queued by closeModulet; it requires a prior install, reverses the
     * steps of install and ends with cleanUp through the finally block.
     */
    private final void dispose ()
    {
        FxThread.assertThread(true);
        Preconditions.checkArgument(installed);
        try {
            host.removeListener(documentListener);
            documentListener = null;

            host.getSidePanel().setPanel(null);
            GraphCanvas proc = host.getProcessorView();

            if (addedNodes != null) {
                proc.getWidgets().removeAll(addedNodes);
                addedNodes = null;
            }

            // Clears the filter whether or not getNodeFilter supplied one.
            proc.setFilter((Predicate<Widget>) null);

            OverlayLinesTab overlayLinesTab = host.getOverlayLinesTab();
            assert overlayLinesTab.isModuletInstalled();
            overlayLinesTab.setModuletInstalled(false);
            overlayLinesTab.setBusy(false, getClass().getSimpleName());
            // collectModules runs after the tab has been unmarked, so subclass teardown already
            // sees no modulet installed.
            collectModules();
        } finally {
            cleanUp();
        }
        host.getProcessorView().requestFocus();
    }

    public final ProcessorModule getApp ()
    {
        return host;
    }

    public final M getCurrentModel ()
    {
        assert currentModel != null;
        return currentModel;
    }

    public final M getInitialModel ()
    {
        return initialModel;
    }

    /**
     * Undoable command that sets the model to a target; its inverse targets the model seen before
     * it ran, so undo and redo switch between the two values.
     */
    private class ModuletUndoAction extends BackgroundTask
    {
        public ModuletUndoAction(final M target, final boolean coalesce,
            final boolean reversed)
        {
            super(true, true, reversed);
            Preconditions.checkNotNull(target);
            this.target = target;
            this.coalesce = coalesce;
            setUndoName(Messages.printf(Messages.moduletUndoMenuName$, tabName));
            setRedoName(Messages.printf(Messages.moduletRedoMenuName$, tabName));
        }

        @Override
        public final void run ()
        {
            // previous is captured on every run, so an inverse built afterwards points back to the
            // model in place just before that run.
            super.run();
            previous = getCurrentModel();
            Preconditions.checkNotNull(previous);
            FxThread.assertThread(true);
            if (!ObjectUtils.areEqual(currentModel, target)) {
                Modulet.this.setModel(target);
            } else {
                // When the target already equals the current model, for example setting A while A
                // is current, the command is marked cancelled instead of changing anything.
                setCancelled(true);
            }
        }

        @Override
        public boolean mergeWith (final Command command)
        {
            // Merging depends only on the other command's coalesce flag: a non-coalescing
            // ModuletUndoAction merges and any other command does not.
            boolean result = false;
            if (command instanceof Modulet<?>.ModuletUndoAction) {
                Modulet<?>.ModuletUndoAction moduletUndo = (Modulet<?>.ModuletUndoAction) command;
                result = !moduletUndo.coalesce;
            }
            return result;
        }

        private final boolean coalesce;
        private M target;
        private M previous;

        @Override
        public Command createInverse () {
            // Flips the undo direction and keeps coalesce; previous must already have been set by
            // run.
            return new ModuletUndoAction(previous, coalesce, !isUndo());
        }
    }

    /**
     * Routes the change through a ModuletUndoAction so it becomes an entry in the undo history
     * rather than a direct assignment.
     */
    public final void setModelUndoable (final M model, final boolean coalesce)
    {
        Preconditions.checkNotNull(model);
        host.getLifecycleRegistry().invokeAndWait(new ModuletUndoAction(model, coalesce, false));
    }

    /**
     * The body runs on the FX thread, and onModelChanged fires only when ObjectUtils.areEqual
     * reports the new model as different from the current one.
     */
    protected final void setModel (final M model)
    {
        Preconditions.checkNotNull(model);
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.areEqual(currentModel, model)) {
                currentModel = model;
                onModelChanged();
            }
        });
    }

    protected void onModelChanged ()
    {
    }

    protected Predicate<Widget> getNodeFilter ()
    {
        return null;
    }

    protected Set<Widget> getAddedNodes ()
    {
        return null;
    }

    protected ModuletButtons<M> createButtons ()
    {
        return null;
    }

    protected void logAccepted (final String prefix)
    {
        // A blank prefix logs "Accepted modulet."; a prefix of "gain 2" logs "Accepted modulet:
        // gain 2".
        String suffix = StringUtils2.isBlank(prefix) ? "." : ": " + prefix;
        Log.logObject("Accepted modulet" + suffix);
        Log.logBlankLine();
    }

    protected void onCancel ()
    {
        Log.logObject("Cancelled modulet.");
        Log.logBlankLine();
    }

    protected void onStateChanged ()
    {
    }

    protected void collectModules ()
    {
    }

    private final ProcessorModule host;
    private final String tabName;
    /**
     * Set by install and never reset, so an instance can be installed only once.
     */
    private boolean installed = false;
    private final M initialModel;
    private M currentModel;
    private ModuletButtons<M> buttons = null;
    private Set<Widget> addedNodes = null;
    private Object savedUndoState = null;
    /**
     * Command executed by closeModulet after the undo history is restored; null means there is
     * none.
     */
    private Command pendingUndo = null;
    private DocumentListener documentListener;

    protected void setPendingUndo (final Command command)
    {
        pendingUndo = command;
    }

    /**
     * Zooms out when none of the zoom points lies inside the current viewport.
     */
    protected final void autoZoom ()
    {
        GraphCanvas proc = host.getProcessorView();
        boolean needsZoom = false;
        // Zoom points are checked in order, and the loop stops at the first one strictly inside
        // the viewport's x range: with points 3 and 7 and a viewport from 5 to 10, 3 is outside
        // and 7 is inside, so no zoom happens; nothing happens either when the preference is off
        // or an animation is running.
        if (Prefs.getBoolean("processor.modulet.autozoom")) {
            if (!proc.getZoomAnimator().isRunning()) {
                Iterable<Double> selections = getZoomPoints();
                Iterator<Double> it = selections == null ? null : selections.iterator();
                needsZoom = it != null && it.hasNext();
                while (needsZoom && it != null && it.hasNext()) {
                    Double selection = it.next();
                    Rectangle2D viewport = proc.getViewport();
                    boolean selectionInView = viewport.getMinX() < selection &&
                                    viewport.getMaxX() > selection;
                    needsZoom = !selectionInView;
                }
            }
        }
        if (needsZoom) {
            proc.getZoomAnimator().animate(PhSample.FULL,
                ZoomController.ZoomMode.SERIAL, installed);
        }
    }

    /**
     * Null or an empty iterable means autoZoom never zooms.
     */
    protected Iterable<Double> getZoomPoints ()
    {
        return null;
    }

} // Modulet
