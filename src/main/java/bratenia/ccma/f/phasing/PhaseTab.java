/*
 * Provides the phasing tab, where two sliders and two number fields edit the zero- and first-order
 * phase in degrees while the Phasing model stores radians. Each edit goes from a listener to
 * setModelUndoable on the modulet, and updateFromModel pushes the model back into the controls
 * with the updating flag raised so those writes do not loop back as new edits. The slider ranges
 * are re-centred on the current phase whenever the fine mode changes or a phase leaves the visible
 * range. The listener instances are kept in fields so dispose can detach exactly them. The auto
 * buttons hand an AutoPhaseTask to the module, which locks the overlay lines tab, computes a
 * Phasing off the FX thread and applies it back on the FX thread.
 */
package bratenia.ccma.f.phasing;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.analysis.peaks.AutoPhaser;
import bratenia.ccma.analysis.peaks.AutoPhaser2;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.KeyRemapper;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.modulet.ChangeGuardButtons;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

/**
 * Tab with the controls for manual and automatic phasing (zero and first order).
 */
final class PhaseTab extends ChangeGuardButtons< Phasing >
{
   /**
    * The sliders work in degrees and Phasing stores radians; every transfer between them
    * multiplies or divides by 0.017453292519943295, which is π/180.
    */
   private final Slider zeroOrderSlider =  new AngleSlider ();
   private final Slider firstOrderSlider = new AngleSlider ();

   /**
    * The fields use the same default ranges that the two adjust methods clamp the slider limits
    * to, so a field and its slider accept the same span.
    */
   private final NumberField zeroOrderField =  new NumberField ( ProcessorDefaults.zeroOrderRange );
   private final NumberField firstOrderField = new NumberField ( ProcessorDefaults.firstOrderRange );

   private final Button resetButton =            new MnemonicButton ( Messages.phaseTabResetButtonText$ );
   private final Button autoButton  =            new MnemonicButton ( Messages.phaseTabAutoButtonText$ );
   private final Button autoZeroOrderButton =    new MnemonicButton ( "Auto Zero-order" );
   private final CheckBox fineCheckBox =         new CheckBox ( Messages.phaseTabFineCheckBoxText$ );

   private final CheckBox pivotCheckBox =        new CheckBox ( Messages.phaseTabUsePivotCheckBoxText$ );

   /**
    * Written only when an auto-phase result is applied; updateStatus declares a local of the same
    * name.
    */
   private Phasing phase = null;
   /**
    * True while updateFromModel writes model values into the controls; the slider, field and pivot
    * handlers do nothing then, so those writes do not become new undoable models.
    */
   private boolean updating = false;
   /**
    * True when the next slider value change should start a new undo step; valueChangingListener
    * sets it back to true when a drag starts or ends, and the slider listener clears it after the
    * first change it applies.
    */
   private boolean initialChange = true;


   /**
    * Kept as fields so that removeListeners detaches the very same instances; removing a newly
    * built lambda would leave the originals attached.
    */
   private ChangeListener < Number > sliderValueListener;
   private ChangeListener < Boolean > valueChangingListener;
   private ChangeListener < String > textListener;
   private ChangeListener < Boolean > phaseListener;
   private ChangeListener < Boolean > pivotListener;


