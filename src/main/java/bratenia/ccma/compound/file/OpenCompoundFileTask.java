package bratenia.ccma.compound.file;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.OverlayPathEditor;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.command.Command;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/**
 * This class is responsible for performing the UI mechanics involved in 
 * opening a new or existing compound file.
 */
public class OpenCompoundFileTask extends OverlayPathEditor {
    
    /**
     * Create and instance with a fresh compound in mind.
     * @param editor the editor to which this task applies
     * @return a new instance suitable for reading compounds
     */
    public static OpenCompoundFileTask createDefault(CustomizerController editor) {
        // A new compound gets the default author at once, so it can be saved without naming an
        // author.
        Compound compound = new Compound();
        compound.setNotes(getDefaultAuthor());
        return new OpenCompoundFileTask(editor,
            new CompoundOptions(
                ImmutableMap.of("compound.model", compound,
                    "compound.new", Boolean.TRUE)));
    }
    
    /**
     * Create a instance to read a saved compound.
     * @param editor main UI for this operation
     * @param options needed to initialize a compound
     */
    public OpenCompoundFileTask(CustomizerController editor, CompoundOptions options) {
        super(editor, options);
    }
    
    protected CustomizerController getCustomizer() {
        return (CustomizerController)super.getContext();
    }
    
    protected CompoundOptions getOptions() {
        // The editor slot of the superclass holds the options passed to the constructor, so it is
        // cast back here.
        return (CompoundOptions)super.getEditor();
    }
    
    @Override
    protected Command createSaveCommand() {
        return new SaveCompoundFileTask(this.getCustomizer(), false);
    }

    @Override
    protected Command createCloseCommand() {
        return new CompoundTaskController(this.getCustomizer(), false);
    }

    @Override
    protected String getFileName() {
        // Delay dialog text when the compound is read from a file, null when
        // a compound model was supplied
        return getOptions().hasNoCompoundModel() ? 
            CustomizerMessages.openCompoundFileDelayDialogText$ : null;
    }

    @Override
    protected Path resolvePath() {
        // Choose a real file path if user is opening an existing compound,
        // defer choosing a real path until saving otherwise
        return (getOptions().hasNoCompoundModel()) ? 
            super.resolvePath() : VIRTUAL_FILE;
    }

    @Override
    protected FileDialog getSourceHandle() {
        FileDialog dialog = new FileDialog(this.getCustomizer().getDefaultDirectory());
        dialog.setTitle(CustomizerMessages.openCompoundFileFileChooserTitle$);
        dialog.getFilters().add(FileDialog.xcpdFilter);
        dialog.setSelectedFilter(FileDialog.xcpdFilter);
        return dialog;
    }

    @Override
    protected OpenResult openFile(Path path) {
        Preconditions.checkNotNull(path);
        OpenResult result = OpenResult.FAILURE;

        // Read the compound from the file, or use the supplied model
        final CompoundOptions options = getOptions();
        Compound compound;
        if (options.hasNoCompoundModel()) {
            compound = readCompoundModel(path);
        } else {
            compound = options.getCompoundModel();
        }
        // Success needs a compound and a task that was not cancelled.
        if (compound != null && ! this.isCancelled()) {
            result = OpenResult.SUCCESS;
        }
        
        // Reject compounds beyond the license's MHz limit or not allowed to 
        // be edited
        if (null != compound) {
            // These checks return before the dataset is set, so a rejected compound never reaches
            // the document.
            if (Activation.getInstance().isBenchtopRestricted() 
            && compound.getScore() >= 150.0) {
                return OpenResult.MHZ_NOT_ALLOWED;
            }
            if ( ! Activation.getInstance().isCmxFormulaEditing() 
            && compound.getDescription().startsWith("Examplelabs")) {
                return OpenResult.COMPOUND_EDITING_NOT_ALLOWED;
            }
        }
        
        // If conditions are met, update the compounds view to contain the 
        // specified model.
        if (! this.isCancelled() && result == OpenResult.SUCCESS) {
            final OverlayLinesCustomizer document = this.getCustomizer().getDocumentStore();
            document.setDataset(compound);
            if (options.isNewCompound()) {
                document.setForceCompDetails(true);
            }
        }

        return result;
    }

    protected Compound readCompoundModel(Path path) {
        Preconditions.checkNotNull(path);
        
        // Read the file as any kind of peak cluster source
        final CompoundFormat reader = new CompoundFormat();
        PeakClusterSource model = reader.read(path);

        // Report and discard a model that isn't a compound
        if (!(model instanceof Compound)) {
            Log.logObject("ERROR: customizer can't open that kind of " + 
                " " + PeakClusterSource.class.getSimpleName());
            model = null;
        }
        
        return (Compound)model;
    }
    
    @Override
    protected void setupDocument(Path path) {
        // An editor may be open in a no-file state to support importing and 
        // creating new compounds, so set up the document according to whether
        // there is a compound already or not
        if (this.getOptions().hasNoCompoundModel()) {
            super.setupDocument(path);
        } else {
            OverlayLinesCustomizer document = getCustomizer().getDocumentStore();
            document.setReadOnly(false);
            // A supplied model, new or given by the caller, starts unmodified so closing it
            // without edits does not prompt.
            document.setModified(false);
            document.setReadOnly(false);
        }
    }

    /**
     * Read the user's default selection of author string.
     * @return user's preference for compound file author
     */
    protected static final String getDefaultAuthor() {
        // Get the configuration setting for compound author and confirm it's 
        // being defaulted
        String result = Prefs.getString("customizer.compound.author");
        // This sentinel value in the preferences means no author was set, so one is derived here.
        if ("** use hardcoded default **".equals(result)) {
            // Determine the value to use for the compound's author name
            if (Activation.getInstance().isCmxAuthoring()) {
                result = CommonMessages.compoundDefaultBrateniaAuthorName$;
            } else {
                final String system = System.getProperty("user.name");
                if (system != null) {
                    result = system;
                } else {
                    // If the user.name property is absent, the author falls back to an empty
                    // string.
                    result = "";
                }
            }
            assert !("** use hardcoded default **".equals(result));
        }
        return result;
    }

}
