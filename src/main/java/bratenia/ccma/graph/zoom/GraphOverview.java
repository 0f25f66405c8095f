/*
 * A small, fixed-size pane shows a zoom overview of the chart: a GraphMirror image with a
 * ZoomMover widget, both added in a later FX runnable after construction. Settings state changes
 * call refresh, which syncs visibility with the show-overview setting and enables the pane only
 * when a spectrum exists and the settings are enabled. Legend item changes ask the mirror for
 * delayed updates, and the mouse entering the pane asks for an immediate one. It must be built on
 * the FX application thread.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

@SuppressWarnings("rawtypes")
public class GraphOverview extends WidgetPane
{
   /**
    * Scaled size of the overview while it is visible; the preferred size drops to 0 when it is
    * hidden.
    */
   public final static double WIDTH = UiScale.scale(22);
   public final static double HEIGHT = UiScale.scale(16);

   private final ChartContext owner;
   private GraphMirror mirror;
   private ZoomMover zoomer;

   private StateListener stateListener;
   private LegendItemListener settingsListener = null;
   private MouseHandler mouseHandler = null;

   public GraphOverview(ChartContext owner)
   {
      super();

      Preconditions.checkNotNull(owner);
      getStyleClass().add("graph-overview");
      prefWidthProperty().bind(Bindings.when(visibleProperty()).then(WIDTH).otherwise(0));
      prefHeightProperty().bind(Bindings.when(visibleProperty()).then(HEIGHT).otherwise(0));
      // Negative infinity is JavaFX's use-pref-size marker, so the pane is always exactly 22x16
      // scaled units when shown and 0x0 when hidden.
      setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
      setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

      this.owner = owner;
      addListeners();
      refresh();
      FxThread.assertThread(true);
      // The children are created in a later runnable, so mirror and zoomer stay null until it
      // runs.
      FxThread.runLater(this::createChildren);
   }

   public void createChildren()
   {
      mirror = new GraphMirror(owner);
      WidgetPane.setZOrder(mirror, 10);
      getWidgets().add(mirror);

      zoomer = new ZoomMover(owner);
      WidgetPane.setZOrder(zoomer, 90);
      getWidgets().add(zoomer);
   }

   @Override
   public void dispose()
   {
      removeListeners();
      mirror.dispose();
      zoomer.dispose();
      super.dispose();
   }

   private void addListeners()
   {
      GraphSettings settings = owner.getSettings();

      // Any of the four listed state kinds triggers a refresh.
      stateListener = (o) -> refresh();
      settings.addStateListener(stateListener, GraphSettings.ChangeKind.SPECTRUM, ModuleState.Cause.USER_INPUT, GraphSettings.ChangeKind.SHOW_OVERVIEW, DocumentState.DocumentEvent.DOCUMENT_FILE);

      // Every legend item event (visibility, colour, addition or removal) asks for a delayed
      // mirror update.
      settingsListener = new LegendListener()
      {
         @Override
         public void visibilityChanged(Object id, Object class_id, boolean visible)
         {
            updateMirror(false);
         }

         @Override
         public void colorChanged(Object id, Object class_id, Color color)
         {
            updateMirror(false);
         }

         @Override
         public void itemAdded(Object id, Object class_id)
         {
            updateMirror(false);
         }

         @Override
         public void itemRemoved(Object id, Object class_id)
         {
            updateMirror(false);
         }
      };
      settings.getLegend().addItemListener(null, settingsListener);

      // The mouse entering the overview asks for an immediate mirror update.
      mouseHandler = (e) -> updateMirror(true);
      addEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
   }

   private void removeListeners()
   {
      GraphSettings settings = owner.getSettings();

      settings.removeStateListener(stateListener);
      settings.getLegend().removeItemListener(settingsListener);
      removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
   }

   private void refresh()
   {
      GraphSettings settings = owner.getSettings();
      boolean show = settings.isShowOverview();

      // Visibility is set only when it differs from the setting; becoming visible also queues an
      // immediate mirror update.
      if (isVisible() != show)
      {
         setVisible(show);
         if (show)
         {
            FxThread.enqueue(() -> { updateMirror(true); });
         }
      }

      // the pane is disabled when the Overview should not be usable
      boolean enable = settings.getSpectrum() != null && settings.isEnabled();
      setDisable(!enable);
      // Without a spectrum, every widget passes the filter (hidden); otherwise the filter is
      // cleared.
      if (settings.getSpectrum() != null)
      {
         setFilter((Predicate)null);
      }
      else
      {
         setFilter((w) -> true);
      }
   }

   /**
    * Does nothing before createChildren has run, as mirror is still null.
    */
   public void updateMirror(boolean now)
   {
      if (mirror != null)
      {
         mirror.requestUpdate(now);
      }
   }

   /**
    * False before createChildren has run.
    */
   public boolean isMirrorRendering()
   {
      return mirror == null ? false : mirror.isRendering();
   }

   /**
    * True while the primary button is held down on the overview, as during a drag of its zoom box.
    */
   public boolean isDragging()
   {
      return isPressed();
   }

   public GraphSettings getContext()
   {
      assert owner != null;
      return owner.getSettings();
   }
}