   /**
    * Creates a new Phase tab.
    *
    * @param toolArg  the tool that creates this tab
    */
   public PhaseTab ( final PhasingTool toolArg )
   {
      super ( toolArg );

      // build the layout, show the current model, then hook the listeners
      buildContent();
      // The controls are filled before addListeners runs, so these initial setValue calls cannot
      // fire any handler.
      updateFromModel();
      addListeners();
   }
   /**
    * @see ChangeGuardButtons#dispose()
    */
   @Override
   public void dispose ()
   {
      // Detaches every handler installed by addListeners before the base class disposes the rest.
      removeListeners ();
      super.dispose();
   }
   /**
    * Builds the layout of the tab.
    */
   private void buildContent()
   {
      // Columns 1 to 3 hold the label, slider and field of each order, the empty growing panes in
      // columns 0 and 4 keep them centred, and row 2 holds the button bar across columns 0 to 3.
      final GridPane grid = new GridPane();
      grid.setAlignment ( Pos.CENTER );
      grid.setHgap (  UiScale.scale ( 1.0 ) );
      grid.setVgap ( UiScale.scale ( 1.0 ) );

      zeroOrderSlider.setId ( "zero-order-slider" );
      // The slider id is set just above because it is read here to link the field to its slider
      // for hovering.
      zeroOrderField.getHoverNodeIds ().add ( zeroOrderSlider.getId () );

      firstOrderSlider.setId ( "first-order-slider" );
      firstOrderField.getHoverNodeIds ().add ( firstOrderSlider.getId () );

      Label zeroOrderSliderLabel =  new Label ( Messages.phaseTabZeroOrderSliderText$ );
      grid.add ( zeroOrderSliderLabel, 1, 0 );
      GridPane.setHgrow ( zeroOrderSlider, Priority.ALWAYS );
      grid.add ( zeroOrderSlider, 2, 0 );
      zeroOrderField.setPrefColumnCount ( 6 );
      zeroOrderField.setAlignment ( Pos.CENTER );
      grid.add ( zeroOrderField, 3, 0 );

      Label firstOrderSliderLabel = new Label ( Messages.phaseTabFirstOrderSliderText$ );
      grid.add ( firstOrderSliderLabel, 1, 1 );
      GridPane.setHgrow ( firstOrderSlider, Priority.ALWAYS );
      grid.add ( firstOrderSlider, 2, 1 );
      firstOrderField.setPrefColumnCount ( 6 );
      firstOrderField.setAlignment ( Pos.CENTER );
      grid.add ( firstOrderField, 3, 1 );

      fineCheckBox.setSelected ( false );

      // Add a little padding
      HBox.setMargin ( autoButton,  new Insets ( 0, 0, 0, UiScale.scale ( 1.5 ) ) );
      HBox.setMargin ( fineCheckBox, new Insets ( 0, 0, 0, UiScale.scale ( 1.5 ) ) );

      autoButton.setTooltip ( new WrappingTooltip ( Messages.phaseTabAutoButtonToolTip$ ) );
      autoZeroOrderButton.setTooltip ( new WrappingTooltip ( Messages.zeroPhaseTabAutoButtonToolTip$ ) );
      resetButton.setTooltip ( new WrappingTooltip ( Messages.phaseTabResetButtonToolTip$ ) );
      HBox hbox = new HBox (
            UiScale.scale ( 0.5 ),
            pivotCheckBox,
            fineCheckBox,
            autoButton,
            autoZeroOrderButton,
            resetButton
      );
      hbox.setAlignment ( Pos.BASELINE_RIGHT );
      hbox.setMaxHeight ( Double.NEGATIVE_INFINITY );
      hbox.setPadding ( new Insets ( UiScale.scale ( 0.75 ), 0, 0, 0 ) );
      grid.add ( hbox, 0, 2, 4, 1 );

      grid.setMaxWidth ( Double.MAX_VALUE );

      // Empty growing panes in the outer columns of the grid
      Pane zeroOrderSliderGrowPane = new Pane();
      GridPane.setHgrow ( zeroOrderSliderGrowPane, Priority.ALWAYS );
      grid.add ( zeroOrderSliderGrowPane, 4, 0 );

      Pane firstOrderSliderGrowPane = new Pane();
      GridPane.setHgrow ( firstOrderSliderGrowPane, Priority.ALWAYS );
      grid.add ( firstOrderSliderGrowPane, 0, 0 );

      setContent ( grid );

   }

