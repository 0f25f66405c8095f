package bratenia.ccma.document.command;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.ApplicationContext;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.document.command.DocumentState.DocumentEvent;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * {@link ApplicationContext} for modules that have documents.  This class contains
 * the autosave heartbeat and the listener notifications shared by all document modules.
 */
public abstract class AutosaveModule extends ApplicationContext {

  //======================================================================

  private static class ReportingTimerTask extends TimerTask {

    //----------------------------------------------------------------------

    private final Timer timer;
    /**
     * This set is only changed or read while holding the task's monitor. run() iterates over a
     * copy.
     */
    private Set<EventHandler<ActionEvent>> handlers;

    //----------------------------------------------------------------------

    /**
     * Create the task, and schedule it every two seconds if autosave is enabled.
     */
    public ReportingTimerTask() {

      this.timer = new Timer();
      handlers = Sets.newHashSet();

      // The timer only runs if autosave is enabled
      if (Prefs.getBoolean("platform.autosave")) {
        // The timer is shared by all modules and fires every 2000 ms after a 2000 ms delay. If
        // autosave is disabled at class load time it never starts, and handlers are stored but
        // never called.
        timer.schedule(this, 2 * 1000, 2 * 1000);
      }
    }

    //----------------------------------------------------------------------

    /**
     * Subscribe a handler to be called each time this {@link TimerTask} runs.
     * @param handler the handler to call
     */
    public void addHandler(EventHandler<ActionEvent> handler) {
      synchronized (this) {
        handlers.add(handler);
      }
    }

    //----------------------------------------------------------------------

    /**
     * Unsubscribe a handler
     * @param handler the handler to stop calling
     */
    public void removeHandler(EventHandler<ActionEvent> handler) {
      synchronized (this) {
        handlers.remove(handler);
      }
    }

    //----------------------------------------------------------------------

    @Override
    public void run() {

      Set<EventHandler<ActionEvent>> handlerCopies;

      // Handlers are subscribed/unsubscribed in the middle of this, so copy the set just once
      // at the single moment we need it
      synchronized (this) {
        handlerCopies = ImmutableSet.copyOf(handlers);
      }

      // Simply tell each handler that the timer just happened
      for (EventHandler<ActionEvent> handler : handlerCopies) {
        // A null event is passed because handlers only use the call as a tick. The handler runs on
        // the Timer thread, not the FX thread.
        handler.handle(null);
      }
    }
  }

  //----------------------------------------------------------------------

  private static final ReportingTimerTask autosaveTimer = new ReportingTimerTask();

  private final ListenerRegistry<DocumentListener> listeners = new ListenerRegistry<>();
  /**
   * Long.MAX_VALUE means no pending edit. Subtracting it from the current time gives a negative
   * number, so the time thresholds below can never pass while idle.
   */
  private long              lastEditTime        = Long.MAX_VALUE;
  private long              firstChangeTime     = Long.MAX_VALUE;
  private StateListener    stateListener      = null;
  private EventHandler<ActionEvent> timerHandler       = null;
  /** Where the file choosers of this module open and save its documents. */
  private FileLocation      location           = null;
  
  //======================================================================

  /**
   * A Module representing an Application Document.
   * @param id nonNull Unique ID for this Module
   */
  protected AutosaveModule(ModuleId id) {
    super(id);
    // The listeners are registered once the module is ready rather than called directly from
    // the constructor.
    runWhenReady(this::registerListeners);
  }

