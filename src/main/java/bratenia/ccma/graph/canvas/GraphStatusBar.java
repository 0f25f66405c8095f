/*
 * Shows the pointer position in the graph's current axis units, the spectrum's magnet frequency
 * and its pH in three labels. It also shows fading messages for overzoom, scale changes and
 * entering region mode. The constructor calls attachListeners, which wires canvas overzoom events,
 * pointer moves, settings changes and spectrum attribute changes to the update methods.
 * detachListeners undoes this on dispose. Each update method reads the current spectrum from the
 * settings and blanks its label when there is none.
 */
package bratenia.ccma.graph.canvas;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.graph.animation.ZoomBase.OverzoomEvent;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;

public class GraphStatusBar extends FadingMessageBar {
    /**
     * Static formats from the shared ranges, used both to size the labels and to fill them.
     */
    private static final NumberFormat frequencyFormat = Ranges.CONDITIONAL_RANGE.getFormat();
    private static final NumberFormat phFormat = Ranges.PH_VALUE_RANGE.getFormat();

    private final NumberFormatter xValueFormat;
    private final NumberFormatter yValueFormat;
    private EventHandler<OverzoomEvent> zoomHandler;
    /**
     * These are held in fields so detachListeners can remove the very instances that were added.
     */
    private ChangeListener<Point2D> viewportListener = null;
    private StateListener spectrumListener = null;
    private Spectrum.Listener measurementListener = null;

    private final Label locationLabel = new Label();
    private final Label frequencyLabel = new Label();
    private final Label phLabel = new Label();
    private final ChartContext graph;

    /**
     * The last pointer position on the canvas. It is set to null when the spectrum changes, until
     * the pointer moves again.
     */
    private Point2D cursorPoint = null;

    protected GraphStatusBar(ChartContext model) {
        Preconditions.checkNotNull(model);
        this.graph = model;

        xValueFormat = new NumberFormatter(1, 8);
        yValueFormat = new NumberFormatter(1, 6);

        // Each label is fitted to a sample text with a wide value, built with the same message
        // format the updates use.
        fitLabelWidth(frequencyLabel, CommonMessages.printf(CommonMessages.graphMagnetFreqStatusBarText$,
                frequencyFormat.format(1000)));

        fitLabelWidth(phLabel, CommonMessages.printf(CommonMessages.graphPHStatusBarText$, phFormat.format(10)));

        fitLabelWidth(locationLabel, CommonMessages.printf(CommonMessages.graphLocationStatusBarText$, "-10000", " ppm",
                "-10000", " si"));

        getNodes().setAll(frequencyLabel, phLabel, locationLabel);
        attachListeners();
    }

    @Override
    public void dispose() {
        detachListeners();
        super.dispose();
    }

    private void attachListeners() {
        final GraphCanvas plotter = graph.getCanvas();

        zoomHandler = event -> showMessage(CommonMessages.graphOverZoomedStatusBarText$);
        plotter.addEventHandler(OverzoomEvent.OVERZOOM_TYPE, zoomHandler);

        // Pointer moves and spectrum changes both reach updateLocation through this one callback.
        final Callback2 updateCallback = new Callback2() {
            @Override
            public void call() {
                updateLocation();
            }
        };

        viewportListener = (value, oldValue, newValue) -> {
            // The field is written before invoking the callback because updateLocation reads the
            // position from it.
            GraphStatusBar.this.cursorPoint = newValue;
            updateCallback.invoke();
        };

        plotter.pointerPositionProperty().addListener(viewportListener);

        final GraphSettings settings = graph.getSettings();

        spectrumListener = param -> {
            if (GraphSettings.ChangeKind.XSCALE.equals(param)) {
                showMessage(CommonMessages.printf(CommonMessages.graphSetXScaleStatusBarText$, settings
                        .getXScale()
                        .getSuffix()));

            } else if (GraphSettings.ChangeKind.YSCALE.equals(param)) {
                showMessage(CommonMessages.printf(CommonMessages.graphSetYScaleStatusBarText$, settings
                        .getYScale()
                        .getSuffix()));

            } else if (GraphSettings.ChangeKind.SELECT_REGION_MODE.equals(param)) {
                // The message is shown only when region mode turns on; leaving the mode shows
                // nothing.
                if (settings.isRegionMode()) {
                    showMessage(CommonMessages.graphSelectRegionStatusBarText$);
                }
            } else if (GraphSettings.ChangeKind.SPECTRUM.equals(param)) {
                // A new spectrum drops the old pointer position, so the location label blanks.
                // Frequency and pH are read again from the new spectrum.
                cursorPoint = null;
                updateCallback.invoke();
                updateFrequency();
                updatePh();
            }
        };
        // The listener is subscribed only to the four kinds handled above.
        settings.addStateListener(spectrumListener,
                GraphSettings.ChangeKind.XSCALE,
                GraphSettings.ChangeKind.YSCALE,
                GraphSettings.ChangeKind.SELECT_REGION_MODE,
                GraphSettings.ChangeKind.SPECTRUM);

        measurementListener = (spectrum, which) -> {
            if (which.equals(Spectrum.Attribute.MAGNET_FREQ)) updateFrequency();
            else if (which.equals(Spectrum.Attribute.PH)) updatePh();
        };
        // Frequency and pH can change on the shown spectrum without any SPECTRUM settings change,
        // so they are also watched on the controller.
        final SpectrumController graphModel = settings.getGraphModel();
        graphModel.addListener(measurementListener,
                Spectrum.Attribute.MAGNET_FREQ,
                Spectrum.Attribute.PH);
    }

