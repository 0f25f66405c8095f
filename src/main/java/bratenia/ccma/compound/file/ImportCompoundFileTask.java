package bratenia.ccma.compound.file;

import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.albumfile.CompoundAlbumFile;
import bratenia.ccma.albumfile.SelectSnapshotDialog;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.CustomizerWindow;
import bratenia.ccma.dialogs.ImportEnvironmentDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;

/**
 * Create a command for importing a compound model from a CCA or XSS file into
 * the compound editor.
 */
public final class ImportCompoundFileTask extends OpenCompoundFileTask {

    /**
     * Path of the spectrum read as simulation environment.  Null if none was
     * read.
     */
    private Path importPath = null;

    /**
     * Information about the track to simulate.
     */
    private Spectrum2 trackInfo = null;
    
    /**
     * Create command around a compound editor context.
     * @param editor the target compound editor
     * @param options needed to initialize a compound
     */
    public ImportCompoundFileTask(CustomizerController editor, CompoundOptions options) {
        super(editor, options);
        // Import always reads from a file, so the options must not already carry a compound model.
        Preconditions.checkArgument(options.hasNoCompoundModel());
    }

    @Override
    protected FileDialog getSourceHandle() {
        FileDialog dialog = new FileDialog(this.getCustomizer().getDefaultDirectory());
        dialog.setTitle(CustomizerMessages.importCompoundFileFileChooserTitle$);
        final FileChooser.ExtensionFilter filter = FileDialog.createFilter(
            CustomizerMessages.importCompoundFileFileDialogChooserFilterText$,
            FileType.XSS.getExtension(),
            FileType.CCA.getExtension());
        dialog.getFilters().add(filter);
        dialog.setSelectedFilter(filter);
        return dialog;
    }
    
    @Override
    protected void setupDocument(Path path) {
        Preconditions.checkNotNull(path);
        OverlayLinesCustomizer document = getCustomizer().getDocumentStore();
        document.setReadOnly(false);
        // An imported compound has never been saved in its own format, so it starts out modified.
        document.setModified(true);
        document.setReadOnly(false);
    }

    @Override
    protected void checkPath(Path path) {
        super.checkPath(path);
        
        // If the file open has not aborted, attempt to get the simulation 
        // environment to be used for spectrum reading and ultimately simulation
        // purposes
        if (!this.isCancelled()) {
            // The track is resolved only after the file check succeeds; readCompoundModel later
            // needs the track to be non-null.
            trackInfo = resolveTrack();
        }
    }

    @Override
    protected OpenResult openFile(Path path) {
        // Open the file as normal
        OpenResult result = super.openFile(path);
        
        // If a path was selected, initiate the spectrum to be overlaid
        if ((null != importPath) && (result == OpenResult.SUCCESS)) {
            final CustomizerController editor = this.getCustomizer();
            editor.execute(new SpectrumOverlayTask(editor,
                (null == importPath) ? null : importPath));
        }
        if (!this.isCancelled() && result == OpenResult.SUCCESS) {
            // Forces the details to be recomputed for an imported compound, which
            // SaveCompoundFileTask asks about before saving.
            this.getCustomizer().getDocumentStore().setForceCompDetails(true);
        }
        return result;
    }
    
    @Override
    protected String getFileName() {
        return CustomizerMessages.importCompoundFileSimulatingText$;
    }

    @Override
    protected Compound readCompoundModel(Path path) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(trackInfo);
        Compound compound = null;
        
        // Attempt read model data in a variety of formats
        if (FileType.CCA.matchesFile(path)) {
            compound = this.importCcaFile(path, trackInfo);
        } else if (FileType.XSS.matchesFile(path)) {
            compound = this.importXssFile(path, trackInfo);
        } else {
            Log.logObject("Unrecognized import file type: "
                + FileUtils.getFileName(path));
        }
        
