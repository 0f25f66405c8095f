/*
 * Shows a scaled snapshot of a chart canvas inside a widget pane, with the image view fitted to
 * the pane's bounds. Listeners on the canvas bounds, the zoom, settings state, mouse events and
 * the pane's bounds all call requestUpdate. requestUpdate either runs updateImage straight away on
 * the FX thread or hands the mirror to one shared background thread, which runs it once one second
 * has passed without a new request. updateImage postpones itself again while the user is pressing,
 * dragging, selecting or animating, and reuses the existing image when its size still fits.
 * lastInteraction and updating are the state shared by these paths.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomBox;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spectrum.range.RangeOverlay;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;

public class GraphMirror extends Widget
{
   private final ChartContext owner;
   private final ImageView imageView = new ImageView();
   /**
    * True only while a snapshot is being taken; requestUpdate ignores calls during that time, so
    * listeners fired by the snapshot do not queue further work.
    */
   private boolean updating = false;
   private ReadOnlyBooleanWrapper renderingWrapper = new ReadOnlyBooleanWrapper(false);
   /**
    * Time in milliseconds before which updateImage postpones itself: Long.MAX_VALUE while a button
    * is held, release or move time plus 1000 after that, and 0 after an immediate request.
    */
   private long lastInteraction = 0L;
   private Predicate<Widget> imageFilter = null;

   private InvalidationListener boundsInvalidation;
   private StateListener stateListener = null;
   private MouseHandler mouseFilter = null;
   private ChangeListener<Bounds> boundsListener = null;
   private ChangeListener<WidgetPane> layoutListener = null;

   /**
    * One thread serves every mirror; its constructor starts it when the class is loaded.
    */
   private static final UpdateThread updateThread = new UpdateThread();

   public GraphMirror(ChartContext owner)
   {
      Preconditions.checkArgument(owner != null);
      
      this.owner = owner;
      
      getChildren().setAll(imageView);

      addListeners();
   }

   @Override
   public void dispose()
   {
      removeListeners();

      super.dispose();
   }

   private void addListeners()
   {
      final GraphSettings settings = owner.getSettings();
      final GraphCanvas canvas = owner.getCanvas();

      // Any change to the visible bounds or the zoom asks for a delayed update.
      boundsInvalidation = (observable) -> { requestUpdate(false); };
      canvas.visibleBoundsProperty().addListener(boundsInvalidation);
      canvas.getZoomModel().zoomProperty().addListener(boundsInvalidation);

      // A document file change updates at once; user input updates at once only when the settings
      // are enabled and is delayed otherwise; spectrum and selected-region changes are delayed.
      stateListener = (o) ->
      {
         if (DocumentState.DocumentEvent.DOCUMENT_FILE.equals(o))
         {
            // new document, so always update
            requestUpdate(true);
         }
         else if (ModuleState.Cause.USER_INPUT.equals(o))
         {
            requestUpdate(settings.isEnabled());
         }
         else if (GraphSettings.ChangeKind.SPECTRUM.equals(o))
         {
            // new spectrum, so always update
            requestUpdate(false);
         }
         else if (GraphSettings.ChangeKind.SELECTED_REGION.equals(o))
         {
            // new selection, so always update
            requestUpdate(false);
         }
      };
      settings.addStateListener(stateListener, GraphSettings.ChangeKind.SPECTRUM, GraphSettings.ChangeKind.SELECTED_REGION, DocumentState.DocumentEvent.DOCUMENT_FILE, ModuleState.Cause.USER_INPUT);

      // This filter sees mouse events before the canvas handlers do. For example, a release at
      // t=5000 sets lastInteraction to 6000, so any updateImage before 6000 reschedules itself.
      mouseFilter = (e) ->
      {
         // set updates on hold
         if (e.getEventType() == MouseEvent.MOUSE_PRESSED)
         {
            lastInteraction = Long.MAX_VALUE;
         }
         else
         {
            // request an update in one second
            lastInteraction = System.currentTimeMillis() + 1000L;
         }
      };
      canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
      canvas.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
      canvas.addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);

      // boundsListener is read when this lambda runs, not when it is created, so assigning it
      // further down is enough. The listener moves from the old pane to the new one and is called
      // once at once so the image view takes the new pane's size.
      layoutListener = (value, oldPane, newPane) ->
      {
         // original pane is not null, remove listeners
         if (oldPane != null)
         {
            oldPane.boundsProperty().removeListener(boundsListener);
         }

         // new pane is not null, add listeners
         if (newPane != null)
         {
            newPane.boundsProperty().addListener(boundsListener);
            boundsListener.changed(newPane.boundsProperty(), null, newPane.getBounds());
         }

         requestUpdate(true);
      };
      paneProperty().addListener(layoutListener);

      // Fits the image view to the pane bounds; for example, bounds at (10, 20) of size 200x150
      // give layout 10,20 and a 200x150 fit. It then asks for a delayed update.
      boundsListener = (value, bounds, bounds1) ->
      {
         imageView.setLayoutX(bounds1.getMinX());
         imageView.setLayoutY(bounds1.getMinY());
         imageView.setFitWidth(bounds1.getWidth());
         imageView.setFitHeight(bounds1.getHeight());

         requestUpdate(false);
      };
   }

   /**
    * Detaches every listener from the objects it was added to, and the bounds listener from
    * whatever pane is current.
    */
   private void removeListeners()
   {
      final GraphSettings settings = owner.getSettings();
      final GraphCanvas canvas = owner.getCanvas();

      canvas.visibleBoundsProperty().removeListener(boundsInvalidation);
      canvas.getZoomModel().zoomProperty().removeListener(boundsInvalidation);
      canvas.clampedBoundsProperty().removeListener(boundsInvalidation);
      layoutBoundsProperty().removeListener(boundsInvalidation);
      settings.removeStateListener(stateListener);
      canvas.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
      canvas.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
      canvas.removeEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
      paneProperty().removeListener(layoutListener);
      if (getPane() != null)
      {
         getPane().boundsProperty().removeListener(boundsListener);
      }
   }

   /**
    * An immediate request runs on the FX thread and first resets lastInteraction, so only the
    * other pending checks can still defer it. A delayed request goes to the shared thread. Both
    * kinds are dropped while a snapshot is in progress.
    */
   public void requestUpdate(boolean now)
   {
      if (!updating)
      {
         if (now)
         {
            // immediate update on the JFx application thread
            FxThread.runLater(() ->
            {
               lastInteraction = 0L;
               updateImage();
            });
         }
         else
         {
            updateThread.schedule(this);
         }
      }
   }

   public ReadOnlyBooleanProperty renderingProperty()
   {
      return renderingWrapper.getReadOnlyProperty();
   }

   public boolean isRendering()
   {
      return renderingProperty().get();
   }

   /**
    * Built once, on first use; it returns false for path widgets and range overlays and true for
    * every other widget, and it is passed to snapshotChart.
    */
   protected Predicate<Widget> getImageFilter()
   {
      if (imageFilter == null)
      {
         imageFilter = (w) ->
         {
            if (w instanceof AbstractPathWidget || w instanceof RangeOverlay)
            {
               return false;
            }

            return true;
         };
      }

      return imageFilter;
   }

   private void updateImage()
   {
      // Must run on the FX application thread.
      FxThread.assertThread(true);

      final GraphCanvas canvas = owner.getCanvas();
      final Spectrum2 spectrum = owner.getSettings().getSpectrum();
      final boolean clear = spectrum == null;
      // If a spectrum exists but any of these checks fails, nothing is drawn and nothing is
      // rescheduled; a later event has to trigger the update.
      final boolean visible = canvas.isVisible() && !canvas.isDisable() && imageView.getFitHeight() > 0 && imageView.getFitWidth() > 0 && imageView.isVisible() && getPane() != null && !canvas.isLoading() && spectrum != null;

      if (clear)
      {
         imageView.setImage(null);
      }
      else if (visible)
      {
         // Found by id in the tracking scene's root; it may be null.
         final ZoomMover mover = (ZoomMover)owner.getTrackingScene().getRoot().lookup("#zoom-mover");
         // If any interaction is still going on, the update is pushed back by one more scheduler
         // delay, so it is retried about every second until all of these checks are clear.
         final boolean pending = (System.currentTimeMillis() < lastInteraction || ZoomBox.isSelecting(canvas) || imageView.isPressed() || (mover != null && mover.isPressed()) || canvas.getZoomModel().isAnimating() || RegionSelectionWidget.isSelectionPressed(canvas));

         if (pending)
         {
            requestUpdate(false);
         }
         else
         {
            updating = true;
            try
            {
               renderingWrapper.set(true);
               final Rectangle2D area = new Rectangle2D(0, 0, imageView.getFitWidth(), imageView.getFitHeight());
               final WritableImage image = (WritableImage) imageView.getImage();
               // Reuses the image only when the fit size equals the image size; for example, a
               // 200x150 fit with a 200x150 image passes the image back, and any other size passes
               // null so a new image is made.
               boolean reuse = image != null && ((imageView.getFitHeight() == image.getHeight()) && (imageView.getFitWidth() == image.getWidth()));

               imageView.setImage(canvas.snapshotChart(null, area, PhSample.FULL, getImageFilter(), false, reuse ? image : null));
            }
            catch (Throwable t)
            {
               // Errors are logged and not thrown again; the rendering flag is cleared in finally
               // either way.
               Log.logObjectWithThrowable("Unexpected problem while update GraphMirror", t);
            }
            finally
            {
               renderingWrapper.set(false);
            }
            updating = false;
         }
      }
   }

   /**
    * Holds a map from mirror to due time. Each schedule call sets the due time to now plus 1000 ms
    * and replaces any earlier entry, so requests at 0 and 600 give a single update due at 1600.
    */
   private static class UpdateThread extends NamedThread
   {
      private final Map<GraphMirror, Long> pendingUpdates = Maps.newHashMap();
      private boolean stopped = false;

      UpdateThread()
      {
         super("GraphMirrorUpdateThread");
         setDaemon(true);
         setPriority(MIN_PRIORITY);
         // An uncaught error interrupts the thread, which stops it and rejects all later schedule
         // calls.
         setUncaughtExceptionHandler((t, e) ->
         {
            Log.logObject("Shutting down GraphMirror due to unexpected error");
            shutdown();
         });
         start();
      }

      public void schedule(GraphMirror mirror)
      {
         synchronized (pendingUpdates)
         {
            if (!stopped)
            {
               pendingUpdates.put(mirror, System.currentTimeMillis() + 1000L);
               // Wakes the run loop so it works out its wait time again.
               pendingUpdates.notify();
            }
         }
      }

      @Override
      public synchronized void run()
      {
         try
         {
            while (!isInterrupted())
            {
               synchronized (pendingUpdates)
               {
                  if (pendingUpdates.isEmpty())
                  {
                     pendingUpdates.wait();
                  }
                  else
                  {
                     List<GraphMirror> readyList = null;
                     long now = System.currentTimeMillis();
                     long nextUpdate = Long.MAX_VALUE;

                     for (GraphMirror mirror : pendingUpdates.keySet())
                     {
                        long requestUpdateAt = pendingUpdates.get(mirror) - now;
                        if (requestUpdateAt <= 0L)
                        {
                           if (readyList == null)
                           {
                              readyList = Lists.newLinkedList();
                           }
                           readyList.add(mirror);
                        }

                        // remember next update in case nothing is scheduled
                        if (requestUpdateAt < nextUpdate)
                        {
                           nextUpdate = requestUpdateAt;
                        }
                     }

                     if (readyList == null)
                     {
                        assert nextUpdate != Long.MAX_VALUE;
                        pendingUpdates.wait(nextUpdate);
                     }
                     else
                     {
                        // Due entries are removed before posting, so requests made during the
                        // update create new entries.
                        for (GraphMirror mirror : readyList)
                        {
                           pendingUpdates.remove(mirror);
                        }
                        // Runs while holding the lock, but it only posts a runnable and does no
                        // drawing here.
                        updateAll(readyList);
                     }
                  }
               }
            }
         }
         catch (InterruptedException e)
         {
            // thread exit
         }
         finally
         {
            // After exit, the map is emptied and stopped is set, so schedule does nothing from
            // then on.
            synchronized (pendingUpdates)
            {
               pendingUpdates.clear();
               stopped = true;
            }
         }
         Log.logObject("Shutting down " + updateThread);
      }

      /**
       * The interrupt ends the loop either through InterruptedException from wait or through the
       * isInterrupted check.
       */
      public synchronized void shutdown()
      {
         interrupt();
      }

      /**
       * Posts a single runnable that updates each ready mirror in turn on the FX thread.
       */
      private void updateAll(final Collection<GraphMirror> readyList)
      {
         FxThread.runLater(() ->
         {
            // now on the JFx application thread
            FxThread.assertThread(true);

            for (GraphMirror mirror : readyList)
            {
               mirror.updateImage();
            }
         });
      }
   }
}
