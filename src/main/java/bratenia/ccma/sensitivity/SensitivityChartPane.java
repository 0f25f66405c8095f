package bratenia.ccma.sensitivity;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.StringConverter;

/**
 * A StackPane for displaying pH sensitivity charts
 * 
 */
final class SensitivityChartPane extends StackPane {
	
	// format for pH values
	private static final NumberFormat valueFormat = Ranges.RANGE_OPTICAL_B_2.getFormat();

	private static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

	// format for the transform step in the legend
	private static final NumberFormat paramFormat = Ranges.RANGE_0_14.getFormat();

	// center functions, one per chart
	private final List<PhFunction> functions = Lists.newLinkedList();

	// transform functions, one per chart (null entries fall back to the center function)
	private final List<PhFunction> transforms = Lists.newLinkedList();

	// inverse functions, one per chart (null entries fall back to the center function)
	private final List<PhFunction> inverses = Lists.newLinkedList();

	// original center points, one per chart
	private final List<PhValuePoint> origPoints = Lists.newLinkedList();

	// data points drawn over each chart
	private final List<DataPointSet> dataSets = Lists.newLinkedList();

	// pH range shown in the x axis label
	private DoubleRange range = PhValue.RANGE;

	// original center value shown in the legend
	private double origCenter = PhValue.DEFAULT.getValue();

	// step size for transforms shown in the legend
	private double origStep = 0.5d;

	// one tab per cluster
	private final TabPane tabPane = new TabPane();
	
	SensitivityChartPane() {
		this.initLayout();
		this.tabPane.getSelectionModel().selectedItemProperty()
				.addListener((final ObservableValue<? extends Tab> value, final Tab oldValue, final Tab newValue) -> {
					// only the selected tab's content takes part in layout
					for (final Tab tab : tabPane.getTabs()) {
						if (tab.getContent() instanceof Parent) {
							final Parent parent = (Parent) tab.getContent();
							for (final Node child : parent.getChildrenUnmodifiable())
								child.setManaged(tab == newValue);
						}
					}
				});
	}
	
	/**
	 * Clear all tabs of their content and remove the tabs.
	 */
	void clearTabs() {
		for (final Tab tab : tabPane.getTabs()) {
			final Node content = tab.getContent();
			if (content != null && content.getParent() != null)
				content.getParent().setVisible(true);
			tab.setContent(null);
		}
		tabPane.getTabs().clear();
	}
	
	private void initLayout() {
		setPrefSize(UiScale.scale(66.6667d), UiScale.scale(41.6667d));
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabPane.getStyleClass().add("floating");
		getChildren().add(tabPane);
	}
	
	// redraws the charts when fired
	private final Callback2 refreshListener = new Callback2() {
		@Override
		public void call() {
			SensitivityChartPane.this.redraw();
		}
	};
	
