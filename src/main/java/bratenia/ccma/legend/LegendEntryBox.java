/*
 * Builds one legend row for an item: a visibility checkbox, a color swatch, name and description
 * labels and an action bar, all fed by a LegendModel. The constructor wraps the item in a
 * LegendEntry swatch, lays out the controls according to the item's parent category, registers a
 * model listener that refreshes the labels on every change, and wires the checkbox back to the
 * model's visibility. Overlay-category items also get a hidden details row holding a slider whose
 * range shifts when dragged to an end and zooms on scroll. dispose detaches the listeners
 * registered in the constructor.
 */
package bratenia.ccma.legend;

import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import static com.google.common.base.Preconditions.checkNotNull;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A horizontal box containing controls representing 
 * a legend entry.
 */
public class LegendEntryBox extends HBox {
	private final Object item;
	
	private final LegendModel provider;

	private final CheckBox visibilityCheckBox = new CheckBox();

	/**
	 * Shared opacity for the action bar and the checkbox; their visibility is bound to opacity
	 * above 0, so setting 0 hides both.
	 */
	private final DoubleProperty opacity = new SimpleDoubleProperty(1);

	private final ObjectProperty<ColorPickerButton> colorProperty; 

	private final Label nameLabel = new Label();

	private final Label descriptionLabel = new Label();

	private final StackPane swatchPane = new StackPane();
	
	private final LegendActionBar contentNode = new LegendActionBar();

	/**
	 * Created only for overlay-category items and stays null otherwise, so setDetailsVisible and
	 * toggleDetails need an overlay-category entry.
	 */
	private HBox detailsBox;

	private Boolean expandable;
	
	private LegendItemListener listener;
	
	private ActionHandler colorHandler;
	
	private final long sleepMillis = 25;
	
	/**
	 * The range is reshaped by the drag and scroll handlers in bindControls and by zoomSlider.
	 */
	private Slider slider = new Slider(Double.MIN_VALUE, Double.MAX_VALUE, 0.0);
	
	private ImageView icon = new ImageView("/graphics/icons/common/legend/16x16/stack.overlays.png");

	/**
	 * Constructs the instance.
	 * 
	 * @param item	represents something that has a swatch (color), 
	 * name and description (text), and visibility (boolean)
	 * @param provider source of color, name, description, and visibility information
	 * @param expandable whether the icon toggling the details row is shown
	 */
	public LegendEntryBox(Object item, LegendModel provider, Boolean expandable) {
		super(UiScale.scale(0.5));

		checkNotNull(item);
		checkNotNull(provider);
		
		this.item = item;
		this.provider = provider;
		// Field initializers have already created the checkbox, which the SwatchProperty
		// constructor binds the swatch's disabled state to.
		this.colorProperty = new SwatchProperty(new LegendEntry(item, provider));

		setAlignment(Pos.CENTER_LEFT);

		this.expandable = expandable;
		// bindControls builds the layout, installListeners connects model and checkbox, and
		// refreshLabels then fills the texts and the checkbox selection from the model.
		bindControls();
		installListeners();
		refreshLabels();
	}		

	/**
	 * Clears the box and removes its listeners.
	 */
	public void dispose() {
		// Going through SwatchProperty.setSwatch disposes the LegendEntry swatch and unbinds its
		// disable state and tooltip; null is not placed in the swatch pane.
		colorProperty.set(null);
		contentNode.getButtons().clear();
		removeListeners();
	}

	public final ObservableList<Action> getContentNodes() {
		return contentNode.getButtons();
	}
	
	public final ObjectProperty<ColorPickerButton> colorProperty() {
		return colorProperty;
	}
	
	public final Object getItem() {
		return item;
	}

	public final DoubleProperty entryOpacityProperty() {
		return opacity;
	}
	