    /**
     * Removes exactly what attachListeners added. It is called from dispose, so a disposed bar stops
     * receiving updates.
     */
    private void detachListeners() {
        final GraphCanvas plotter = graph.getCanvas();
        final GraphSettings settings = graph.getSettings();

        plotter.removeEventHandler(OverzoomEvent.OVERZOOM_TYPE, zoomHandler);
        plotter.pointerPositionProperty().removeListener(viewportListener);
        settings.removeStateListener(spectrumListener);

        final SpectrumController graphModel = settings.getGraphModel();
        graphModel.removeListener(measurementListener);
    }

    private void updateLocation() {
        final GraphCanvas plotter = graph.getCanvas();
        final GraphSettings settings = graph.getSettings();
        final Spectrum2 spectrum = settings.getSpectrum();

        if (cursorPoint == null || spectrum == null) {
            locationLabel.setText("");
            return;
        }

        // The pointer is mapped to a data point in points on both axes, which the spectrum then
        // converts into the chosen units.
        Point2D visiblePoint = plotter.toVisiblePoint(new Point2D(cursorPoint.getX(),
                cursorPoint.getY()));

        Unit unit = settings.getXScale();
        UnitSystem yUnit = settings.getYScale();

        // The canvas scales, converted from points into the display units, become the formatters'
        // reference values before the coordinates are formatted.
        double yScale = spectrum.convertYScale(UnitSystem.PTS,
                yUnit,
                plotter.getYScale());
        double xScale = spectrum.convertXScale(Unit.PTS,
                unit,
                plotter.getXScale());
        xValueFormat.setReferenceValue(xScale);
        yValueFormat.setReferenceValue(yScale);

        final double xValue = spectrum.convertX(Unit.PTS,
                unit,
                visiblePoint.getX());
        final double yValue = spectrum.convertY(UnitSystem.PTS,
                yUnit,
                visiblePoint.getY());

        // The arguments are the x value, x suffix, y value and y suffix, in the same order as the
        // sample text that sized this label.
        String locationText = CommonMessages.printf(CommonMessages.graphLocationStatusBarText$,
                xValueFormat.format(xValue),
                unit.getSuffix(),
                yValueFormat.format(yValue),
                yUnit.getSuffix());
        locationLabel.setText(locationText);
    }

    private void updateFrequency() {
        final GraphSettings settings = graph.getSettings();
        final Spectrum2 spectrum = settings.getSpectrum();

        if (spectrum == null) {
            frequencyLabel.setText("");
            return;
        }

        double freq = spectrum.getMagnetFrequency();
        String freqStr = frequencyFormat.format(freq);
        final String frequencyText = CommonMessages.printf(CommonMessages.graphMagnetFreqStatusBarText$,
                freqStr);
        frequencyLabel.setText(frequencyText);
    }

    private void updatePh() {

        final GraphSettings settings = graph.getSettings();
        final Spectrum2 spectrum = settings.getSpectrum();

        if (spectrum == null) {
            phLabel.setText("");
            return;
        }

        double phValue = spectrum.getPh().getValue();
        String phText = phFormat.format(phValue);
        phText = CommonMessages.printf(CommonMessages.graphPHStatusBarText$,
                phText);
        phLabel.setText(phText);
    }
}