	private void redraw() {
		// An empty intersection or a single-point range falls back to the full pH range so the
		// sampled x range has width.
		DoubleRange userRange = range.intersection(PhValue.RANGE); // pH window defined by caller (possibly clipped)
		if (userRange == null || userRange.isPoint())
			userRange = PhValue.RANGE;

		final int size = functions.size();
		for (int k = 0; k < size; k += 1) {
			// get functions for this chart
			final PhFunction phFn = functions.get(k);
			final PhFunction invFn = inverses.get(k) == null ? phFn : inverses.get(k);
			final PhFunction xFn = transforms.get(k) == null ? phFn : transforms.get(k);

			// convert x range to grid lines
			double rangeMin = userRange.lowerValue(); // min x
			double rangeMax = userRange.upperValue(); // max x

			// Data points and the original point widen the x range so none is drawn off the axis.
			if (dataSets.size() > k) {
				final DataPointSet dataSet = dataSets.get(k);
				for (int m = 0; m < dataSet.size(); m += 1) {
					final double pHValueVar = dataSet.getPoint(m).getValue();
					rangeMax = Math.max(rangeMax, pHValueVar);
					rangeMin = Math.min(rangeMin, pHValueVar);
				}
			}
			if (origPoints.size() > k) {
				final double xValue = origPoints.get(k).getPoint().getValue();
				rangeMax = Math.max(rangeMax, xValue);
				rangeMin = Math.min(rangeMin, xValue);
			}

			// snap to grid lines
			final double minValueX = Math.floor(rangeMin * 5) / 5;
			final double maxValueX = Math.ceil(rangeMax * 5) / 5;
			// This widened range also becomes the starting window for the next chart in the loop,
			// so later tabs inherit earlier widening.
			userRange = new DoubleRange(rangeMin, rangeMax);

			// derive y range from function - must account for each curve separately
			final DoubleRange fnRange = this.computeRange(userRange, phFn, invFn, xFn);
			rangeMin = fnRange.lowerValue(); // min y
			rangeMax = fnRange.upperValue(); // max y

			// check data points against function
			if (dataSets.size() > k) {
				final DataPointSet dataSet = dataSets.get(k);
				for (int m = 0; m < dataSet.size(); m += 1) {
					final double yValueVar = dataSet.getValue(m);
					rangeMax = Math.max(rangeMax, yValueVar);
					rangeMin = Math.min(rangeMin, yValueVar);
				}
			}
			if (origPoints.size() > k) {
				final double yValue = origPoints.get(k).getValue();
				rangeMax = Math.max(rangeMax, yValue);
				rangeMin = Math.min(rangeMin, yValue);
			}

			// clamp the y range
			final double fltMaxY = 999.0d;
			rangeMin = Math.max(rangeMin, -fltMaxY);
			rangeMax = Math.min(rangeMax, fltMaxY);

			// add padding of 10%
			final double padding = 0.1 * (rangeMax - rangeMin);

			// widen the padded range to at least twice the minimum half window
			final double paddedHeight = rangeMax + padding - (rangeMin - padding);
			final double minHeight = 2 * Ranges.XFORM_HALFWINDOW_MIN;
			final double pastMinHt = minHeight - paddedHeight;
			// Short of the minimum height, half the shortfall is added to each side; a padded
			// height of 0.4 against a minimum of 1.0 widens each end by 0.3.
			final double vertExpansion = pastMinHt > 0 ? pastMinHt / 2 : 0;
			rangeMin = rangeMin - padding - vertExpansion;
			rangeMax = rangeMax + padding + vertExpansion;

			// round y grid to 1/10000
			final double gridLineCount = 10d;
			final double gridLineDiff = (rangeMax - rangeMin) / gridLineCount;
			final double rounder = 10000d;
			// The tick step is a tenth of the y span rounded to 0.0001, giving about ten grid
			// lines.
			final double minorGridLine = Math.round(gridLineDiff * rounder) / rounder;

			// create axes
			final NumberAxis xAxis = new NumberAxis(minValueX, maxValueX, 1.0);
			xAxis.setAnimated(false);
			xAxis.setAutoRanging(false);
			if (range.isPoint()) {
				xAxis.setLabel(CustomizerMessages.printf(
						CustomizerMessages.singular(CustomizerMessages.phSensitivitiesXAxisTitle$),
						valueFormat.format(range.lowerValue())));
			} else {
				xAxis.setLabel(CustomizerMessages.printf(
						CustomizerMessages.plural(CustomizerMessages.phSensitivitiesXAxisTitle$),
						valueFormat.format(range.lowerValue()), valueFormat.format(range.upperValue())));
			}
			final NumberAxis yAxis = new NumberAxis(rangeMin, rangeMax, minorGridLine);
			yAxis.setAnimated(false);
			yAxis.setAutoRanging(false);
			yAxis.setForceZeroInRange(false);
			yAxis.setLabel(CustomizerMessages.phSensitivitiesYAxisTitle$);
			yAxis.setTickLabelFormatter(new StringConverter<Number>() {
				@Override
				public String toString(final Number zValue) {
					return threeDecimalFormat.format(zValue);
				}

				@Override
				public Number fromString(final String string) {
					return null;
				}
			});

			// create the chart
			final SensitivityLineChart chart = new SensitivityLineChart(xAxis, yAxis);
			chart.setTitle(CustomizerMessages.printf(CustomizerMessages.phSensitivitiesChartTitleText$, k));

			// create lines
			final double left = userRange.lowerValue();
			final double right = userRange.upperValue();
			final XYChart.Series<Number, Number> phSeries = buildSeries(left, right, phFn);
			chart.addStyledSeries(phSeries);
			phSeries.getNode().setStyle("-fx-stroke-width: 0.16667em;-fx-stroke: CHART_COLOR_1;");
			final XYChart.Series<Number, Number> xSeries = buildSeries(left, right, xFn);
			chart.addStyledSeries(xSeries);
			xSeries.getNode()
					.setStyle("-fx-stroke-width: 0.08333em;-fx-stroke-dash-array: 0.5em 0.25em;-fx-stroke: CHART_COLOR_2;");
			final XYChart.Series<Number, Number> invSeries = buildSeries(left, right, invFn);
			chart.addStyledSeries(invSeries);
			invSeries.getNode()
					.setStyle("-fx-stroke-width: 0.08333em;-fx-stroke-dash-array: 0.5em 0.25em;-fx-stroke: CHART_COLOR_2;");

			// create dots
			final XYChart.Series<Number, Number> points = new XYChart.Series<>();
			final boolean havePoints = dataSets.size() > k && dataSets.get(k).size() > 0;
			if (havePoints) {
				final DataPointSet dataSet = dataSets.get(k);
				for (int m = 0; m < dataSet.size(); m += 1)
					points.getData()
							.add(new XYChart.Data<Number, Number>(dataSet.getPoint(m).getValue(), dataSet.getValue(m)));
				points.getData().sort((o1, o2) -> Double.valueOf(o1.getXValue().doubleValue())
						.compareTo(o2.getXValue().doubleValue()));
			}
			// A series' node exists only after it is added to the chart, so the style must follow
			// the add.
			chart.getData().add(points); // must be before setting style attrs
			points.getNode().setStyle("-fx-stroke: transparent;"); // hide the line between the points
			// add the original center point, drawn as a diamond
			final boolean haveOrigPt = origPoints.size() > k;
			if (haveOrigPt) {
				final PhValuePoint origPt = origPoints.get(k);
				final XYChart.Series<Number, Number> origSeries = new XYChart.Series<>();
				origSeries.getData().add(
						new XYChart.Data<Number, Number>(origPt.getPoint().getValue(), Double.valueOf(origPt.getValue())));
				chart.getData().add(origSeries); // must be before setting style attrs
				// The diamond path is drawn on the single data point's symbol node, which exists
				// only after the series is added.
				origSeries.getData().get(0).getNode()
						.setStyle("-fx-shape: 'M5,0 L10,9 L5,18 L0,9 Z';-fx-padding: 0.5833em 0.4166em 0.5833em 0.4166em;");
			}

			// construct legend
			final Node legend = buildLegend(havePoints, haveOrigPt);
			final Tab tab = tabPane.getTabs().get(k);
			final Node oldContent = tab.getContent();
			// The visibility toggle on a hidden old parent is kept together with clearTabs, which
			// also forces parents visible before removing content.
			if (oldContent != null && !oldContent.getParent().isVisible()) {
				oldContent.getParent().setVisible(true);
				oldContent.getParent().setVisible(false);
			}
			// the legend is stacked over the chart
			final StackPane contentPane = new StackPane(chart, legend);
			// chart colour definitions used by the styles above
			contentPane
					.setStyle("CHART_COLOR_1: dodgerblue;CHART_COLOR_2: derive( lightgrey, -30% );CHART_COLOR_3: derive( lightgrey, -30% );CHART_COLOR_4: red;CHART_COLOR_5: green;");
			contentPane.setAlignment(Pos.TOP_RIGHT);
			tab.setContent(contentPane);
		}
	}
	
