/*
 * Opens a metacompound document for the reference card module through the OpenDocumentCommand
 * flow, with a new-metacompound option that turns the open into a reset. With that option set,
 * resolvePath yields VIRTUAL_FILE, openFile resets the model, and setupDocument marks the model
 * writable with no pending save instead of running the base setup. Without it, the file picked in
 * the FileDialog is loaded by MetaCompoundBinder and copied into the module's MetaCompound model.
 * The unsaved-change check is skipped for an empty model. Closing and saving the current document
 * go through NewMetaCompoundAction and SaveMetaCompoundAction.
 */
package bratenia.ccma.metacompound.action.file;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.MetaCompoundOptions;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.metacompound.MetaCompoundBinder;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound3.RefEditorMessages;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/** Loads a metacompound from an existing document or creates a new empty data model. */
public class OpenMetaCompoundAction extends OpenDocumentCommand
{
    //---------- Public Class Methods --------

    /** Creates a new data model. This is an empty data model. */
    public static OpenMetaCompoundAction create(final RefCardModule application)
    {
        Preconditions.checkNotNull(application);

        // The single option entry is handed to MetaCompoundOptions; the other methods branch on
        // getOptions().isNewMetacompound().
        return new OpenMetaCompoundAction(application,
                                          new MetaCompoundOptions(ImmutableMap.of("new.metacompound", true)));
    }

    //---------- Public Constructors --------

    public OpenMetaCompoundAction(final AutosaveModule application, final MetaCompoundOptions fileSource)
    {
        super(application, fileSource);
    }

    //---------- Protected Methods --------

    @Override
    protected FileDialog getSourceHandle()
    {
        final FileDialog dialog = new FileDialog(getApplication().getLocationStore());

        dialog.setTitle(RefEditorMessages.openMetaCompoundFileChooserTitle$);
        dialog.getFilters().add(FileDialog.xmcFilter);
        dialog.setSelectedFilter(FileDialog.xmcFilter);

        return dialog;
    }

    @Override
    protected void checkUnsavedChanges()
    {
        // Unsaved changes are checked only when the current model holds data.
        if (!getApplication().getRefCard().isEmpty())
            {
                super.checkUnsavedChanges();
            }
    }

    @Override
    protected Command createCloseCommand()
    {
        return new NewMetaCompoundAction(getApplication(), false);
    }

    @Override
    protected String getFileName()
    {
        // A new document has no name to show (null); a file open returns the open-delay dialog
        // text instead.
        return getOptions().isNewMetacompound() ? null : RefEditorMessages.openMetaCompoundDelayDialogText$;
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveMetaCompoundAction(getApplication(), false);
    }

    @Override
    protected Path resolvePath()
    {
        if (this.getOptions().isNewMetacompound())
            {
                // No file is chosen for a new document; VIRTUAL_FILE is used as its path.
                return VIRTUAL_FILE;
            }

        return super.resolvePath();
    }

    @Override
    protected OpenResult openFile(final Path path)
    {
        // Starts as FAILURE so that a null result from MetaCompoundBinder.load leaves the model
        // untouched and reports failure.
        OpenResult result = OpenResult.FAILURE;

        MetaCompound mc = this.getApplication().getRefCard();

        if (this.getOptions().isNewMetacompound())
            {
                mc.reset();
                result = OpenResult.SUCCESS;
            }
        else
            {
                final bratenia.ccma.metacompound2.MetaCompound theCompound = new MetaCompoundBinder().load(path);

                if (theCompound != null)
                    {
                        result = OpenResult.SUCCESS;
                    }

                // upload metacompound to model
                if (result == OpenResult.SUCCESS)
                    {
                        // The path is passed on so that a relative structure file path is resolved
                        // against the file's folder.
                        mc.loadCompound(theCompound, path);
                    }
            }

        return result;
    }

    @Override
    protected void setupDocument(final Path path)
    {
        // For a new document the model is set writable with no pending save directly; only real
        // files go through super.setupDocument.
        if (this.getOptions().isNewMetacompound())
            {
                // set document state in model
                final DocumentState documentState = getApplication().getRefCard();
                documentState.setReadOnly(false);
                documentState.setSaveNeeded(false);
                documentState.setReadOnly(false);
            }
        else
            {
                super.setupDocument(path);
            }
    }

    //---------- ModuleCommand Methods --------

    protected MetaCompoundOptions getOptions()
    {
        return (MetaCompoundOptions)super.getFileSource();
    }

    protected RefCardModule getApplication()
    {
        return (RefCardModule)super.getModule();
    }

    //---------- OpenDocumentCommand Methods --------

    @Override
    protected AutosaveModule getModule()
    {
        // getModule and getFileSource return the narrowed values; the narrowed getters read from
        // super, so neither override calls itself.
        return this.getApplication();
    }

    @Override
    protected BaseOptions getFileSource()
    {
        return this.getOptions();
    }
}
