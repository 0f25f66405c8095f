package bratenia.ccma.overlay.stack;

import static bratenia.ccma.ui.input.UiScale.scaleRounded;
import static javafx.beans.binding.Bindings.max;
import static javafx.beans.binding.Bindings.min;
import static javafx.beans.binding.Bindings.selectDouble;
import static javafx.beans.binding.Bindings.selectInteger;
import static javafx.beans.binding.Bindings.when;
import static javafx.util.Duration.ZERO;
import static javafx.util.Duration.millis;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.a.c.c.axis.TickAxis;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.utils.ColorUtils;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Rectangle;

/**
 * Graphical representation of the stack "slider" which can be dragged vertically
 * over the spectrum view to set the amount of stacking.
 */
public final class StackSliderView extends RefreshingGraphNode
{
	// Constants
	protected static final int BASE_STROKE_WIDTH = TickAxis.TICK_SPACING;
	protected static final int THIN_STROKE_WIDTH = scaleRounded(0.16666666666666666);
	private static final int RECT_WIDTH = scaleRounded(1.6);
	private static final int MIN_OFFSET = scaleRounded(0.4166666666666667);
	private static final int MAX_OFFSET = scaleRounded(0.6666666666666666);	
	
	//Private members
	private final Component context;	
	private DoubleProperty stackAmount = new SimpleDoubleProperty(0);
	private final DoubleProperty spacing = new SimpleDoubleProperty(MIN_OFFSET);
	/**
	 * Spacing animates from the narrow to the wide gap over 120 ms; playing at rate -1 runs it
	 * back to narrow.
	 */
	private final Timeline animation = new Timeline(
		new KeyFrame(ZERO, new KeyValue(spacing, MIN_OFFSET)),
		new KeyFrame(millis(120), new KeyValue(spacing, MAX_OFFSET)));
	
	// Callback objects for memory cleanup
	private StackListener modelListener;
	private OverlayListener overlayListener;
	private StateListener sliderListener;
	private MouseHandler mouseHandler;
	private ChangeListener<Boolean> visibilityListener;
	private ChangeListener<Number> stackAmountListener;
	

	/**
	 * Constructs a StackSliderView instance to render onto a given view port.
	 * 
	 * @param context on which to render.
	 */
	public StackSliderView(Component context)
	{
		super(context, true);

		this.context = context;

		buildGraphics();

		// Register for notifications
		addListeners();

		// One time call to update component
		requestRefresh();
	}

	
	@Override
	public void dispose()
	{
		// Listeners are removed before disposal so the model, store and command stop holding this
		// node.
		removeListeners();
		
		super.dispose();
	}


	private void addListeners()
	{
		modelListener = new StackListener()
		{
			@Override
			public void stackAmountChanged(double newAmount)
			{
				requestRefresh();
			}

			@Override
			public void weightChanged(FileLine o, double newValue)
			{
				/* ignored because we don't care about weights */
			}
		};
		context.getOverlayCommand().getStackModel().addListener(modelListener);

		overlayListener = new OverlayListener()
		{
			@Override
			public void overlayRemoved(FileLine id) {
				requestRefresh();
			}

			@Override
			public void overlayAdded(FileLine id, String htmlName, Spectrum2 s,
					Path filePath) {
				requestRefresh();
			}

		};
		context.getOverlayCommand().getOverlayStore().addListener(overlayListener);

		sliderListener = state -> requestRefresh();
		context.getOverlayCommand().addListener(sliderListener, OverlayCommand.Option.SHOW_STACK_SLIDER);

		mouseHandler = (MouseEvent event) ->
		{
			// Both press and drag set the amount, so a single click jumps the stack to that
			// height.
			setStackAmountFromY(event.getY());
		};
		addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
		addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);

		visibilityListener = (observable, oldValue, newValue) ->
		{
			getView().setViewInsets(new Insets(-1, -1, -1, newValue ? RECT_WIDTH : 0));

			// Nudge the insets on a later pulse, then restore them
			FxThread.enqueue(() ->
			{
				// Insets are set to a different value and then back, so a change is registered on
				// the later pulse even if the final value is unchanged.
				getView().setViewInsets(new Insets(-1, -1, -1, 2));
				getView().setViewInsets(new Insets(-1, -1, -1, newValue ? RECT_WIDTH : 0));
			});
		};
		visibleProperty().addListener(visibilityListener);

