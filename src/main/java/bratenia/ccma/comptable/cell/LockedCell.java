package bratenia.ccma.comptable.cell;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.LockCommand;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

class LockedCell extends StyledTableCell
{
    /**
     * Shown while the compound is locked; the other icon while it is not.
     */
    private static final Image lockedIcon = ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/locked.png");
    private static final Image notLockedIcon = ImageUtils.loadImage("/graphics/icons/profiler/comptable/14x14/not.locked.png");
    /**
     * Shows the lock state from the cell's Boolean item; clicking asks for a lock change.
     */
    private final ToggleButton toggle = new IconToggleButton(lockedIcon, notLockedIcon);

    public LockedCell()
    {
        super(false);
        setAlignment(Pos.BASELINE_CENTER);
        setGraphic(toggle);

        // The button takes no focus and no mouse events of its own;
        // the cell forwards the mouse events aimed at itself to the button.
        toggle.setFocusTraversable(false);
        toggle.setMouseTransparent(true);
        // Presses on the cell's padding still toggle the button, because they are re-targeted to
        // it.
        addEventFilter(MouseEvent.ANY, new EventHandler<MouseEvent>()
        {
            @Override public void handle(MouseEvent mouseEvent)
            {
                // Only events aimed at the cell itself are forwarded; others pass through
                // untouched.
                if (mouseEvent.getTarget() == LockedCell.this)
                {
                    mouseEvent.consume();
                    if (!toggle.isDisabled())
                        toggle.fireEvent(mouseEvent.copyFor(mouseEvent.getSource(), toggle));
                }
            }
        });

        bindToggle();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void dispose()
    {
        // Removes the action and visibility binding before the superclass disposes the cell.
        unbindToggle();
        super.dispose();
    }

    /**
    * Called from the constructor. Exists just to make the constructor a
    * little more self-explanatory.
    */
    private void bindToggle()
    {
        // Default action. Called only when clicked.
        this.toggle.setOnAction((event) ->
        {
            Compound key = this.getCompound();
            ProfilerWindow win = (ProfilerWindow) this.getLibraryInfo();
            boolean isLock = this.toggle.isSelected();

            if (key != null && win != null)
            {
                // what we do does depend on fitting method
                MetaProfile mProf = win.getModel().getMetaProfile();
                // Locking is only offered for peak-based compounds that have a defined
                // concentration.
                boolean isValidMethod = (mProf.getFitStyle(key) == FitStyle.PEAK_BASED && mProf.getConcentration(key) != Concentration.UNDEFINED);
                // An invalid request or one that matches the current state is reverted rather than
                // issuing a command.
                if (mProf == null || !isValidMethod || mProf.getState(key).isLocked() == isLock)
                {
                    // set it back because it's wrong
                    this.toggle.setSelected(mProf != null ? mProf.getState(key).isLocked() : !isLock);
                }
                else
                {
                    // it's valid and we'll do it
                    win.execute(LockCommand.createLock(win, key, isLock));
                }
            }
        });

        // only show the button in non-empty cells
        this.toggle.visibleProperty().bind(emptyProperty().not());
    }

    /**
     * This is used to un-hook listener and view state
     */
    private void unbindToggle(){
        this.toggle.setOnAction(null);
        this.toggle.visibleProperty().unbind();
    }

    /**
     * @param newValue The cell value
     * @param empty Whether the cell is empty
     */
    public void setCellValue(Boolean newValue, boolean empty){
        super.updateItem(newValue, empty);
        // A null or empty item shows as not selected.
        this.toggle.setSelected(!empty && newValue != null && newValue);
    }

    /**
     * @param datum The cell value
     * @return The value rendered for display purposes as "yes"/"no"
     */
    protected String renderBoolean(Boolean datum)
    {
        // Unboxing means a null datum throws here.
        return (datum) ? CommonMessages.cmpTableYesRenderString$ : CommonMessages.cmpTableNoRenderString$;
    }

    /** {@inheritDoc} */
    @Override
    public String getTooltipText()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected String toText(Object datum)
    {
        return renderBoolean((Boolean)datum);
    }

    @Override
    public void updateItem(Object newValue, boolean empty)
    {
        setCellValue((Boolean)newValue, empty);
    }
}
