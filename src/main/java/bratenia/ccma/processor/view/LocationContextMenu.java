package bratenia.ccma.processor.view;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.dialog.ChangeFrequencyTask;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Right-click menu of the processor view, with an item that sets a new
 * frequency at the pointer location.
 */
final class LocationContextMenu extends ZoomMenu
{

    /**
     * The location filter icon used in menus and toolbars.
     */
    static final Image locationIcon = ImageUtils.loadImage("/graphics/icons/profiler/24x24/location.filter.png");

    /**
     * Menu item that sets a new frequency at the pointer location.
     */
    private final ActionMenuItem filterItem = new ActionMenuItem();

    /**
     * The model supporting this overlay.
     */
    private final ProcessorModule processor;
    
    /**
     * Frequency format.
     */
    private final PrecisionFormat frequencyFormat;

    /**
     * Constructs a new instance for the given overlay model.
     * <p>
     * <strong>ASSERT:</strong> {@code processor} is not {@code null}.
     * </p>
     * @param processor the model that provides the overlay specifics
     */
    public LocationContextMenu(final ProcessorModule processor)
    {
        super(processor);

        Preconditions.checkArgument(processor != null);

        this.processor = processor;
        frequencyFormat = new PrecisionFormat(Unit.PPM);
        // Three fraction digits are allowed, while the item label prints four with %.4f.
        frequencyFormat.setMaximumFractionDigits(3);

        this.filterItem.setGraphic(new ImageView(locationIcon));
        this.filterItem.setOnAction(event ->
        {
            // The frequency is carried in the item's user data, which populateItems sets each time the
            // menu opens.
            final Double frequency = (Double) this.filterItem.getUserData();
            final ChangeFrequencyTask updateTask = new ChangeFrequencyTask(processor, frequency);
            processor.execute(updateTask);
            // The new referencing changes the CSI, so it is marked dirty right after the task is
            // handed to execute.
            processor.getOverlayLinesTab().setOverlayEnabled(true);
        });
    }
    
    @Override
    protected boolean populateItems(final Node node)
    {
        final Point2D point = processor.getProcessorView().getPointerPosition();
        
        final Spectrum2 spectrum = processor.getOverlayLinesTab().getSpectrum();

        // The pointer's x pixel is turned into a visible coordinate in points, then into PPM with the
        // spectrum axis.
        final double position = ((GraphCanvas) processor.getProcessorView()).toVisibleCoordinate(point.getX(), true);

        final double value = spectrum.convert(Unit.PTS, Unit.PPM, position);

        filterItem.setText(CommonMessages.printf(
            "Set new frequency at this location (%.4f PPM)", value));
            
        filterItem.setUserData(value);

        // The parent items are built first, then the frequency item and a separator are put at the
        // top.
        final boolean result = super.populateItems(node);
        getItems().add(0, filterItem);
        getItems().add(1, new SeparatorMenuItem());

        return result;
    }
}
