package bratenia.ccma.i.b.a.c;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.OverlayOptions;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.application.options.ZoomOptions;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayPathEditor;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.action.model.document.SimulatorCloseCommand;
import bratenia.ccma.simulator.action.model.document.SimulatorSaveTask;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.log.Log;
import bratenia.utils.command.Command;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/**
 * Path editor for simulation documents.
 */
public final class SimulationSampleAction extends OverlayPathEditor
{
    /**
     * Create an overlay path editor.
     *
     * @param simulator The Simulator to use with the editor.
     */
    public static SimulationSampleAction createDefault(final Simulator simulator)
    {
        // The options start with an empty spin system collection under "simulation.model".
        ImmutableMap<String, Object> keyValues = ImmutableMap.<String, Object> of("simulation.model", new BoundedSpinSystemCollection());
        SimulationOptions options = new SimulationOptions(keyValues);
        return new SimulationSampleAction(simulator, options);
    }

    /**
     * Create an overlay path editor.
     */
    public SimulationSampleAction(final Simulator owner, final SimulationOptions options)
    {
        super(owner, options);
    }

    /**
     * Returns the create save command used for this editor.
     */
    @Override
    protected Command createSaveCommand()
    {
        return new SimulatorSaveTask(getSimulator(), false);
    }

    /** 
     * Returns the file chooser for opening simulations.
     */
    @Override
    protected FileDialog getSourceHandle()
    {
        // Starts in the simulator's default directory, then adds the xss filter and selects it.
        final FileDialog handle = new FileDialog(getSimulator().getDefaultDirectory());
        handle.setTitle(SimulatorMessages.openSimulationFileFileChooserTitle$);
        handle.getFilters().add(FileDialog.xssFilter);
        handle.setSelectedFilter(FileDialog.xssFilter);
        return handle;
    }

    /**
     * Creates the close command for this module
     */
    @Override
    protected Command createCloseCommand()
    {
        return new SimulatorCloseCommand(getSimulator(), false);
    }

    /**
     * Returns the delay dialog text when the simulation is read from a file, otherwise <code>null</code>.
     */
    @Override
    protected String getFileName()
    {
        final SimulationOptions options = getOptions();
        // The delay dialog text is returned only when the model must be read from a file.
        return options.hasNoSimulationModel() ? SimulatorMessages.openSimulationFileDelayDialogText$ : null;
    }

    /**
     * Overrides base method to enable delayed load of simulation.
     */
    @Override
    protected Path resolvePath()
    {
        // VIRTUAL_FILE reaches openFile, which never reads the path when the options hold a model.
        final SimulationOptions options = getOptions();
        // When the options already carry a model, a virtual path is used and no file is chosen.
        return options.hasNoSimulationModel() ? super.resolvePath() : VIRTUAL_FILE;
    }

    /**
     * Read the simulation from the specified file, or take it from the options.
     */
    @Override
    protected OpenResult openFile(final Path file)
    {
        // Starts as FAILURE, so a null model from either source is reported as a failure.
        OpenResult result = OpenResult.FAILURE;

        final SimulationOptions options = getOptions();

        final BoundedSpinSystemCollection model;
        // Without a model in the options, it is read from the file; otherwise the file argument is
        // not used.
        if (options.hasNoSimulationModel())
        {
            final SpectrumReader reader = new SpectrumReader();
            // A null result from readFile ends as FAILURE below.
            model = reader.readFile(file);
        }
        else
        {
            model = options.getSimulationModel();
        }
            
        // A non-null model is the only way to reach SUCCESS; the limit check below can still turn
        // it back into FAILURE.
        if (model != null)
        {
            result = OpenResult.SUCCESS;
        }

        if (result == OpenResult.SUCCESS)
        {
            // A model that is over the limits is rejected with FAILURE, and the overlay is left
            // unchanged.
            if (!model.isWithinLimits()) 
            {
                // Only logged; this method shows the user no message.
                Log.logFormat("ERROR: this simulation is too complex to open!");
                result = OpenResult.FAILURE;
            } 
            else
            {
                // The overlay is changed only after the model has passed the limit check.
                SimulationOverlay overlay = getSimulator().getModel();

                // The spin system is set before the selection, so index 0 refers to the new
                // collection.
                overlay.setSpinSystem(model);
                // default to the first spin system loaded
                assert(model.getSpinSystemCount() > 0);
                // The first spin system is selected, and null clears the spin definition
                // selection.
                overlay.setSelectedSpinSystem(0);
                overlay.setSelectedSpinDefs(null);
            }
        }
        return result;
    }

    /**
     * Initialize document state.
     * <p>
     * Used to update internal state of document after successfully opening it.
     */
    @Override
    protected void setupDocument(final Path file)
    {
        // If we don't have a file, resort to the previous method of setting up the document
        if (this.getOptions().hasNoSimulationModel())
        {
            super.setupDocument(file);
        }
        else
        {
            // For a model taken from the options the base setup is not run; couplings and the
            // navigator are hidden instead.
            final SimulationOverlay model = getSimulator().getModel();
            model.setShowCouplings(false);
            model.setShowNavigator(false);
            model.setShowCouplings(false);
        }
    }

    protected SimulationOptions getOptions()
    {
        // The editor is expected to be a SimulationOptions; the other option getters all return
        // this same object.
        return (SimulationOptions) super.getEditor();
    }
    /**
     * The cast throws ClassCastException if the base context is not a Simulator.
     */
    protected Simulator getSimulator()
    {
        return (Simulator) super.getContext();
    }
    /**
     * getSimulator reads super.getContext(), so this override never calls itself; getOptions
     * likewise reads super.getEditor(), which keeps the getEditor override from recursing.
     */
    @Override
    protected Component getContext()
    {
        return getSimulator();
    }
    @Override
    protected OverlayOptions getEditor()
    {
        // getEditor, getFileDocument and getFileSource all return the same SimulationOptions
        // object.
        return getOptions();
    }
    @Override
    protected ZoomOptions getFileDocument()
    {
        return getOptions();
    }
    @Override
    protected BaseOptions getFileSource()
    {
        return getOptions();
    }
    @Override
    protected AutosaveModule getModule()
    {
        return getSimulator();
    }
}
