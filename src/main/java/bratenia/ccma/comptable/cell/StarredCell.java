/*
 * Shows a row's starred flag as an icon toggle and turns clicks on the cell into star commands on
 * the profiler window. Mouse events aimed at the cell are consumed and copied onto the
 * mouse-transparent toggle. The toggle's action handler, installed by bindToggle, compares the new
 * selection with the compound's starred state in the meta profile and runs a StarAction only when
 * they differ. updateItem sets the toggle's selection from the row value. dispose calls
 * unbindToggle to undo what bindToggle set up.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.StarAction;

import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

/** The Class StarredCell. */
class StarredCell extends StyledTableCell<Object> {

    /** The Constant STARRED_ICON. */
    private static final Image STARRED_ICON =
            ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/starred.png");

    /** The Constant NOT_STARRED_ICON. */
    private static final Image NOT_STARRED_ICON =
            ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/" + "not.starred.png");

    /** The toggle. */
    private final ToggleButton toggle = new IconToggleButton(STARRED_ICON, NOT_STARRED_ICON);

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.CompoundCell#dispose()
     */
    @Override
    public void dispose() {

        // The handler and binding are removed before the superclass disposes, so the toggle can no
        // longer act on this cell.
        unbindToggle();
        super.dispose();
    }

    /**
     * Instantiates a new starred cell.
     */
    public StarredCell() {
        super(false);
        setAlignment(Pos.BASELINE_CENTER);
        setGraphic(toggle);
        toggle.setFocusTraversable(false);
        // The toggle gets no mouse input of its own; the filter below is the only way it receives
        // clicks.
        toggle.setMouseTransparent(true);
        addEventFilter(MouseEvent.ANY, event -> {
            // The forwarded copy targets the toggle and passes back up through this cell, so this
            // check stops it from being forwarded again.
            if (event.getTarget() == StarredCell.this) {
                event.consume();
                // While the toggle is disabled, clicks on the cell are still consumed but have no
                // effect.
                if (!toggle.isDisabled()) {
                    toggle.fireEvent(event.copyFor(event.getSource(), toggle));
                }
            }
        });

        // Called once from the constructor; unbindToggle in dispose is its counterpart.
        bindToggle();
    }

    /** Installs the toggle's action handler and visibility binding. */
    private void bindToggle() {
        toggle.setOnAction(event -> {
            final Compound compound = getCompound();
            // The library info must be a ProfilerWindow; any other type makes this cast throw
            // ClassCastException.
            final ProfilerWindow window = (ProfilerWindow) getLibraryInfo();
            final boolean value = toggle.isSelected();

            if ((compound != null) && (window != null)) {
                final MetaProfile metaProfile = window.getModel().getMetaProfile();

                // The command runs only when the selection differs from the starred state already
                // in the model. This skips a command that would change nothing.
                if ((metaProfile != null) && (metaProfile.getState(compound).isStarred() != value)) {

                    // The change goes through the window's execute rather than setting the state
                    // directly.
                    window.execute(StarAction.setStarred(window, compound, value));
                }
            }
        });
        // Keeps the toggle hidden while the cell is empty.
        toggle.visibleProperty().bind(this.emptyProperty().not());
    }

    /** Removes the toggle's action handler and visibility binding. */
    private void unbindToggle() {
        toggle.setOnAction(null);
        toggle.visibleProperty().unbind();
    }

    /**
     * Update toggle.
     * @param item the item
     * @param empty the empty
     */
    public void updateToggle(final Boolean item, final boolean empty) {
        super.updateItem(item, empty);
        // For example, a non-empty row with a null item leaves the toggle unselected; only
        // Boolean.TRUE selects it.
        toggle.setSelected(!empty && (item != null) && item);
    }

    /**
     * Renders a boolean as yes or no text.
     * @param item the item
     * @return the text
     */
    protected String renderBoolean(final Boolean item) {
        // A null item throws NullPointerException when unboxed, so callers must pass a non-null
        // Boolean.
        return item ? CommonMessages.cmpTableYesRenderString$ : CommonMessages.cmpTableNoRenderString$;
    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#getTooltipText()
     */
    @Override
    public String getTooltipText() {
        // This cell has no tooltip.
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
        // Routes the update through updateToggle, which calls the superclass updateItem before
        // setting the selection. A non-Boolean item makes the cast throw.
        updateToggle((Boolean) item, empty);
    }
}