   /**
    * Copies the current model into the controls: slider ranges first, then the values converted
    * from radians to degrees, the pivot box, the reset button state and the status line. Called
    * from the constructor and whenever the fine check box fires.
    */
   void updateFromModel ()
   {
      // Update everything without generating events
      updating = true;

      // Adjust the slider ranges:
      adjustZeroOrderRange();
      // The ranges must be set before the values, because a Slider clamps its value to min and
      // max; a phase outside the old range would otherwise show at the slider's edge.
      adjustFirstOrderRange();

      // Set the slider values:
      final Phasing model = getModulet().getCurrentModel ();

      final double phase0 = model.getPhase0 ();
      // For example, a phase0 of π/2 radians is shown as 90 degrees in both the slider and the
      // field.
      zeroOrderSlider.setValue ( phase0 / 0.017453292519943295 );
      zeroOrderField.setValue ( phase0 / 0.017453292519943295 );

      final double phase1 = model.getPhase1 ();
      firstOrderSlider. setValue ( phase1 / 0.017453292519943295 );
      firstOrderField.setValue ( phase1 / 0.017453292519943295 );

      pivotCheckBox.setSelected ( model.isPivoted() );

      // Reset is unavailable while the model reports time domain.
      resetButton.setDisable ( model.isTimeDomain() );

      updateStatus ();

      updating = false;
   }