	/**
	 * Compute the y range of the given functions over the x range by sampling the end points and every 0.25 pH in
	 * between.
	 * 
	 * @param range
	 *            - x range to be considered
	 * @param fns
	 *            - functions of pH; null entries are skipped
	 * @return - the minimum and maximum of the sampled values
	 */
	private DoubleRange computeRange(final DoubleRange range, final PhFunction... fns) {
		// A point range would give left equal to right and an infinite one could not be stepped
		// through.
		if (range == null || range.isPoint() || range.isInfinite())
			throw new IllegalArgumentException();
		
		// sampling step in pH units
		final double pHValueUnits = 0.25;

		// initially, we have no knowledge of the range values - we assign +/- infinity
		double zMin = Double.POSITIVE_INFINITY;
		double zMax = Double.NEGATIVE_INFINITY;

		// step #1 - sample the endpoints of the range
		final double left = range.lowerValue();
		final double right = range.upperValue();
		for (final PhFunction nextFn : fns) {
			if (nextFn == null)
				continue;
			final double minZValue = nextFn.evaluate(left);
			final double maxZValue = nextFn.evaluate(right);
			if (minZValue < zMin)
				zMin = minZValue;
			if (minZValue > zMax)
				zMax = minZValue;
			if (maxZValue < zMin)
				zMin = maxZValue;
			if (maxZValue > zMax)
				zMax = maxZValue;
		}

		// step #2 - sample each function at regular steps across the range
		for (final PhFunction nextFn : fns) {
			if (nextFn == null)
				continue;
			// sample the function as x goes from range min to max
			for (double zValue = left; zValue < right; zValue += pHValueUnits) {
				final double yValue = nextFn.evaluate(zValue);
				if (yValue < zMin)
					zMin = yValue;

				if (yValue > zMax)
					zMax = yValue;
			}
		}

		// Infinite or NaN samples are rejected because they cannot form an axis range.
		if (Double.isInfinite(zMax) || Double.isNaN(zMax) || Double.isInfinite(zMin) || Double.isNaN(zMin))
			throw new IllegalArgumentException("expressions produced bad values");

		// construct the result
		return new DoubleRange(zMin, zMax);
	}
	