		// Starts animation when stack amount > 0. Reverses animation when stack amount <= 0
		stackAmountListener = (observable, oldValue, newValue) ->
		{
			double oldAmount = oldValue.doubleValue();
			double newAmount = newValue.doubleValue();

			// Only crossings of zero start the animation; changes that stay on one side of zero
			// leave the spacing alone.
			if (oldAmount <= 0 && newAmount > 0)
			{
				animation.setRate(1.0);
				animation.play();
			}
			else if (oldAmount > 0 && newAmount <= 0)
			{
				animation.setRate(-1.0);
				animation.play();
			}
		};
		stackAmount.addListener(stackAmountListener);
	}


	private void removeListeners()
	{
		// We need to unregister here because node may be discarded before
		// it ever becomes visible in the scene-graph.
		context.getOverlayCommand().getStackModel().removeListener(modelListener);
		context.getOverlayCommand().getOverlayStore().removeListener(overlayListener);
		context.getOverlayCommand().removeListener(sliderListener);
		removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
		removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
		visibleProperty().removeListener(visibilityListener);
		stackAmount.removeListener(stackAmountListener);
	}


	/**
	 * Sets stack-amount from regular scale pixel-coordinates.
	 *
	 * @param y Pixel-coordinate
	 */
	private void setStackAmountFromY(double y)
	{
		// Negative world Y, from dragging below the baseline, is clamped to zero since the model
		// rejects negative amounts.
		final double amount = Math.max(0, getView().toVisibleCoordinate(y, false));
		context.getOverlayCommand().getStackModel().setStackAmount(amount);
	}


	@Override
	protected void registerListeners()
	{
		super.registerListeners();

		OverlayCommand osc = context.getOverlayCommand();

		// Determine if the slider should be visible
		setSuppressed(osc.getSpectrum() == null, "no-spectrum-loaded");
		setSuppressed(!osc.isStackSliderShown(), "stack-slider-turned-off");
		setSuppressed(osc.getOverlayStore().size() <= 0, "no-overlays-to-stack");
	}


	/**
	 * Creates all of the visual elements of this object.
	 */
	private void buildGraphics()
	{
		final GraphCanvas p = getView();

		final ReadOnlyObjectProperty<?> viewBounds = p.boundsProperty();
		final ReadOnlyObjectProperty<?> worldBounds = p.contentBoundsProperty();
		final IntegerBinding minY = selectInteger(worldBounds, "minY");
		final IntegerBinding maxY = selectInteger(worldBounds, "maxY");
		// The slider's view Y follows the stack amount and is recomputed whenever the world bounds
		// or the visible (zoomed) bounds change.
		final IntegerBinding y = new IntegerBinding() {
			{
				super.bind(stackAmount, p.contentBoundsProperty(), p.visibleBoundsProperty());
			}
			protected int computeValue()
			{
				return (int)p.toBaseCoordinate(stackAmount.get(), false);
			}
		};

		final Rectangle r = new Rectangle();
		r.xProperty().bind(selectInteger(viewBounds, "minX"));
		r.setWidth(RECT_WIDTH);
		r.yProperty().bind(minY);
		r.heightProperty().bind(selectDouble(viewBounds, "height"));
		r.fillProperty().bind(new ObjectBinding<Paint>()
		{
			{
				super.bind(colorValueProperty());
			}

			protected Paint createPaint()
			{
				return ColorUtils.blend(colorValueProperty().get(), Color.WHITE, 0.02);
			}

			protected Paint computeValue()
			{
				return createPaint();
			}
		});

		// Line between the stack slider and the actual spectrum
		final Line associationLine = new Line();
		associationLine.startXProperty().bind(selectInteger(viewBounds, "minX").add(RECT_WIDTH));
		associationLine.endXProperty().bind(associationLine.startXProperty());
		associationLine.startYProperty().bind(r.yProperty());
		associationLine.endYProperty().bind(maxY);
		associationLine.strokeProperty().bind(colorValueProperty());
		associationLine.setStrokeWidth(BASE_STROKE_WIDTH);

		// Some of these elements should dim themselves when out of bounds
		final DoubleBinding horizontalLineOpacity = when(minY.lessThan(y).and(maxY.greaterThan(y))).then(1.0).otherwise(0.35);

		final DoubleBinding lineLeft = r.xProperty().add(scaleRounded(0.25));
		final DoubleBinding lineRight = r.xProperty().add(r.widthProperty()).subtract(scaleRounded(0.5833333333333334));
		// Markers are clamped to the visible range so they stay on the bar when the amount is off
		// screen.
		final NumberBinding clampedY = min(max(y, minY), maxY);

		// Draw a horizontal line above the focal line
		final Line ya = new Line();
		ya.startXProperty().bind(lineLeft);
		ya.endXProperty().bind(lineRight);
		ya.startYProperty().bind(clampedY.subtract(spacing));
		ya.endYProperty().bind(clampedY.subtract(spacing));
		ya.setStrokeWidth(THIN_STROKE_WIDTH);
		ya.opacityProperty().bind(horizontalLineOpacity);

		// Draw the focal line
		final Line yb = new Line();
		yb.startXProperty().bind(lineLeft);
		yb.endXProperty().bind(lineRight);
		yb.startYProperty().bind(clampedY);
		yb.endYProperty().bind(clampedY);
		yb.setStrokeWidth(THIN_STROKE_WIDTH);
		yb.opacityProperty().bind(horizontalLineOpacity);

		// Draw a horizontal line below the focal line
		final Line yc = new Line();
		yc.startXProperty().bind(lineLeft);
		yc.endXProperty().bind(lineRight);
		yc.startYProperty().bind(clampedY.add(spacing));
		yc.endYProperty().bind(clampedY.add(spacing));
		yc.setStrokeWidth(THIN_STROKE_WIDTH);
		yc.opacityProperty().bind(horizontalLineOpacity);

		// The little arrow that points to the spectrum
		final NumberBinding arrowXa = r.xProperty().add(r.widthProperty());
		// The arrow tip follows the clamped focal line, so it also stays within bounds.
		final DoubleProperty arrowYa = yb.startYProperty();
		final int arrowOffset = scaleRounded(0.25);

		// The arrow that points to the spectrum -- E.g. tip of the arrow
		final MoveTo moveTo = new MoveTo();
		moveTo.xProperty().bind(arrowXa);
		moveTo.yProperty().bind(arrowYa);

		// The arrow that points to the spectrum -- E.g. wing up
		final LineTo lineToUp = new LineTo();
		lineToUp.xProperty().bind(arrowXa.subtract(arrowOffset));
		lineToUp.yProperty().bind(arrowYa.add(arrowOffset));

		// The arrow that points to the spectrum -- E.g. wing down
		final LineTo lineToDown = new LineTo();
		lineToDown.xProperty().bind(arrowXa.subtract(arrowOffset));
		lineToDown.yProperty().bind(arrowYa.subtract(arrowOffset));

		// Build the actual arrowhead
		final javafx.scene.shape.Path arrowPath = new javafx.scene.shape.Path();
		arrowPath.fillProperty().bind(colorValueProperty());
		arrowPath.opacityProperty().bind(horizontalLineOpacity);
		arrowPath.getElements().setAll(
			moveTo,
			lineToUp,
			lineToDown,
			new ClosePath());

		// Add the elements to our scene-graph
		getChildren().addAll(
			associationLine,
			r,
			ya,
			yb,
			yc,
			arrowPath);
	}


	@Override
	protected void updateContent()
	{
		super.updateContent();

		final OverlayStackModel stackModel = context.getOverlayCommand().getStackModel();
		// The property's change listener drives the spacing animation when the amount crosses
		// zero.
		stackAmount.set(Math.max(0, stackModel.getStackAmount()));
	}
}