   private void addListeners ()
   {
      final ProcessorModule module = getModulet ().getApp ();

      // Add special handling for key presses to slider
      zeroOrderSlider.addEventFilter ( KeyEvent.KEY_PRESSED, KeyRemapper.create ( zeroOrderSlider, true, true ) );
      firstOrderSlider.addEventFilter ( KeyEvent.KEY_PRESSED, KeyRemapper.create ( firstOrderSlider, true, true ) );

      // Pressing or releasing Shift toggles the fine check box, whose action handler then
      // refreshes the tab.
      ChangeListener < Boolean > phaseListener = ( observable, oldValue, newValue ) -> fineCheckBox.fire (  );

      this.phaseListener = phaseListener;

      // The held property belongs to the application, so this listener stays attached past the
      // tab's life unless removeListeners takes it off.
      getModulet ().getApp ().getModifierKeyState ().heldProperty ().addListener (
            phaseListener
      );


      sliderValueListener = ( observable, oldValue, newValue ) -> {
         // Any change not from the zero-order slider is handled as the first-order slider, the
         // only other slider this listener is registered on.
         if ( !updating && observable == zeroOrderSlider.valueProperty () )
         {
            final Phasing model = getModulet ().getCurrentModel ();
            final double newPhase0 = zeroOrderSlider.getValue ();

            // Compared in degrees, so a slider value equal to the model's phase produces no new
            // model and no undo step.
            if ( model.getPhase0 () / 0.017453292519943295 != newPhase0 )
            {
               // The new phase0 in radians; phase1 and the pivot point come from the model and the
               // pivot flag from the check box.
               double p0 = newPhase0 * 0.017453292519943295;
               double piv = getModulet ().getCurrentModel ().getPivot ();
               Phasing newWidget = new Phasing ( p0, model.getPhase1 (), pivotCheckBox.isSelected (), piv );

               // Only the first change of a drag starts a new undo step
               getModulet().setModelUndoable ( newWidget, initialChange );
               initialChange = false;
            }
         }
         else if ( !updating )
         {
            final Phasing model = getModulet ().getCurrentModel ();
            // The slider gives degrees while the model's phase1 is in radians, hence the
            // conversions below.
            final double newPhaseDegrees = firstOrderSlider.getValue ();

            if ( model.getPhase1 () / 0.017453292519943295 != newPhaseDegrees )
            {
               // When pivoted, phase0 is corrected for the change in phase1 about the pivot.
               double pivot = getModulet ().getCurrentModel ().getPivot ();
               double p0;
               if ( model.isPivoted () )
               {
                  double da = newPhaseDegrees - model.getPhase1 () / 0.017453292519943295;
                  double change = da * 0.017453292519943295;
                  int N = module.getOverlayLinesTab ().getSpectrum ().getPointCount ();
                  // Worked example: N = 1000 points, pivot 499, a move of +10 degrees gives change
                  // ≈ 0.1745 rad, so p0 drops by 0.1745 × (1000 − 1 − 499) / 1000 ≈ 0.0873 rad,
                  // about 5 degrees.
                  p0 = model.getPhase0 () - change * ( N - 1 - pivot ) / N;
               }
               else
               {
                  p0 = model.getPhase0 ();
               }

               // Both phases go into the model in radians; the pivot flag comes from the check
               // box, not the model.
               Phasing newModel = new Phasing ( p0, newPhaseDegrees * 0.017453292519943295, pivotCheckBox.isSelected (), pivot );
               getModulet ().setModelUndoable ( newModel, initialChange );
               initialChange = false;
            }
         }
      };

      zeroOrderSlider.valueProperty ().addListener ( sliderValueListener );
      firstOrderSlider.valueProperty ().addListener ( sliderValueListener );

      // Consuming the handled UP and DOWN presses keeps them from reaching handlers on parent
      // nodes.
      KeyHandler keyPressHandler = keyEvent -> {
         final Object source = keyEvent.getSource ();
         if ( source instanceof Slider )
         {
            final Slider slider = (Slider) source;
            if ( keyEvent.getCode () == KeyCode.DOWN || keyEvent.getCode () == KeyCode.UP )
            {
               if ( keyEvent.getCode () == KeyCode.UP )
               {
                  slider.decrement ();
                  keyEvent.consume ();
               }
               else  // DOWN case
               {
                  slider.increment ();
                  keyEvent.consume ();
               }
            }
         }
      };
      zeroOrderSlider.setOnKeyPressed ( keyPressHandler );
      firstOrderSlider.setOnKeyPressed ( keyPressHandler );

      /* Handle mouse wheel scrolls on the sliders if one of them has focus */
      EventHandler< ScrollEvent> scrollHandler = (ScrollEvent event) -> {

         // A scroll is handled only while its slider has focus; otherwise the event stays
         // unconsumed and the enclosing panel can scroll.
         if(event.getSource() == zeroOrderSlider && zeroOrderSlider.isFocused ())
         {
            // A zero vertical delta matches neither branch and is left unconsumed.
            if(event.getDeltaY() > 0)
            {
               zeroOrderSlider.increment ();
               event.consume (); // This will prevent scroll-the-panel consequences
            }
            else if(event.getDeltaY() < 0)
            {
               zeroOrderSlider.decrement ();
               event.consume (); // This will prevent scroll-the-panel consequences
            }
         }
         else if(event.getSource() == firstOrderSlider && firstOrderSlider.isFocused ())
         {
            if(event.getDeltaY() > 0)
            {
               firstOrderSlider.increment ();
               event.consume (); // This will prevent scroll-the-panel consequences
            }
            else if(event.getDeltaY() < 0)
            {
               firstOrderSlider.decrement ();
               event.consume (); // This will prevent scroll-the-panel consequences
            }
         }
      };

      zeroOrderSlider.setOnScroll ( scrollHandler );
      firstOrderSlider.setOnScroll ( scrollHandler );

      // this listener is set up to "reset" the initialChange boolean so that it can be used
      //    later, the first time the listener for value changes is called ...
      valueChangingListener = ( observable, oldValue, newValue ) -> initialChange = true;

      // valueChanging flips true at drag start and false at drag end, and both flips reset
      // initialChange.
      zeroOrderSlider.valueChangingProperty ().addListener ( valueChangingListener );
      firstOrderSlider.valueChangingProperty ().addListener ( valueChangingListener );

      // Each text edit only refreshes the status line and Ok button; the model changes only when a
      // field fires its action.
      textListener = ( observable, oldValue, newValue ) -> updateStatus ();

      zeroOrderField.textProperty ().addListener ( textListener );
      firstOrderField.textProperty ().addListener ( textListener );

      ActionHandler textHandler = event -> {
         final Object source = event.getSource ();
         // Ignore changes made while the tab updates itself
         if ( !updating && source == zeroOrderField )
         {
            final Phasing model = getModulet ().getCurrentModel ();

            // The handler expects valid text here because getValue is unboxed on the next line.
            assert zeroOrderField.isTextValid ();

            // Unlike the slider listener, this compares in radians against the model's phase0.
            final double p0 = zeroOrderField.getValue ().doubleValue () * 0.017453292519943295;
            if ( model.getPhase0 () != p0 )
            {
               double piv = getModulet ().getCurrentModel ().getPivot ();
               Phasing newWidget = new Phasing ( p0, model.getPhase1 (), pivotCheckBox.isSelected (), piv );
               // Field entries always pass true, so each accepted entry is its own undo step.
               getModulet ().setModelUndoable ( newWidget, true );
            }
         }
         else if ( !updating && source == firstOrderField )
         {
            final Phasing model = getModulet ().getCurrentModel ();

            assert firstOrderField.isTextValid();

            final Number v = firstOrderField.getValue ();

            final double p1 = v.doubleValue () * 0.017453292519943295;

            double p0;
            double piv = getModulet ().getCurrentModel ().getPivot ();
            // Same pivot correction as the slider listener, but p0 is computed before the phase1
            // comparison and used only when phase1 actually changed.
            if ( model.isPivoted () )
            {
               double currentFirstOrderPhase = model.getPhase1 () / 0.017453292519943295;
               double da = v.doubleValue () - currentFirstOrderPhase;
               double change = da * 0.017453292519943295;
               int N = module.getOverlayLinesTab ().getSpectrum ().getPointCount ();
               p0 = model.getPhase0 () - change * ( N - 1 - piv ) / N;
            }
            else
            {
               p0 = model.getPhase0 ();
            }

            if ( model.getPhase1 () != p1 )
            {
               Phasing newModel = new Phasing ( p0, p1, pivotCheckBox.isSelected (), piv );
               getModulet ().setModelUndoable ( newModel, true );
            }
         }
      };

      zeroOrderField.setOnAction ( textHandler );
      firstOrderField.setOnAction ( textHandler );

      // adjust the range when the fine tuning mode is changed...
      ActionHandler fineCheckBoxSelected = event -> updateFromModel();

      fineCheckBox.setOnAction ( fineCheckBoxSelected );

      // The second AutoPhaseTask argument is its fineTune flag: true for this button, false for
      // autoButton.
      autoZeroOrderButton.setOnAction ( event -> {
         // Holding Shift runs the auto phaser with the inverted sign.
         boolean invertSign = !getModulet ().getApp ().getModifierKeyState ().isHeld ();

         // run autophaser in a background thread
         module.execute ( new AutoPhaseTask ( invertSign, true ) );
      } );

      autoButton.setOnAction ( event -> {
         boolean invertSign = !getModulet ().getApp ().getModifierKeyState ().isHeld ();
         module.execute ( new AutoPhaseTask ( invertSign, false ) );
      } );

      resetButton.setOnAction ( event -> {
         // Reset zeros both phases but keeps the pivot flag and the model's pivot point.
         getModulet ().setModelUndoable (
               new Phasing (0.0, 0.0, pivotCheckBox.isSelected(), getModulet().getCurrentModel().getPivot() ),
               true
         );
         module.getStatusPanel ().showMessage ( Messages.phaseTabResetButtonStatusText$ );
      } );

      // Turning the pivot on takes the pivot from the centre of the displayed spectrum's Csi,
      // turning it off sets it to 0.0; both phases are kept.
      ChangeListener< Boolean > pivotListener = ( observable, oldValue, newValue ) -> {
         // Skips the setSelected call that updateFromModel makes.
         if ( updating )
         {
            return;
         }
         final Phasing model = getModulet ().getCurrentModel ();
         final double p0 = model.getPhase0 ();
         final double piv = newValue
               ?   ( module.getOverlayLinesTab ().getSpectrum ().getCsi ().getCenter () )
               :   ( 0.0 );
         getModulet ().setModelUndoable (
            new Phasing (p0, model.getPhase1 (), newValue, piv), true
         );
      };

      this.pivotListener = pivotListener;

      pivotCheckBox.selectedProperty ().addListener ( pivotListener);
   }