	/**
	 * Create the plot of the function. The function is sampled at regular x intervals to form a smooth curve.
	 * 
	 * @param left
	 *            - left end-point in x
	 * @param right
	 *            - right end-point in x
	 * @param fn
	 *            - function to plot
	 */
	private XYChart.Series<Number, Number> buildSeries(final double left, final double right, final PhFunction fn) {
		// init data series with one point per step of the domain range
		final XYChart.Series<Number, Number> dataSeries = new XYChart.Series<>();
		// 120 equal steps plus the separate end point give 121 samples; from 4 to 10 the step is
		// 0.05 pH.
		for (int k = 0; k < 120; k += 1) {
			final double x = left + (right - left) / 120 * k;
			final double y = fn.evaluate(x);
			dataSeries.getData().add(new XYChart.Data<Number, Number>(x, y));
		}
		// add end point separately
		dataSeries.getData().add(new XYChart.Data<Number, Number>(right, fn.evaluate(right)));
		return dataSeries;
	}
	
	private Node buildLegend(final boolean havePoints, final boolean haveOrigPt) {
		// center line
		final Line slidersLegendLine = new Line(0d, UiScale.scale(0.5d), UiScale.scale(0.7d), UiScale.scale(0.5d));
		slidersLegendLine.setStyle("-fx-stroke-width: 0.16667em;-fx-stroke: CHART_COLOR_1;");
		// dashed transform lines
		final Line thresholdsLegendLine = new Line(0d, UiScale.scale(0.5d), UiScale.scale(0.7d), UiScale.scale(0.5d));
		thresholdsLegendLine
				.setStyle("-fx-stroke-width: 0.16667em;-fx-stroke-dash-array: 0.2em 0.3em 0.2em;-fx-stroke: CHART_COLOR_2;");

		// name the labels and stick the lines next to them
		final VBox legend = new VBox(UiScale.scale(0.5d), new Label(CustomizerMessages.phSensitivitiesCenterLineTitle$,
				slidersLegendLine), new Label(CustomizerMessages.printf(CustomizerMessages.phSensitivitiesXformLinesTitle$,
				paramFormat.format(origStep)), thresholdsLegendLine));
		if (havePoints) {
			// data point symbol
			final StackPane swatchPane = new StackPane();
			swatchPane.getStyleClass().addAll("chart-line-symbol", "series3", "default-color3");
			legend.getChildren().add(new Label(CustomizerMessages.phSensitivitiesDataPointsTitle$, swatchPane));
		}
		if (haveOrigPt) {
			// diamond symbol for the original center point
			final StackPane swatchPane = new StackPane();
			swatchPane.getStyleClass().addAll("chart-line-symbol", "series4", "default-color4");
			swatchPane.setStyle("-fx-shape: 'M5,0 L10,9 L5,18 L0,9 Z';-fx-padding: 0.5833em 0.4166em 0.5833em 0.4166em;");
			legend.getChildren().add(
					new Label(CustomizerMessages.printf(CustomizerMessages.phSensitivitiesOrigCenterTitle$,
							valueFormat.format(origCenter)), swatchPane));
		}
		for (final Node labelNode : legend.getChildren())
			labelNode.setStyle("-fx-graphic-text-gap: 0.8em;");
		
		// size to content
		legend.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		legend.setPadding(new Insets(UiScale.scale(0.75d), UiScale.scale(1d), UiScale.scale(0.75d), UiScale.scale(1d)));
		return legend;
	}
	