	private void bindControls() {
		visibilityCheckBox.setGraphicTextGap(0);
		visibilityCheckBox.setTooltip(new WrappingTooltip(CommonMessages.legendVisibilityCheckboxToolTipText$));

		descriptionLabel.setStyle("-fx-font-size: 0.8em;");
		// Name and description are greyed out while the item is unchecked.
		nameLabel.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
		nameLabel.setOnMouseClicked(event ->
		{
			// A primary double click writes the item's current path back through setPath; when
			// that path is null the item's class is logged first.
			if(event.getClickCount() == 2)
				if (event.getButton() == MouseButton.PRIMARY)
					if (provider.getPath(item) != null)
						provider.setPath(item,provider.getPath(item));
					else
					{
						Log.logObject("line id class= "+item.getClass().toString());
						provider.setPath(item,provider.getPath(item));
					}
		});
		descriptionLabel.setOnMouseClicked(event ->
		{
			if(event.getClickCount() == 2)
				if (event.getButton() == MouseButton.PRIMARY)
					if (provider.getPath(item) != null)
						provider.setPath(item, provider.getPath(item));
					else
					{
						Log.logObject("line id class= "+item.getClass().toString());
						provider.setPath(item,provider.getPath(item));
					}
		});
		descriptionLabel.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));

		contentNode.opacityProperty().bind(opacity);
		// The action bar shows while opacity is above 0 and takes layout space only while this
		// whole box is visible.
		contentNode.visibleProperty().bind(Bindings.lessThan(0, contentNode.opacityProperty()));
		contentNode.managedProperty().bind(visibleProperty());

		// For fixed items the checkbox is hidden outright and the icon is not tied to opacity.
		if (provider.isFixed(item)) 
		{
			visibilityCheckBox.setVisible(false);
		}
		else 
		{
			visibilityCheckBox.opacityProperty().bind(opacity);
			visibilityCheckBox.visibleProperty().bind(Bindings.lessThan(0, visibilityCheckBox.opacityProperty()));
			icon.visibleProperty().bind(Bindings.lessThan(0, visibilityCheckBox.opacityProperty()));
		}


		// The swatch sits at index 0 of the pane, which setSwatch relies on when replacing it.
		swatchPane.getChildren().add(colorProperty.get());
		icon.setOnMouseClicked(event -> {
			toggleDetails();
		});
		slider.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event)
			{
				// When a primary drag reaches an end of the range, the window slides by one major
				// tick unit; with min 0, max 10 and tick 2.5, a value of 10 gives min 2.5, max
				// 12.5 and the thumb stays at 10. A value of 0 never shifts.
				if (event.getButton() == MouseButton.PRIMARY)
				{
					double value = slider.getValue();
					if (value != 0)
					{
						double tickUnit = slider.getMajorTickUnit();
						double min = slider.getMin();
						double max = slider.getMax();
						double range = max - min;

						if (value == slider.getMax())
						{
							try
							{
								// The handler pauses sleepMillis on the event thread before each
								// shift, which slows repeated shifts during a continuous drag.
								TimeUnit.MILLISECONDS.sleep(sleepMillis);
								// The tick unit is not recomputed here, so sliding keeps the
								// window's width.
								slider.setMin(min + tickUnit);
								slider.setMax(max + tickUnit);
								slider.setValue(value);
							}
							catch (InterruptedException e)
							{
								Log.logObject(e.toString());
							}

						}
						else if (value == slider.getMin())
						{
							try
							{
								TimeUnit.MILLISECONDS.sleep(sleepMillis);
								// A shift that would take the minimum below zero resets the window
								// to start at 0 with the same width, so dragging down never shifts
								// the range below zero.
								if (min - tickUnit < 0)
								{
									slider.setMin(0);
									slider.setMax(range);
									slider.setValue(0);
								}
								else
								{
									// Sliding down keeps the width and the thumb value, as the
									// upward case does.
									slider.setMin(min - tickUnit);
									slider.setMax(max - tickUnit);
									slider.setValue(value);
								}
							}
							catch (InterruptedException e)
							{
								Log.logObject(e.toString());
							}
						}
					}
				}
			}
		});
		slider.setOnScroll(new EventHandler<ScrollEvent>()
		{
			@Override public void handle(ScrollEvent event)
			{
				// Scrolling recentres the window on the value and scales its half-width by 1.2, or
				// by 1/1.2 for a negative delta; a zero delta also widens.
				double delta = event.getDeltaY();
				double factor = 1.2;
				if (delta < 0)
					factor = 1 / factor;
				double value = slider.getValue();
				double sliderMin = slider.getMin();
				// Example: min 0, max 10, value 5 gives rng 5; scrolling up gives min max(0, -1) =
				// 0 and max 12, scrolling down gives min about 0.83 and max about 9.17.
				double rng = 0.5 * (slider.getMax() - sliderMin);
				slider.setMin(Math.max(0, value - factor * rng));
				// Max is taken from the clamped min, so near 0 the window keeps its full width but
				// is no longer centred on the value.
				slider.setMax(slider.getMin() + 2 * rng * factor);
				updateTickMarks(slider);
			}
		});
		HBox.setHgrow(contentNode, Priority.ALWAYS);
		contentNode.setMaxWidth(Double.MAX_VALUE);
		// The parent category picks the layout: overlay items get two rows with an optional toggle
		// icon, change-lock items drop the swatch, and all others use a single row.
		if(provider.getParent(item) == OverlayCommand.OVERLAY_CATEGORY){
			HBox box;
			if(expandable){
				box = 
						new HBox(UiScale.scale(0.3), visibilityCheckBox, swatchPane, new VBox(UiScale.scale(0.1667), nameLabel, descriptionLabel), icon, contentNode);
			}
			else{
				box = new HBox(UiScale.scale(0.3), visibilityCheckBox, swatchPane, new VBox(UiScale.scale(0.1667), nameLabel, descriptionLabel), contentNode);
			}			
			// The details row starts collapsed at zero height and hidden until setDetailsVisible
			// opens it.
			detailsBox = new HBox(slider);
			detailsBox.setMinHeight(0);
			detailsBox.setMaxHeight(0);
			detailsBox.setVisible(false);
			getChildren().addAll(new VBox(box, detailsBox));
			box.setAlignment(Pos.CENTER);
		}
		else if(provider.getParent(item) != OverlaySettings.CHANGE_LOCK){
			getChildren().addAll(visibilityCheckBox, swatchPane, new VBox(UiScale.scale(0.1667), nameLabel, descriptionLabel), contentNode);
		}
		else{  // Change lock: no swatch, a spacer pads short labels
			HBox spacer = new HBox(UiScale.scale(0.01));
			double maxLabelWidth = 35;  // Represents the label width maximum
			double nameLabelWidth = nameLabel.getBoundsInParent().getWidth();
			double dist = maxLabelWidth - nameLabelWidth;  // If negative, labels might overlap action bar
			// For example, a 20-wide name label gives the spacer a preferred width of 15; wider
			// labels leave the spacer at its default.
			if(dist > 0){
				spacer.setPrefWidth(dist);
			}
			getChildren().addAll(visibilityCheckBox, new VBox(UiScale.scale(0.1667), nameLabel, descriptionLabel), spacer, contentNode);
		}
	}

	private void installListeners() {
		// Each of the four model callbacks rereads name, description and visibility rather than
		// using the passed value.
		this.listener = new LegendListener()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void nameChanged(Object legend, Object item, String name) 
			{
				refreshLabels();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void descriptionChanged(Object legend, Object item, String description) {
				refreshLabels();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void visibilityChanged(Object legend, Object item, boolean visible) 
			{
				refreshLabels();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void pathChanged(Object legend, Object item, Path color) 
			{
				refreshLabels();
			}
		};
		provider.addItemListener(item, this.listener);

		// The checkbox's ACTION handler pushes its selection to the model as the item's
		// visibility; it is kept in a field so removeListeners can detach the same instance.
		colorHandler = event -> provider.setVisible(item, visibilityCheckBox.isSelected());
		visibilityCheckBox.addEventHandler(ActionEvent.ACTION, colorHandler);
	}

	private void removeListeners() {
		provider.removeItemListener(this.listener);
		visibilityCheckBox.removeEventHandler(ActionEvent.ACTION, colorHandler);
	}

	private void refreshLabels() 
	{
		nameLabel.setText(provider.getName(item));

		String description = provider.getDescription(item);
		// Blank descriptions clear the label instead of being formatted into the message template.
		if(StringUtils2.isBlank(description))
			descriptionLabel.setText("");
		else
			descriptionLabel.setText(
					CommonMessages.printf(CommonMessages.legendEntryDescriptionText$, description));

		// setSelected fires no ACTION event, so updating from the model does not loop back into
		// setVisible.
		visibilityCheckBox.setSelected(provider.isVisible(item));
	}

	/**
	 * @param slider zoom range of slider
	 */
	public static void zoomSlider(Slider slider){
		// The window spans from 0 to twice the value; for example, value 5 gives min 0 and max 10.
		// A value of 0 (raised to Double.MIN_VALUE, a new slider's minimum) would give a
		// zero-width range, which the tick unit refuses, so it gets the window 0 to 1.
		double value = slider.getValue();
		double zoomFactor = 1;
		double factor = zoomFactor * (value > Double.MIN_VALUE ? value : 1);
		double sliderMin = Math.max(0, value - factor);
		double sliderMax = value + factor;
		slider.setMin(sliderMin);
		slider.setMax(sliderMax);
		updateTickMarks(slider);
	}

	/**
	 * Shows tick marks and labels and scales tick unit and block increment to the slider's range.
	 *
	 * @param slider slider to update
	 */
	public static void updateTickMarks(Slider slider){
		double min = slider.getMin();
		double max = slider.getMax();

		slider.setShowTickLabels(true);
		slider.setShowTickMarks(true);
		// Example: a range of 0 to 12 gives major ticks every 3, five minor ticks between them,
		// and arrow-key steps of 0.12.
		slider.setMajorTickUnit(0.25 * (max - min));
		slider.setMinorTickCount(5);
		slider.setBlockIncrement(0.01 * (max - min));			
	}
	
	/**
	 * @param visible will be updated
	 */
	public void setDetailsVisible(boolean visible){
		// Opened rows are capped at 100 in height; closed rows get 0 so they take no space while
		// hidden.
		if(visible) detailsBox.setMaxHeight(100);
		else detailsBox.setMaxHeight(0);
		detailsBox.setVisible(visible);
	}
	
	public void toggleDetails(){
		// The icon click lands here, and the row toggles only when the model holds a path for the
		// item.
		if (provider.getPath(item) != null) setDetailsVisible(!detailsBox.isVisible());
	}
	
	public Label getNameLabel()
	{
		return nameLabel;
	}
	
	public HBox getDetailsBox()
	{
		return detailsBox;
	}
	
	public Slider getSlider()
	{
		return slider;
	}
	
	/**
	 * Every set goes through setSwatch, so the node in the swatch pane, its disabled binding, its
	 * tooltip and its size follow the property's value.
	 */
	private class SwatchProperty extends SimpleObjectProperty<ColorPickerButton> 
	{
		private final Tooltip tooltip = new WrappingTooltip(CommonMessages.legendColorPickerToolTipText$);
		
		public SwatchProperty(ColorPickerButton swatch) {
			super(swatch);
			checkNotNull(swatch);
			swatch.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
			Tooltip.install(swatch, tooltip);
			applySize();
		}
	
		private void applySize() {
			get().setPrefSize(UiScale.scale(2.2), UiScale.scale(2.2));
		}

		/**
		 * Replaces the swatch shown in the swatch pane.
		 *
		 * @param swatch the new swatch, or null
		 */
		public void setSwatch(ColorPickerButton swatch) {
			ColorPickerButton current = get();
			if(swatch == current) return;
			
			// The current swatch must be the pane's first child before it is replaced.
			assert swatchPane.getChildren().get(0) == current;
			
			// A LegendEntry swatch is disposed when replaced, so the old swatch must not be
			// reused.
			if(current instanceof LegendEntry) {
				((LegendEntry)current).dispose();
			}
			
			if(null != current) {
				current.disableProperty().unbind();
				Tooltip.uninstall(current, tooltip);
			}
			// super.set avoids recursing through the overridden set below.
			super.set(swatch);
			if(null != swatch) {
				swatchPane.getChildren().set(0, swatch);
				swatch.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
				Tooltip.install(swatch, tooltip);
				applySize();
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void set(ColorPickerButton obj) 
		{
			setSwatch(obj);
		}
	}
}
