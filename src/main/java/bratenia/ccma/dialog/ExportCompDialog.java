package bratenia.ccma.dialog;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * {@link ButtonDialog} subclass that lets the user confirm that a pack file export should proceed to
 * the provided name and choose a different name for the compound pack if desired.
 */
public final class ExportCompDialog extends ButtonDialog<String>
{
    /**
     * Widget
     */
    private StringField packNameField;

    /**
     * Data
     */
    private final Set<Compound> components = Sets.newHashSet();
    private final String packName;

    /**
     * Listener
     */
    private ChangeListener<String> nameListener;

    /**
     * Creates a new {@link ExportCompDialog} with the provided arguments.
     *
     * @param module the {@link ModuleBase} launching this dialog
     * @param packName the name of the pack to export
     * @param compounds the components of the pack to export
     * @throws NullPointerException if any of the arguments are {@code null}
     */
    public ExportCompDialog(ModuleBase module, String packName, Set<? extends Compound> compounds)
    {
        // The title and module window go to the superclass before the null checks run, so a null
        // module fails here with a NullPointerException from getWindow() rather than from the
        // precondition.
        super(module.getWindow(), CommonMessages.exportCompDialogTitle$, null, false, true);

        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(packName);
        Preconditions.checkNotNull(compounds);

        // The compounds are copied into this dialog's own set, so changes the caller makes later
        // to its set are not seen here; duplicates collapse because the field is a set.
        this.components.addAll(compounds);
        this.packName = packName;
    }

    @Override
    protected void cleanup()
    {
        removeListeners();
        super.cleanup();
    }

    @Override
    protected Region buildContent()
    {
        // build the name row
        packNameField = new StringField(packName);
        packNameField.setPrefColumnCount(25);
        HBox hbox = new HBox(UiScale.scale(1.0), new Label(CommonMessages.exportCompDialogPackNameLabelText$), packNameField);
        hbox.setAlignment(Pos.BASELINE_LEFT);

        // add the listeners
        addListeners();

        // prime the dialog and return
        updateStatus();
        return hbox;
    }

    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        if (button == getOkButton())
        {
            // The result is the name as currently typed, which may differ from the pack name the
            // dialog was opened with.
            setResult(packNameField.getValue());
        }
        super.onButtonPressed(button);
    }

    @Override
    protected String getResultText()
    {
        return " [ " + packNameField.getValue() + " ]";
    }

    /**
     * Adds the pack name listener.
     */
    private void addListeners()
    {
        // refresh the status whenever the name changes
        nameListener = (arg0, arg1, arg2) -> updateStatus();
        packNameField.textProperty().addListener(nameListener);
    }

    /**
     * Removes the pack name listener.
     */
    private void removeListeners()
    {
        // This must run before the superclass cleanup, while packNameField still refers to the
        // field the listener was added to.
        packNameField.textProperty().removeListener(nameListener);
    }

    /**
     * Updates the status message and the OK button from the current input.
     */
    @SuppressWarnings({"null"})
    private void updateStatus()
    {
        // create variables
        String msg = null;
        MessageLevel lvl = null;

        // find the compounds in the library
        ItemLibrary library = LibraryDatabase.getCompounds();
        // Each status refresh looks every component up in the library again, so a compound added
        // to or removed from the library shows up on the next keystroke.
        int missing = 0;
        for (Compound component : components)
        {
            if (!library.containsKey(component))
            {
                ++missing;
            }
        }
        // For example, 5 components with 2 absent from the library give missing 2 and found 3.
        int found = components.size() - missing;

        // update the status panel
        if (found == 0)
        {
            // no components can be found
            msg = CommonMessages.exportCompDialogNoCompsStatusMsg$;
            lvl = MessageLevel.ERR;
        }
        else if (StringUtils2.isBlank(packNameField.getValue()))
        {
            // no name has been entered
            msg = CommonMessages.exportCompDialogEmptyNameStatusMsg$;
            lvl = MessageLevel.ERR;
        }
        else if (missing > 0)
        {
            // some can't be found
            msg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompDialogMissingWarnStatusMsg$, missing > 1), missing, found);
            lvl = MessageLevel.WARN;
        }
        else
        {
            // ready to export
            msg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompDialogOKStatusMsg$, found > 1), found);
            lvl = MessageLevel.OK;
        }

        // update
        if (msg != null)
        {
            assert lvl != null;
            getButtonBar().showStatus(msg, lvl);
        }
        else
        {
            getButtonBar().clear();
        }
        // Only the error levels disable OK; a warning or a ready status leaves it enabled.
        getOkButton().setDisable(lvl == MessageLevel.ERR);
    }
}
