package bratenia.ccma.f.phasing;

import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Path widget that draws the phase curve provided by the phasing tool.
 */
final class PhaseDataModel
      extends AbstractPathWidget
{
   private final PhasingTool tab;

   private PhaseCurveFunction phaseFunction;


   /**
    * Creates the widget for the given application and phasing tool.
    */
   PhaseDataModel (
         final ProcessorModule app,
         final PhasingTool phaseTabArg
   )
   {
      super ( app );

      // A null tool is rejected here, since refreshFromModel below reads from it immediately.
      Preconditions.checkArgument ( phaseTabArg != null );

      this.tab = phaseTabArg;

      // Drawn at z-order 30 relative to the other widgets in the pane.
      WidgetPane.setZOrder ( this, 30 );

      setLineId ( LineId.SPEC_LINE_ID );

      // Sets up the first phase function, so getModel has a function from construction on.
      refreshFromModel ();
   }


   /** @see AbstractPathWidget#dispose */
   @Override
   public void dispose ()
   {
      super.dispose ();
   }


   /**
    * Return a model which covers the requested range of points.
    *
    * @param lineIndexRange range of points to be covered (not used; the whole curve is returned)
    * @return a LineView (in this case the phase curve function)
    */
   @Override
   public LineView getModel ( final DoubleRange lineIndexRange )
   {
      // Never null after construction, because the constructor calls refreshFromModel.
      assert phaseFunction != null;

      return phaseFunction;
   }


   /**
    * Set the phase curve path from the curve of the phasing tool.
    */
   void refreshFromModel ()
   {
      // Replaces the function with one over the tool's current curve, and requestRefresh then redraws
      // it.
      final PhaseCurve newDataCurve = tab.restoreOriginal ();

      phaseFunction = new PhaseCurveFunction ( newDataCurve );

      requestRefresh ();
   }
}