   /**
    * Must mirror every listener and handler added in addListeners, since the Shift key property
    * outlives this tab.
    */
   private void removeListeners ()
   {
      // Must mirror every listener and handler added in addListeners; each handler property is
      // cleared by setting it to null.
      getModulet ().getApp ().getModifierKeyState ().heldProperty ().removeListener ( phaseListener );
      zeroOrderSlider.valueProperty ().removeListener ( sliderValueListener );
      firstOrderSlider.valueProperty ().removeListener ( sliderValueListener );
      zeroOrderSlider.setOnKeyPressed ( null );
      firstOrderSlider.setOnKeyPressed ( null );
      zeroOrderSlider.setOnScroll ( null );
      firstOrderSlider.setOnScroll ( null );
      zeroOrderSlider.valueChangingProperty ().removeListener ( valueChangingListener );
      firstOrderSlider.valueChangingProperty ().removeListener ( valueChangingListener );
      zeroOrderField.textProperty ().removeListener ( textListener );
      firstOrderField.textProperty ().removeListener ( textListener );
      zeroOrderField.setOnAction ( null );
      firstOrderField.setOnAction ( null );
      fineCheckBox.setOnAction ( null );
      autoButton.setOnAction ( null );
      resetButton.setOnAction ( null );
      autoZeroOrderButton.setOnAction ( null );
      pivotCheckBox.selectedProperty ().removeListener ( pivotListener);
   }