  //----------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public void dispose() {
    unregisterListeners();
    // The timestamps are reset so a tick that is already running does not start an autosave for a
    // destroyed module.
    firstChangeTime = Long.MAX_VALUE;
    lastEditTime = Long.MAX_VALUE;
    super.dispose();
  }

  //----------------------------------------------------------------------

  /**
   * Setup the listeners required for this {@link ApplicationContext} to function
   * correctly.
   */
  private void registerListeners() {

    // Hook into the global timer to determind when to autosave
    timerHandler = event -> {
      
      // Check if enough time has elapsed
      FxThread.assertThread(false);

      // We must have gone 10 full seconds without editing or at least 2 minutes of change that has not been saved
      boolean waitEnded = System.currentTimeMillis() - lastEditTime > 10000 || System.currentTimeMillis() - firstChangeTime > 120000;

      // Notify everyone that enough time has passed
      if (waitEnded) {
        // Both timestamps are reset before saving. Edits made during the save start a new wait,
        // and a failing save does not repeat on every tick.
        lastEditTime = Long.MAX_VALUE;
        firstChangeTime = Long.MAX_VALUE;
        runAutosave();
      }
    };
    // The handler is stored in a field so that unregisterListeners can remove exactly this
    // instance from the shared timer.
    autosaveTimer.addHandler(timerHandler);

    // Get the most recent edit time
    stateListener = event -> {
      
      // Handle events seperately
      if (DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED.equals(event)) {
        
        // Touch updates it when it was last edited
        lastEditTime = System.currentTimeMillis();

        // Also we need a time for determining whether an autosave has been ignored for a long time
        if (firstChangeTime == Long.MAX_VALUE) {
          // Only the first change of a burst is recorded. For example, if edits keep arriving
          // every 5 seconds, the 10-second quiet rule never fires, but 120 seconds after the first
          // edit an autosave runs anyway.
          firstChangeTime = System.currentTimeMillis();
        }
      } else if (DocumentEvent.DOCUMENT_SAVE_NEEDED.equals(event)) {
        
        // If save is still required, force an autosave on the next timer tick
        if (getDocumentState().isSaveNeeded()) {
          // Setting the time to 0 makes "now - firstChangeTime" huge, so the next 2-second tick
          // starts an autosave.
          firstChangeTime = 0;
        }
      }
    };
    getDocumentState().addStateListener(stateListener,
                  DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED,
                  DocumentEvent.DOCUMENT_SAVE_NEEDED);
  }

  //----------------------------------------------------------------------

  /**
   * Remove the listeners set up by {@link #registerListeners}.
   */
  private void unregisterListeners() {
    autosaveTimer.removeHandler(timerHandler);
    getDocumentState().removeStateListener(stateListener);
  }

  //----------------------------------------------------------------------

  /**
   * Attach a listener to be notified via the
   * {@code [notifyFileChanged, notifyFileSaved, etc]} APIs.
   * @param listener nonNull listener to use for future state event messages
   */
  public void addListener(DocumentListener listener) {
    listeners.addWildcard(listener);
  }

  //----------------------------------------------------------------------

  /**
   * Remove a listener added by {@link #addListener}.
   * @param listener nonNull listener to be removed
   */
  public void removeListener(DocumentListener listener) {
    listeners.removeListener(listener);
  }

  //----------------------------------------------------------------------

  /**
   * Sets where the file choosers of this module open and save its documents.
   * @param location the location, kept by this module
   */
  protected final void setLocation(FileLocation location) {
    this.location = location;
  }

  //----------------------------------------------------------------------

  /**
   * @return where the file choosers of this module open and save its documents
   */
  public FileLocation getDefaultDirectory() {
    return location;
  }

  //======================================================================

  /**
   * @return {@link DocumentState} for this {@link AutosaveModule}
   */
  public abstract DocumentState getDocumentState();

  //----------------------------------------------------------------------

  /**
   * Returns the {@link ModuleStage} which displays the title of this module's document.
   * @return {@link ModuleStage} of this module
   */
  public abstract DocumentWindowTitle getDocumentWindow();

  //----------------------------------------------------------------------

  /**
   * @return the bar at the bottom of this module's window that shows its status messages
   */
  public abstract FadingMessageBar getMessageBar();

  //======================================================================

  /**
   * Run by the autosave timer once enough time has passed.  Runs the
   * {@link AutosaveCommand}, and stops the timer if it fails.
   */
  private final void runAutosave() {

    boolean haltHeartbeat = false;
    try {

      // Create and run the autosave command
      final AutosaveCommand saveCommand = createAutosaveCommand();
      if (saveCommand != null) {

        getCommandInvoker().invokeAndWait(saveCommand);
        // wasSuccessful() is only valid after run() completes, which invokeAndWait waits for.
        haltHeartbeat = !saveCommand.wasSuccessful();
      }
    } catch (Throwable t) {
      haltHeartbeat = true;
      ErrorHandler2.reportError(t, Thread.currentThread());
    }

    // Stop the timer if the save failed
    if (haltHeartbeat) {
      Log.logObject("ERROR: cancelled autosave heartbeat for all modules");
      // The timer is static and shared, so one failed autosave stops autosave for every module
      // until restart. A cancelled Timer cannot be scheduled again.
      autosaveTimer.cancel();
    }
  }

  //----------------------------------------------------------------------

  /**
   * Create the {@link AutosaveCommand} to run when an autosave is due.
   * @return an {@link AutosaveCommand}, or <tt>null</tt> to skip the autosave
   */
  protected AutosaveCommand createAutosaveCommand() {
    // This default returns null, which turns autosave off for modules that do not override it.
    return null;
  }

  //----------------------------------------------------------------------

  /**
   * Notify all registered listeners that the file changed.
   * @param file any file opened
   */
  protected void notifyFileChanged(DocumentLocation file) {
    listeners.fireAll(l -> l.onFileChanged(file));
  }

  //----------------------------------------------------------------------

  /**
   * Notify all registered listeners that the file was saved.
   * @param file nonNull file that was saved
   */
  protected void notifyFileSaved(DocumentLocation file) {
    listeners.fireAll(l -> l.onFileSaved(file));
  }

  //----------------------------------------------------------------------

  /**
   * Notify all registered listeners before the document is closed.
   */
  void notifyEditStart() {
    listeners.fireAll(DocumentListener::onEditStart);
  }

  //----------------------------------------------------------------------

  /**
   * Notify all registered listeners after the document is closed.
   */
  void notifyEditEnd() {
    listeners.fireAll(DocumentListener::onEditEnd);
  }

  //----------------------------------------------------------------------

  /**
   * @return the document state of this module
   */
  @Override
  public SidebarState getSidebarState() {
    return getDocumentState();
  }

  //----------------------------------------------------------------------

  @Override
  public ModuleState getState() {
    return getDocumentState();
  }

  //----------------------------------------------------------------------

  @Override
  public ModuleStage getWindow() {
    return getDocumentWindow();
  }

  //======================================================================

  /**
   * @return the invoker that runs this module's commands and keeps their undo history
   */
  public CommandInvoker getCommandInvoker() {
    return getLifecycleRegistry();
  }

  /**
   * @return the id of this module
   */
  public ModuleId getModuleId() {
    return getType();
  }

  /** @see #getModuleId() */
  public ModuleId getTool() {
    return getType();
  }
}
