/*
 * Shows a row's pinned flag as an icon toggle and turns clicks on the cell into pin commands on
 * the profiler window. The toggle ignores the mouse itself. The cell's event filter forwards mouse
 * events aimed at the cell to the toggle. The toggle's action handler compares the new selection
 * with the compound's pinned state in the meta profile and runs a PinAction only when they differ.
 * updateItem keeps the toggle's selection in step with the row value, and dispose removes the
 * handler and the visibility binding.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.PinAction;

import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

/** The Class PinnedCell. */
class PinnedCell extends StyledTableCell<Object> {

    /** The Constant PINNED_ICON. */
    private static final Image PINNED_ICON =
            ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/" + "pinned.png");

    /** The Constant NOT_PINNED_ICON. */
    private static final Image NOT_PINNED_ICON =
            ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/" + "not.pinned.png");

    /** The toggle. */
    private final ToggleButton toggle = new IconToggleButton(PINNED_ICON, NOT_PINNED_ICON);

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.CompoundCell#dispose()
     */
    @Override
    public void dispose() {
        // Dropping the handler and the binding means the toggle no longer calls back into this
        // cell or follows its empty property once the cell is disposed.
        toggle.setOnAction(null);
        toggle.visibleProperty().unbind();
        super.dispose();
    }

    /**
     * Instantiates a new pinned cell.
     */
    public PinnedCell() {
        super(false);

        setAlignment(Pos.BASELINE_CENTER);
        setGraphic(toggle);

        toggle.setFocusTraversable(false);
        // With the toggle mouse-transparent, clicks land on the cell, so the filter below is the
        // only way mouse input reaches the toggle.
        toggle.setMouseTransparent(true);

        addEventFilter(MouseEvent.ANY, event -> {
            // The copy fired on the toggle travels back up through this cell with the toggle as
            // target; this check keeps the filter from forwarding that copy again in a loop.
            if (event.getTarget() == PinnedCell.this) {
                // The original event is consumed so it goes no further along the cell's own
                // dispatch.
                event.consume();
                if (!toggle.isDisabled()) {
                    toggle.fireEvent(event.copyFor(event.getSource(), toggle));
                }
            }
        });
        toggle.setOnAction(event -> {
            final Compound compound = getCompound();
            // The library info must be a ProfilerWindow; any other type makes this cast throw
            // ClassCastException.
            final ProfilerWindow window = (ProfilerWindow) getLibraryInfo();
            final boolean value = toggle.isSelected();

            if ((compound != null) && (window != null)) {
                final MetaProfile metaProfile = window.getModel().getMetaProfile();

                // A command is issued only when the model's pinned state differs from the toggle.
                // A click that leaves the toggle matching the model does nothing.
                if ((metaProfile != null) && (metaProfile.getState(compound).isPinned() != value)) {

                    window.execute(PinAction.setPinned(window, compound, value));
                }
            }
        });
        // The toggle is hidden on empty rows.
        toggle.visibleProperty().bind(this.emptyProperty().not());
    }

    /**
     * Update toggle.
     * @param item the item
     * @param empty the empty
     */
    public void updateToggle(final Boolean item, final boolean empty) {
        super.updateItem(item, empty);
        // The toggle is selected only for a non-empty row holding Boolean.TRUE; an empty row or a
        // null item gives an unselected toggle.
        toggle.setSelected(!empty && (item != null) && item);
    }

    /**
     * Renders a boolean as yes or no text.
     * @param item the item
     * @return the text
     */
    protected String renderBoolean(final Boolean item) {

        // Unboxing a null item here throws NullPointerException, so the item must be non-null.
        return item ? CommonMessages.cmpTableYesRenderString$ : CommonMessages.cmpTableNoRenderString$;
    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#getTooltipText()
     */
    @Override
    public String getTooltipText() {

        // No tooltip is shown for this cell.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#toText(java.lang.Object)
     */
    @Override
    protected String toText(final Object item) {

        return renderBoolean((Boolean) item);
    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#updateItem(java.lang.Object, boolean)
     */
    @Override
    public void updateItem(final Object item, final boolean empty) {
        // Every update goes through updateToggle, which also calls the superclass updateItem. An
        // item that is not a Boolean makes the cast throw.
        updateToggle((Boolean) item, empty);
    }
}