   // Update the Ok button enabled status and Status Bar after a phase change
   private void updateStatus ()
   {
      // A null value means the field's text is invalid; each order then counts as 1 for valid or 0
      // for invalid.
      final Number zero = zeroOrderField.getValue ();
      final Number first = firstOrderField.getValue ();
      int zeroOrderValid = zero != null ?  1 : 0 ;
      int firstOrderValid = first != null ?  1 : 0;

      final Spectrum2 activeSpectrum = getModulet ().getApp ().getOverlayLinesTab ().getSpectrum ();

      Phasing phase = getModulet ().getCurrentModel ();

      // When both fields are invalid only the zero-order error is shown, since the status bar
      // holds one message.
      if ( zeroOrderValid == 0 )
      {
         String err = zeroOrderField.getErrorMessage ( false );
         getStatusBar ().showMessage ( err, MessageLevel.ERR );
      }
      else if ( firstOrderValid == 0 )
      {
         String err = firstOrderField.getErrorMessage ( false );
         getStatusBar ().showMessage ( err, MessageLevel.ERR );
      }
      else
      {
         if ( pivotCheckBox.isSelected () )
         {
            // The pivot is stored in points and shown in ppm of the active spectrum.
            double pivotPpm = activeSpectrum.convertUnits ( Unit.PTS, Unit.PPM, phase.getPivot () );
            getStatusBar ().showMessage ( Messages.printf ( Messages.phaseTabPivotStatusMsg$, pivotPpm ), MessageLevel.INFO );
         }
         else
         {
            showHelperText ();
         }

         final double p0 = zero.doubleValue () * 0.017453292519943295;
         final double p1 = first.doubleValue () * 0.017453292519943295;
         // A trial Phasing from the typed field values, so the Ok button reflects what is typed
         // rather than only the committed model; it carries no pivot. With an invalid field phase
         // stays the current model, but the Ok button is disabled anyway.
         phase = new Phasing ( p0, p1 );
      }

      getOkButton ().setDisable ( zeroOrderValid == 0 || firstOrderValid == 0 || !isValidModel ( phase ) );
   }


   /**
    * Re-centres the zero-order slider on phase0 when the phase is zero, when the span does not
    * match the mode, or when the phase lies outside the range; otherwise the limits stay put so
    * the slider does not jump during a drag.
    */
   private void adjustZeroOrderRange ()
   {
      Phasing model = getModulet ().getCurrentModel ();

      double phase = model.getPhase0 ();

      // Adjust the slider range as needed
      double sliderLo = zeroOrderSlider.getMin ();
      double sliderHi = zeroOrderSlider.getMax ();

      double phase0 = phase / 0.017453292519943295;
      double minVisibleRange;
      boolean resetSlider = false;
      double sliderSpan = sliderHi - sliderLo;

      // If phase has be zeroed, we simply want to reset the slider ranges
      boolean isFine = fineCheckBox.isSelected ();

      // A zero phase always resets, so the slider returns to a window centred on 0, such as [-180,
      // 180] in coarse mode before clamping.
      if ( model.getPhase0 () == 0.0 )
      {
         resetSlider = true;
      }
      else if ( isFine )
      {
         if ( sliderSpan != 30.0 )
         {
            resetSlider = true;
         }
      }
      else
      {
         if ( sliderSpan != 360.0 )
         {
            resetSlider = true;
         }
      }

      // Working in units of degrees here
      if ( phase0 < sliderLo || phase0 > sliderHi || resetSlider )
      {
         double lo = phase0;
         double hi = phase0;
         minVisibleRange = fineCheckBox.isSelected () ? 15.0 : 180.0;
         double pad = minVisibleRange;

         lo -= pad;
         hi += pad;

         Number min = ProcessorDefaults.zeroOrderRange.getMin ();
         Number max = ProcessorDefaults.zeroOrderRange.getMax ();

         // Keep the range within valid limits
         if ( min != null  )
         {
            final double minVal = min.doubleValue ();
            if ( lo < minVal )
            {
               lo = minVal;
               hi = lo + 2.0 * minVisibleRange;
            }
         }
         if ( ( max != null ) )
         {
            final double maxVal = max.doubleValue ();
            if ( hi > maxVal )
            {
               hi = maxVal;
               lo = hi - 2.0 * minVisibleRange;
            }
         }

         final double r1 = hi;
         zeroOrderSlider.setMin ( lo );
         zeroOrderSlider.setMax ( r1 );
         zeroOrderSlider.setMajorTickUnit ( ( r1 - lo ) / 2.0 );
         // The block increment is in degrees, 0.01 fine or 0.15 coarse, and is the step the
         // increment and decrement calls of the key and wheel handlers use.
         zeroOrderSlider.setBlockIncrement ( fineCheckBox.isSelected () ? 0.01 : .15 );
      }
   }