	/**
	 * Sets the functions to chart, one tab per function, and redraws.
	 * 
	 * @param fns
	 *            - center functions
	 * @param xFns
	 *            - transform functions
	 * @param invFns
	 *            - inverse functions
	 * @param origPts
	 *            - original center points
	 */
	void setFunctions(final List<PhFunction> fns, final List<PhFunction> xFns, final List<PhFunction> invFns,
			final List<PhValuePoint> origPts) {
		// store all functions and constants
		functions.clear();
		if (fns != null) {
			for (final PhFunction nextFn : fns) {
				if (nextFn == null)
					throw new IllegalArgumentException();
				functions.add(nextFn);
			}
		}
		origPoints.clear();
		if (origPts != null) {
			for (final PhValuePoint origPt : origPts) {
				if (origPt == null)
					throw new IllegalArgumentException();
				origPoints.add(origPt);
			}
		}
		transforms.clear();
		if (xFns != null)
			transforms.addAll(xFns);
		inverses.clear();
		if (invFns != null)
			inverses.addAll(invFns);
		
		// if this is the first time through, there are no tabs yet
		final int size = fns.size();
		// Tabs are made only once, so later calls must pass the same number of functions as the
		// first.
		if (tabPane.getTabs().isEmpty()) {
			for (int k = 0; k < size; k += 1) {
				final Tab tab = new Tab(CustomizerMessages.printf(CustomizerMessages.phSensitivitiesClusterTabText$, k));
				tabPane.getTabs().add(tab);
			}
		} else {
			assert tabPane.getTabs().size() == size;
		}
		// The four lists must line up by index because redraw reads entry k of each; origPoints is
		// left filled on this path.
		if (functions.size() != transforms.size() || transforms.size() != inverses.size() || inverses.size() != origPoints.size()) {
			functions.clear(); // caller passed bad arguments
			inverses.clear();
			transforms.clear();
			throw new IllegalArgumentException();
		}
		
		// redraw
		refreshListener.invoke();
	}
	
	/**
	 * Draw data points over each of the charts.
	 * 
	 * @param newDataSets
	 *            - one data set per function
	 */
	void setDataSets(final List<DataPointSet> newDataSets) {
		this.dataSets.clear();
		if (newDataSets != null) {
			// null entries become empty sets so that indices match the functions
			for (DataPointSet nextSet : newDataSets) {
				if (nextSet == null) {
					nextSet = new DataPointSet();
				}
				this.dataSets.add(nextSet);
			}
		}
		refreshListener.invoke();
	}
	
	/**
	 * Sets the pH range for the x axis label and the original center and transform step shown in the legend.
	 * 
	 * @param range
	 *            - pH sensitivities range
	 */
	void setRangeAndOrigin(final DoubleRange range, final double newOrigCenter, final double newOrigQuantum) {
		// A point range is allowed here: it only selects the singular axis label, and redraw
		// replaces it for sampling.
		if (range == null || range.isInfinite() || Double.isNaN(newOrigCenter) || Double.isInfinite(newOrigCenter)
				|| Double.isNaN(newOrigQuantum) || Double.isInfinite(newOrigQuantum))
			throw new IllegalArgumentException();
		this.range = range;
		this.origCenter = newOrigCenter;
		this.origStep = newOrigQuantum;
		refreshListener.invoke();
	}
	
	/**
	 * LineChart specialized for pH values and sensitivity percentages
	 * 
	 */
	private class SensitivityLineChart extends LineChart<Number, Number> {
		
		public SensitivityLineChart(final NumberAxis xAxis, final NumberAxis yAxis) {
			super(xAxis, yAxis);
			setAnimated(false);
			setStyle("-fx-background-color: -fx-control-inner-background;");
			// Symbols stay on so the data-point and original-point series show markers;
			// addStyledSeries strips them from the line series.
			setCreateSymbols(true);
			lookup(".chart-title").setStyle("-fx-padding: 2.5em 0em 3em 0em;-fx-translate-x: -4em;");
			setLegendVisible(false);
		}
		
		/**
		 * Adds a series and removes the symbol nodes created for its data points.
		 * 
		 * @param series
		 *            a data series to be drawn as a line without symbols
		 */
		private void addStyledSeries(final Series<Number, Number> series) {
			getData().add(series);
			for (final XYChart.Data<Number, Number> p : series.getData()) {
				// Clearing each data node drops its symbol; the plot-children scan below removes
				// any symbol nodes still left.
				p.setNode(null);
			}

			// remove symbol nodes left in the plot for this series
			final int seriesIndex = SensitivityLineChart.this.getData().indexOf(series);
			final List<Node> removeSet = new ArrayList<>();
			// The index is taken after the add, so it matches the "seriesN" style class the chart
			// gives this series' symbols.
			final ArrayList<String> classes = Lists.newArrayList("chart-line-symbol", "series" + (seriesIndex));
			for (final Node child : getPlotChildren()) {
				if (child instanceof StackPane && child.getStyleClass().containsAll(classes))
					removeSet.add(child);
			}
			getPlotChildren().removeAll(removeSet);
		}
		
	}
	
}
