/*
 * A graph overlay that marks, for each pH indicator, where its peaks fall for the current pH. Each
 * peak gets a vertical line at the centre pH and a translucent band between the positions for pH
 * minus and plus the uncertainty. All shapes are created once in the constructor, and their
 * geometry is bound to three PhValue properties and to the graph's ranges. updateContent copies
 * the PhTab's current model into those properties, and the bindings then move the shapes.
 */
package bratenia.ccma.f.f.markers;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.PhIndicator;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.WidgetPane;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * A pH marker overlay
 */
final class PhMarkerLayer extends RefreshingGraphNode {

	/**
	 * The source of the marker data
	 */
	private final PhTab source;
	/**
	 * The current spectrum
	 */
	private final Spectrum2 spectrum;
	/**
	 * Center pH
	 */
	private ObjectProperty<PhValue> centerProperty = new SimpleObjectProperty<PhValue>(PhValue.DEFAULT);
	/**
	 * Lower bound -tolerance
	 */
	private ObjectProperty<PhValue> lowerProperty = new SimpleObjectProperty<PhValue>(PhValue.DEFAULT);
	/**
	 * Upper bound + tolerance
	 */
	private ObjectProperty<PhValue> upperProperty = new SimpleObjectProperty<PhValue>(PhValue.DEFAULT);
	/**
	 * Color by indicator
	 */
	private static final Map<PhIndicator, Color> colorByKind = ImmutableMap.of(
			PhIndicator.TRIS_INDICATOR, Prefs.getColor("processor.color.imidazole"),
			PhIndicator.BIS_INDICATOR, Prefs.getColor("processor.color.creatinine"),
			PhIndicator.PKA_INDICATOR, Prefs.getColor("processor.color.dftmp"),
			PhIndicator.HISTIDINE_INDICATOR, Prefs.getColor("processor.color.histidine")
	);

	/**
	 * A spectrum must already be on the event bus, because every marker position is converted
	 * through it.
	 */
	public PhMarkerLayer(PhTab source) {
		super(source.getApp());
		this.source = source;
		spectrum = getEventBus().getSpectrum();
		Preconditions.checkArgument(spectrum != null);
		WidgetPane.setZOrder(this, 40);
		addAllMarkers();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Adds a marker for each peak of each indicator
	 */
	private void addAllMarkers() {
		// These four indicators are exactly the keys of colorByKind, so the colour lookup in
		// addMarkersFor always finds an entry.
		addMarkersFor(PhIndicator.TRIS_INDICATOR);
		addMarkersFor(PhIndicator.BIS_INDICATOR);
		addMarkersFor(PhIndicator.PKA_INDICATOR);
		addMarkersFor(PhIndicator.HISTIDINE_INDICATOR);
	}

	/**
	 * Adds a marker for the specified indicator
	 */
	private void addMarkersFor(final PhIndicator indicator) {
		// pick up color
		final GraphCanvas graph = getView();
		final Color color = colorByKind.get(indicator);
		assert color != null;

		// pick up graph bounds
		final ReadOnlyObjectProperty<?> fullRange = graph.fullRangeProperty();
		final ReadOnlyObjectProperty<?> visibleRange = graph.visibleRangeProperty();
		// Marker heights follow minY and maxY of the full range, selected by property name, not
		// the visible range.
		final DoubleBinding miY = Bindings.selectDouble(fullRange, "minY");
		final DoubleBinding maY = Bindings.selectDouble(fullRange, "maxY");

		// Computes the graph location of a pH value, for a given peak
		class PHLocation implements Callable<Double> {
			private final int peakIndex;
			final ObservableValue<PhValue> values;

			public PHLocation(ObservableValue<PhValue> observed, int i) {
				peakIndex = i;
				values = observed;
			}

			@Override
			public Double call() {
				// This maps pH to this peak's ppm position, then to spectrum points, then to a
				// graph base coordinate. The result is truncated to a whole number, so 123.7
				// becomes 123.0.
				double pk = indicator.peaksFromPh(values.getValue())[peakIndex];
				double pnt = spectrum.convert(Unit.PPM, Unit.PTS, pk);
				double npt = (int) graph.toBaseCoordinate(pnt, true);
				return npt;
			}
		}

		// iterate over peaks marking each
		for (int i = 0; i < indicator.getPeakCount(); i++) {
			// add the peak marker
			Line pmarker = new Line();
			// The dependencies include both graph ranges, so zooming or panning recomputes the x
			// position as well as a pH change.
			pmarker.startXProperty().bind(Bindings.createDoubleBinding(new PHLocation(centerProperty, i), centerProperty, fullRange, visibleRange));
			// Binding endX to startX keeps the marker vertical.
			pmarker.endXProperty().bind(pmarker.startXProperty());
			pmarker.startYProperty().bind(miY);
			pmarker.endYProperty().bind(maY);
			pmarker.setMouseTransparent(true);
			pmarker.setStrokeWidth(1.2);
			pmarker.setStroke(color);

			// add lower->upper tolerance marker
			Rectangle tolMarker = new Rectangle();
			DoubleBinding upper = Bindings.createDoubleBinding(new PHLocation(upperProperty, i), upperProperty, fullRange, visibleRange);
			DoubleBinding lower = Bindings.createDoubleBinding(new PHLocation(lowerProperty, i), lowerProperty, fullRange, visibleRange);
			// Either pH bound may map to the smaller x, so min and max keep the width
			// non-negative. For example, upper at 150 and lower at 200 give x 150 and width 50.
			NumberBinding low = Bindings.min(upper, lower);
			NumberBinding hi = Bindings.max(upper, lower);
			tolMarker.xProperty().bind(low);
			tolMarker.widthProperty().bind(hi.subtract(low));
			tolMarker.yProperty().bind(miY);
			tolMarker.heightProperty().bind(maY.subtract(miY));
			tolMarker.setMouseTransparent(true);
			tolMarker.setStroke(null);
			tolMarker.setFill(color);
			tolMarker.setOpacity(0.15);

			// The band is added before the line, so the line is drawn over it.
			getChildren().addAll(tolMarker, pmarker);
		}
	}

	void refreshFromModel() {
		requestRefresh();
	}

	/**
	 * These are the keys of the immutable map, in the order they were declared.
	 */
	public Collection<PhIndicator> getIndicators() {
		return colorByKind.keySet();
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		// The layer is hidden whenever no spectrum is present.
		final boolean present = getEventBus().getSpectrum() != null;
		setSuppressed(! present, "no-spectrum-available");
	}

	@Override
	protected void updateContent() {
		// For pH 7.4 with uncertainty 0.2, the band spans pH 7.2 to 7.6. The properties are set
		// before the base update runs.
		PhTab.PhModel state = source.getCurrentModel();
		centerProperty.set(state.getPh());
		double ph = state.getPh().getValue();
		double t = state.getUncertainty();
		lowerProperty.set(new PhValue(ph - t));
		upperProperty.set(new PhValue(ph + t));
		super.updateContent();
	}

}