   /**
    * Same scheme as adjustZeroOrderRange with doubled spans: a pad of 30 fine or 360 coarse and an
    * expected span of 60 or 720 degrees.
    */
   private void adjustFirstOrderRange ()
   {
      Phasing model = getModulet ().getCurrentModel ();
      double phase = model.getPhase1 ();

      // Adjust the slider range as needed
      double sliderLo = firstOrderSlider.getMin ();
      double sliderHi = firstOrderSlider.getMax ();

      double phase1 = phase / 0.017453292519943295;

      double minVisibleRange;
      double sliderSpan = sliderHi - sliderLo;
      boolean resetSlider = false;

      // If phase has be zeroed, we simply want to reset the slider ranges
      boolean isFine = fineCheckBox.isSelected ();

      if( model.getPhase1 () == 0.0 )
      {
         resetSlider = true;
      }
      else if ( isFine )
      {
         if ( sliderSpan != 60.0 )
         {
            resetSlider = true;
         }
      }
      else
      {
         if ( sliderSpan != 720.0 )
         {
            resetSlider = true;
         }
      }

      // Working in units of degrees here
      if ( phase1 < sliderLo || phase1 > sliderHi || resetSlider )
      {
         double lo = phase1;
         double hi = phase1;
         minVisibleRange = fineCheckBox.isSelected () ? 30.0 : 360.0;
         double pad = minVisibleRange;

         lo -= pad;
         hi += pad;

         Number min = ProcessorDefaults.firstOrderRange.getMin ();
         Number max = ProcessorDefaults.firstOrderRange.getMax ();

         // Keep the range within valid limits
         if ( min != null )
         {
            final double minVal = min.doubleValue ();
            if ( lo < minVal )
            {
               lo = minVal;
               hi = lo + 2.0 * minVisibleRange;
            }
         }
         if ( max != null )
         {
            final double maxVal = max.doubleValue ();
            if ( hi > maxVal )
            {
               hi = maxVal;
               lo = hi - 2.0 * minVisibleRange;
            }
         }
         firstOrderSlider.setMin ( lo );
         firstOrderSlider.setMax ( hi );
         firstOrderSlider.setMajorTickUnit ( ( hi - lo ) / 2.0 );
         firstOrderSlider.setBlockIncrement ( fineCheckBox.isSelected () ?  0.01 : .15 );
      }
   }


   //----------------------------------------------------------------------------------------------
   // Auxiliary classes
   //----------------------------------------------------------------------------------------------
   private class AngleSlider
         extends Slider
   {
      private AngleSlider ()
      {
         setLabelFormatter (
               new StringConverter < Double > ()
               {
                  @Override
                  public String toString ( Double degs )
                  {
                     return Messages.printf ( Messages.phaseTabSliderValueLabelText$, degs.intValue () );
                  }

                  @Override
                  public Double fromString ( String s )
                  {
                     // Only the toString direction is needed to draw tick labels, so the reverse
                     // conversion returns null.
                     return null;
                  }
               }
         );
         setShowTickLabels ( true );
         setPrefWidth ( UiScale.scale ( 15.0 ) );
         setMaxWidth ( Double.MAX_VALUE );
         setPadding ( new Insets ( 0, UiScale.scale ( 0.5 ), 0, 0 ) );
      }
   }