        // Generate simulation window expressions for the imported model
        if (compound != null && ! this.isCancelled()) {
            // Expressions are regenerated against the chosen track, so a compound read in one
            // format matches the simulation frequency.
            SpectrumUtils.regenerateExpressions(trackInfo, compound);
        }
        return compound;
    }
    
    /**
     * Determine what track should be used during simulation and eventually
     * find a spectrum to use.
     * @return the spectrum corresponding to the selected simulation environment
     */
    private Spectrum2 resolveTrack() {
        Spectrum2 spectrum = null;
        final Path path = pickFile();
        if (! this.isCancelled()) {
            if (null == path) {
                // When the user accepts the defaults and gives no file, a default 800 MHz spectrum
                // is used.
                spectrum = Spectrum2.withFrequency(800.0);
            } else {
                spectrum = readTrack(path);
                // importPath stays null if the file cannot be read, so no overlay is started; a
                // null spectrum also makes readCompoundModel's precondition fail.
                if (null != spectrum) {
                    this.importPath = path;
                }
            }
        }
        return spectrum;
    }
    
    /**
     * Read data from a CCA file.
     * @param path location of file to read
     * @param trackInfo spectrum information to simulate with
     */
    private Compound importCcaFile(Path path, Spectrum2 trackInfo) {
        Preconditions.checkNotNull(trackInfo);
        Preconditions.checkNotNull(path);
        final CustomizerWindow view = this.getCustomizer().getFrame();
        List<Object> snapshots = CompoundAlbumFile.describeSnapshots(path);
        if (null == snapshots) {
            return null;
        }

        // Use the count of model snapshots to decide if one of them should be
        // read by default, prompted for, or just returned as an error.
        Integer snapshot = null;
        // The describeSnapshots list counts 2 for a single model snapshot, so more than 2 means
        // the user must choose.
        final boolean single = (2 == snapshots.size());
        final boolean multi = (2 < snapshots.size());
        if (single) {
            snapshot = (Integer) snapshots.get(0);
        } else if (multi) {
            // Dismiss the background thread dialog if it's on the screen
            this.loadDocument((String)null).close();
            final SelectSnapshotDialog dialog = new SelectSnapshotDialog(
                this.getCustomizer(), snapshots);
            snapshot = dialog.show().getResult(); // Is null if no selection
            if (null == snapshot) {
                this.setCancelled(true);
            }
        } else {
            // -1 is passed as the snapshot when the list holds fewer than two entries.
            snapshot = -1;
        }

        // If a snapshot was selected, retrieve it despite concurrent activity
        Compound compound = null;
        if (null != snapshot) {
            ProgressHandle progress = ProgressHandle.EMPTY;
            if (multi) {
                // A progress handle is shown only after the selection dialog has closed the
                // earlier one; otherwise the EMPTY handle is used and close does nothing.
                progress = ProgressHandle.create(this.getFileName(), view);
            }
            compound = CompoundAlbumFile.loadSnapshot(path, snapshot,  
                Double.valueOf(trackInfo.getFrequency()));
            progress.close();
        }
        
        return compound;
    }

    /**
     * Read data from an XSS file.
     * @param path location of file to read
     * @param trackInfo spectrum information to simulate with
     */
    private final Compound importXssFile(Path path, Spectrum2 trackInfo) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(trackInfo);
        Compound compound = null;
        
        // Simulate the file
        final double targetMHz = trackInfo.getFrequency();
        final SpectrumReader spectrumReader = new SpectrumReader();
        compound = spectrumReader.readSpectrum(path, trackInfo);
    
        // Install details on the new compound
        if (compound != null) {
            final String name = FileUtils.getFileName(path).toString();
            compound.setName(FileUtils.changeExtension(
                name, null, FileType.XSS.getExtension()));
            compound.setNotes(getDefaultAuthor());
            // The simulated compound's score is expected to equal the requested frequency.
            assert compound.getScore() == targetMHz;
        }
        
        return compound;
    }
    
    /**
     * Pick a file to be used for retrieving MHz info.
     * @return simulation environment file path or null if user accepted the
     * defaults
     */
    private final Path pickFile() {
        ImportEnvironmentDialog dialog = new ImportEnvironmentDialog(this.getCustomizer());
        // When cancelled, null is returned, the same value used for accepting the defaults, so
        // callers must check isCancelled first.
        if (dialog.show().isCancelled()) {
            this.setCancelled(true);
        }
        return (this.isCancelled()) ? null : dialog.getResult();
    }
    
    /**
     * Open and read a spectrum file to simulate with.
     * @param path the path to read as a spectrum
     * @return an instance of spectrum or null if no good
     */
    private final Spectrum2 readTrack(Path path) {
        Preconditions.checkNotNull(path);
        Spectrum2 simulation = null;

        // Let the user know that the simulator is working for a bit
        final CustomizerWindow view = this.getCustomizer().getFrame();
        ProgressHandle progress = ProgressHandle.create(
            CustomizerMessages.toggleOverlayDelayDialogText$, view);
        
        // Attempt to read the track file
        try {
            simulation = new Spectrum2(CnxFiles.readSpectrum(path));
            simulation.prepare(false, true);
        } catch (RuntimeException e) {
            simulation = null;
        } finally {
            progress.close();
        }
        return simulation;
    }
}