   /**
    * Runs one auto-phase: it holds the overlay lines tab lock, picks an algorithm by the
    * spectrum's Csi phase name and posts the result to the FX thread.
    */
   private final class AutoPhaseTask
         extends BackgroundTask
   {
      private final boolean invertSign;
      private final boolean fineTune;

      private AutoPhaseTask ( boolean invertSignAutoPhase, boolean fineTuneAutoPhase )
      {
         super ( false, false );
         invertSign = invertSignAutoPhase;
         fineTune = fineTuneAutoPhase;
      }

      @Override
      public void run ()
      {
         super.run ();

         ProcessorModule module = getModulet ().getApp ();

         final Spectrum2 spectrum = module.getOverlayLinesTab ().getSpectrum ();

         // Without a spectrum only an error is logged; no lock is requested and no dialog is
         // opened.
         if ( spectrum == null )
         {
            Log.logObject ( "ERROR: no spectrum available to autophase!" );
         }
         else
         {
            // Starts as EMPTY so the finally block always has a handle to close, even when
            // requestLock or create throws.
            ProgressHandle progressDelayDialog = ProgressHandle.EMPTY;

            try
            {
               // Released in the finally block under the same class name, after success and after
               // any Throwable.
               module.getOverlayLinesTab ().requestLock ( this.getClass ().getName () );

               progressDelayDialog = ProgressHandle.create ( Messages.phaseTabDelayDialogText$, module.getWindow () );

               final String nucleusSymbol = spectrum.getCsi ().getPhase ().getName ();
               // The reference route is taken for the name DSS, or for TSP when the spectral width
               // is below 50.0.
               final boolean isDSSorTSP =
                     ( "DSS".equalsIgnoreCase ( nucleusSymbol ) )
                           ||
                           (
                                 ( "TSP".equalsIgnoreCase ( nucleusSymbol )
                                       &&
                                       ( spectrum.getSpectralWidth () < 50.0 )
                                 )
                           );

               final Phasing p;

               if ( isDSSorTSP )
               {
                  Spectrum2 copySpectrum = PeakMath.copyWithBaselineRemoved ( spectrum );

                  // The fit runs on a baseline-removed copy with the Csi centre as hint, and a
                  // non-null result counts as finding the reference; the AutoPhaser2 route does
                  // not take invertSign.
                  boolean existsRef =  PhaseFitter.fitPhaseWithHint ( copySpectrum, spectrum.getCsi ().getCenter () ) != null;

                  if ( existsRef )
                  {
                     Log.logObject ( "using phasing algorithm based on DSS" );

                     p = AutoPhaser2.autophaseInverting ( spectrum, fineTune );
                  }
                  else
                  {
                     Log.logObject ( "could not find DSS in this spectrum, so regular phasing algorithm." );

                     p = AutoPhaser.autophase ( spectrum, invertSign, fineTune );
                  }
               }
               else
               {
                  p = AutoPhaser.autophase ( spectrum, invertSign, fineTune );
               }

               // apply the result on the FX thread
               FxThread.runLater ( () -> {

                  if ( p != null )
                  {
                     phase = p;

                     getModulet().setModelUndoable ( phase, true );

                     module.getStatusPanel ().showMessage ( Messages.phaseTabAutoButtonStatusText$ );
                  }
                  else
                  {
                     Log.logObject ( "WARNING: couldn't perform autophase" );
                  }
               } );


            }
            catch ( Throwable t )
            {
               // Any Throwable is logged and not rethrown, and the finally block still releases
               // the lock and closes the dialog.
               Log.logObjectWithThrowable ( "unexpected error in autophasing:", t );
            }
            finally
            {
               module.getOverlayLinesTab ().releaseLock ( this.getClass ().getName () );

               progressDelayDialog.close ();
            }
         }
      }
   }

}
