package bratenia.ccma.batch.fitting;

import static bratenia.ccma.profiler.ProfilerMessages.printf;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.binning.BinDefFileIO;
import bratenia.ccma.binning.BinningMethodFactory;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardBackgroundTask;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.ccma.binning2.Bin;
import bratenia.ccma.binning2.BinBuilder;
import bratenia.ccma.binning2.BinUtils;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.binning.wizard.BinningWizard;
import bratenia.utils.Stopwatch;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.ExcelWriter;
import bratenia.utils.persist.TableWriter;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs spectral binning for the profiler window
 */
public final class SpectralBinningTask extends WizardBackgroundTask<BinningConfig>
{
    public SpectralBinningTask(ProfilerWindow profiler)
    {
        super(profiler);
    }

    protected ProfilerWindow getProject()
    {
        return (ProfilerWindow) super.getModule();
    }

    /**
     * @name Implementation
     * @{
     */

    /**
     * Returns true if spectral binning is licensed.  The module is considered
     * unavailable if it is not.
     * 
     * @return true if binning is licensed, false otherwise.
     */
    @Override
    protected boolean isLicensed()
    {
        return Activation.getInstance().isProfilerSpectralBinning();
    }

    @Override
    protected Wizard<BinningConfig> getWizard()
    {
        return new BinningWizard(getProject());
    }

    @Override
    protected ProgressHandle createProgress()
    {
        return ProgressHandle.create(ProfilerMessages.spectralBinningCreatingDelayDialogText$, getProject()
                                                                                                    .getStage(),
                ProgressHandle.CancelMode.CANCEL, true);
    }

    /**
     * @}
     * @name Task Execution
     * @{
     */

    /**
     * Create bins based on the user-supplied configuration and bin the files
     * based on that definition.
     */
    @Override
    protected void runTask(BinningConfig config, ProgressHandle delayDialog)
    {
        ProfilerDocumentWindow stage = getProject().getStage();
        List<Path> outputFiles = Lists.newArrayList();
        List<Bin> bins = null;

        // Build bins
        if (!isCancelled())
        {
            // Bin lines automatically when not a custom build
            if (config.getMethod() != BinningConfig.BinningMethod.CUSTOM)
            {
                // Open up a delay dialog box to wait.
                delayDialog = ProgressHandle.create(ProfilerMessages.spectralBinningCreatingDelayDialogText$,
                        stage, ProgressHandle.CancelMode.CANCEL, true);

                bins = BinBuilder.buildBins(
                        config, 
                        delayDialog.getCancelHandler(), 
                        delayDialog.getProgressSource());

                // Cancelling the dialog's own handler also cancels the task, so later steps see it
                // through isCancelled.
                setCancelled(isCancelled() || delayDialog.getCancelHandler().isCancelled());
            }
            else
            {
                // Use the supplied custom bins.
                bins = config.getCustomBins();
                assert(bins != null && !bins.isEmpty());
            }
        } // if (!isCancelled())

        // An automatic build that yields no bins cancels the task and shows an info dialog, rather
        // than writing empty result files.
        if (!isCancelled() && (bins == null || bins.isEmpty()))
        {
            setCancelled(true);
            delayDialog.close();
            MessageDialog.showInfo(stage, ProfilerMessages.spectralBinningNoBinsDialogText$,
                    ProfilerMessages.spectralBinningNoBinsDialogTitle$, true);
        }

        // Bin spectra
        if (!isCancelled())
        {
            // Create output directory if it doesn't exist
            Path parentDir = config.getOutputDir();
            boolean runTaskSuccessfully = true;
            try
            {
                Files.createDirectories(parentDir);
            }
            catch (IOException e)
            {
                Log.logObjectWithThrowable("Unable to create binning output directory!", e);
                // On failure the step flags stay false, so no file is written and the failure
                // dialog is shown.
                runTaskSuccessfully = false;
            }

            // Create the output paths
            Path pathResultFile = parentDir.resolve(ProfilerMessages.spectralBinningResultsFileName$);
            Path pathDefinitionFile = parentDir.resolve(ProfilerMessages.spectralBinningDefinitionsFileName$);
            Path pathConfigFile = parentDir.resolve(ProfilerMessages.spectralBinningConfigurationFileName$);
            Path pathLogFile = parentDir.resolve(ProfilerMessages.spectralBinningFailuresFileName$);

            outputFiles.add(pathResultFile);
            outputFiles.add(pathDefinitionFile);
            outputFiles.add(pathConfigFile);
            outputFiles.add(pathLogFile);

            // Remove any previous output files
            for (Path file : outputFiles)
            {
                // Old outputs are removed first so files from an earlier run cannot be mistaken
                // for this run's results; the same list is deleted again on failure or cancel.
                FileUtils.deleteIfExists(file);
            }

            delayDialog.getProgressSource().setProgress(0);

            // Performing binning chore
            Map<Path, BinStatus> perFileDetailedBinningStatus = null;
            boolean writeTSVInsteadOfXLSX = false;
            if (runTaskSuccessfully)
            {
                Object[] dataFromSpectralBinning;
                dataFromSpectralBinning = binSpectra(config, bins, pathResultFile, delayDialog);
                // binSpectra returns a two-element array: the per-file status map (null on a write
                // failure) and whether only TSV was written.
                perFileDetailedBinningStatus = (Map<Path, BinStatus>)dataFromSpectralBinning[0];
                writeTSVInsteadOfXLSX = (boolean) dataFromSpectralBinning[1];
                runTaskSuccessfully = perFileDetailedBinningStatus != null;
            }

            // Write out the bin definitions if binning committed without failures
            if (runTaskSuccessfully && !isCancelled())
            {
                delayDialog.setMessage(ProfilerMessages.spectralBinningWritingDelayDialogText$);

                Log.logObject("Writing bin definition file: " + pathDefinitionFile);

                ProgressListener header = delayDialog.getProgressSource();
                SubProgressMonitor normalBar = new SubProgressMonitor(header, 0.7);
                // The result of writing the definitions decides whether the remaining steps run; a
                // false here skips them and the output files are deleted below.
                runTaskSuccessfully = BinDefFileIO.writeBinDefinitions(
                        pathDefinitionFile, 
                        new ArrayList<Bin>(bins),
                        delayDialog.getCancelHandler(),
                        normalBar);

                // Cancellation is read from the dialog's handler after each long step, so a cancel
                // during writing suppresses the success dialog and triggers cleanup.
                setCancelled(delayDialog.getCancelHandler().isCancelled());
            }

            // Write out bin configuration if binning committed without failures
            if (runTaskSuccessfully && !isCancelled())
            {
                // Export the config file for binning
                BinningMethodFactory factory = new BinningMethodFactory();
                runTaskSuccessfully = factory.writeFile(config.createSettings(), pathConfigFile);
                delayDialog.getProgressSource().setProgress(1);

                setCancelled(delayDialog.getCancelHandler().isCancelled());
            }

            // Write out the failure list if binning had some problems
            if (runTaskSuccessfully && !isCancelled())
                runTaskSuccessfully = writeFailureLog(pathLogFile, perFileDetailedBinningStatus);

            // Close the delay dialog
            delayDialog.close();

            // Present user with the success dialog if binning committed properly
            if (runTaskSuccessfully && !isCancelled())
            {
                getProject().getStatusBar().setText(ProfilerMessages.spectralBinningSuccessStatusBarText$);

                // Notify user about successfull / attempted binning operation
                String resultMessage = buildResultsMessage(perFileDetailedBinningStatus, parentDir, 
                                                           writeTSVInsteadOfXLSX);
                MessageDialog.showMessage(stage, resultMessage, 
                        ProfilerMessages.spectralBinningResultsDialogTitle$,
                        writeTSVInsteadOfXLSX ? MessageDialog.warningIcon : MessageDialog.infoIcon, true);
            }
            // Notify user that there was an exceptional situation when trying to bin
            else if (!runTaskSuccessfully)
            {
                getProject().getStatusBar().setText(ProfilerMessages.spectralBinningFailureStatusBarText$);
                MessageDialog.showMessage(stage, ProfilerMessages.spectralBinningFailsDialogText$,
                        ProfilerMessages.spectralBinningFailsDialogTitle$, MessageDialog.warningIcon, true); 
            }

            // Do a clean up if binning fails to finish or user cancelled the operation
            if (runTaskSuccessfully == false || isCancelled())
            {
                // Delete any output files as they're not going to be valid anyway.
                for (Path file : outputFiles)
                {
                    FileUtils.deleteIfExists(file);
                }
            }    
        }

        // Cancelled
        if (isCancelled())
        {
            getProject().getStatusBar().setText(ProfilerMessages.spectralBinningCancelledStatusBarText$);
        }
    }

    /**
     * In this function we perform spectral binning with the user settings
     * provided earlier in the form of spectralBinningConfig object.
     * First we extract the required bin intervals and bin names from the
     * bins object. Then we compute the values themselves. And finally we
     * write these bin values, names and intervals into the results files. The
     * function returns a map of each file and associated bin status 
     * (@see BinStatus). It also returns a boolean flag indicating that there
     * are too many bins for XLSX and only the TSV file was written.
     * If the map is null, then something genuinely bad happened.
     * @return 
     * [Map<Path, BinStatus>] perFileDetailedBinningStatus 
     * [Boolean] writeTSVInstead
     */
    private Object[] binSpectra(BinningConfig spectralBinningConfig, 
                                      List<Bin> binList, 
                                      Path pathResultsFile, 
                                      ProgressHandle progressHandle)
    {
        // The return value:
        Map<Path, BinStatus> perFileDetailedBinningStatus = Maps.newHashMap();

        // Preliminary setup: formatting for bin results
        NumberFormatter binResultFormat = new NumberFormatter();
        binResultFormat.setFractionDigits(5);
        
        // Preliminary setup: Bin splitting occurs here.
        Set darkRegions = Sets.newHashSet(spectralBinningConfig.getDarkRegions());
        // Bins are split around dark regions for the header columns, while the per-file values are
        // computed from the unsplit binList together with the dark regions.
        List<Bin> allBins = BinUtils.splitBins(binList, darkRegions);
                
        // Preliminary setup: Sort the binned file list
        Set<Path> sortedBinnedFiles = new TreeSet<>((s1, s2) ->
        {
            // Files are ordered by version-style comparison of their path strings, and paths
            // comparing as equal collapse into a single row.
            return StringUtils2.compareVersions(s1.toString(), s2.toString());
        });
        sortedBinnedFiles.addAll(spectralBinningConfig.getBinnedFiles());

        // Setup: check for XLSX mode or downgrade to TSV for the entire file
        boolean writeTSVInsteadOfXLSX = !(binList.size() <= 16382);

        // Prepare file writer (dependent on mode [XSLX vs. TSV])
        try (OutputStream binResultsXLSXStream = !writeTSVInsteadOfXLSX ? Files.newOutputStream(pathResultsFile) : null;
             OutputStream binResultsTSVStream = Files.newOutputStream(
                     FileUtils.replaceExtension(pathResultsFile, FileType.TSV.getExtension(), FileType.XLSX.getExtension()));
             TableWriter xlsxBinResultsWriter = !writeTSVInsteadOfXLSX ? TableWriter.create(binResultsXLSXStream, TableWriter.TabularFormat.XLSX, false) : null;
             TableWriter tsvWriter = TableWriter.create(binResultsTSVStream, TableWriter.TabularFormat.TSV, 
                                                      Prefs.getBoolean("platform.output.tabular.writebom")))
        {    
            // Delay Dialog box message
            progressHandle.setMessage(printf(ProfilerMessages.spectralBinningBinningDelayDialogText$, 0, 
                                             sortedBinnedFiles.size()));  
            
            if (xlsxBinResultsWriter != null)
                writeResultsHeader(xlsxBinResultsWriter, allBins, spectralBinningConfig);
            writeResultsHeader(tsvWriter, allBins, spectralBinningConfig);
            
            // Compute Weighted Distribution of Files relative to their percent of progress
            final boolean useAbsolutePaths = !FileUtils.hasUniqueFileNames(sortedBinnedFiles);
            final BinWeights binWeights = new BinWeights(binList.size());
            
            // If the simple file names aren't unique, then we choose absolute paths as labels
            int fileCounter = 0;
            for (Path fileRef : sortedBinnedFiles)
            {
                if (progressHandle.getCancelHandler().isCancelled())
                    break;

                // Count files for the status message
                fileCounter++;
                
                // We want to track progress over the files. 
                ProgressListener fileBar = new SubProgressMonitor(
                        progressHandle.getProgressSource(), 
                        1.0 / sortedBinnedFiles.size());
                
                // Status reporting
                progressHandle.setMessage(printf(ProfilerMessages.spectralBinningBinningDelayDialogText$, 
                                                     fileCounter, 
                                                     sortedBinnedFiles.size()));
    
                // Key: let's assume success and flag it as incorrect as needed rather than assume failure
                BinStatus binStatus = BinStatus.SUCCESSFUL;
                
                // Actual binning code:
                String resultLabel = null;
                LinkedHashMap<Bin, Double> binValues = Maps.newLinkedHashMap();
                
                try
                {
                    // What label is to be used?
                    if (useAbsolutePaths)
                        resultLabel = fileRef.toAbsolutePath().toString();
                    else // simple file names are unique
                        resultLabel = FileUtils.getSimpleName(fileRef).toString();

                    // Deal with reading the profiler file / spectrum creation
                    ProgressListener specBar = new SubProgressMonitor(fileBar, binWeights.getNormalizationFactor());
                    
                    CnxFile profilerFile = null ;
                    Spectrum2 spectrum = null; 
                    if (binStatus == BinStatus.SUCCESSFUL)
                    {
                        // Read:
                        profilerFile = CnxFiles.readCnx(fileRef);
                        
                        // Validate:
                        if (profilerFile == null)
                            binStatus = BinStatus.FAILED_TO_OPEN;
                        else
                        {
                            // Create Spectrum and validate
                            spectrum = new Spectrum2(profilerFile.getSpectrum());
                            // Spectra beyond the supported frequency limit are marked MHZ_EXCEEDED
                            // and are not initialized or binned.
                            if (!spectrum.isWithinFrequencyLimit())
                                binStatus = BinStatus.MHZ_EXCEEDED;
                            else
                                spectrum.initialize(false, true);
                        }
                    }
                    specBar.setProgress(1.0);

                    if (binStatus == BinStatus.SUCCESSFUL)
                    {
                        Stopwatch timer = new Stopwatch();

                        // Compute the bin value sets
                        SubProgressMonitor normBar = new SubProgressMonitor(fileBar, binWeights.getAreaFraction());
                        switch (spectralBinningConfig.getTargetLine())
                        {
                            case SPECTRUM:
                                binValues = BinUtils.computeBinValues(
                                    spectralBinningConfig.getNormalization(),
                                    darkRegions, 
                                    binList, spectrum, 
                                    progressHandle.getCancelHandler(),
                                    normBar);
                                
                                break;
                                
                            case SUBTRACTION:
                                MetaProfile metaprofile = profilerFile.getMetaprofile();
                                Set<Compound> compoundsToQuant = null;
                                
                                //compute the binValues for the subtraction Line
                                if (metaprofile.getConcentrationCount() == 0)
                                {
                                    binStatus = BinStatus.SUBTRACTION_LINE_NO_CONC;
                                    break;
                                }

                                // Reference packs for the spectrum's frequency are imported before
                                // the concentrations are updated and compounds are loaded.
                                ReferencePacks.importReferenceFor(spectrum.getFrequency(), progressHandle.getCancelHandler(), null);    
                                metaprofile.updateAll();

                                // Load the compounds of the metaprofile:
                                compoundsToQuant = loadCompounds(metaprofile, 
                                                                 progressHandle.getCancelHandler());
                                
                                if (!progressHandle.getCancelHandler().isCancelled())
                                {
                                    if (compoundsToQuant == null)
                                        binStatus = BinStatus.SUBTRACTION_LINE_MISSING_COMP;
                                    else
                                    {
                                        // attach the spectrum and metaprofile to each compound
                                        for (Compound comp : compoundsToQuant) 
                                        {
                                            comp.setSpectrum(spectrum);
                                            comp.setMetaprofile(metaprofile);
                                        }
                                        
                                        binValues = BinUtils.computeBinValuesFromSpectrum(
                                                spectralBinningConfig.getNormalization(), 
                                                darkRegions, 
                                                binList, 
                                                spectrum, 
                                                compoundsToQuant, 
                                                progressHandle.getCancelHandler(), 
                                                normBar);
                                    }
                                }
                                break;
                        }
                        
                        // Log
                        Log.logFormat("Binned %s in %.3fs.\n", resultLabel, timer.getElapsedSeconds());
                    }
                }
                catch (IOException ex)
                {
                    Log.logObjectWithThrowable("Unexpected exception binning " + fileRef + ": ",  ex);
                    binStatus = BinStatus.UNKNOWN; // For now, everything that doesn't fall into the success or failure category is now unknown
                }

                // Write out the final row:
                SubProgressMonitor writeBar = new SubProgressMonitor(fileBar, binWeights.getCenterFraction());

                // Rows are written only for successful files, so failed files get no row in the
                // results and appear only in the failure log.
                if (binStatus == BinStatus.SUCCESSFUL && !progressHandle.getCancelHandler().isCancelled())
                {
                    // Proceed with writing out
                    ProgressCounter pc = new ProgressCounter(writeBar, binValues.size());
                    if (xlsxBinResultsWriter != null) xlsxBinResultsWriter.addCell(resultLabel);
                    tsvWriter.addCell(resultLabel);
                    
                    for (Bin theBin : binValues.keySet())
                    {
                        // Cancelled? Then break out
                        if (progressHandle.getCancelHandler().isCancelled())
                            break;
                        
                        // Output the stuff in the correct order:
                        double thisBinValue = binValues.get(theBin);
                        
                        if (xlsxBinResultsWriter != null) xlsxBinResultsWriter.addCell(binResultFormat.format(thisBinValue));
                        tsvWriter.addCell(binResultFormat.format(thisBinValue));
                        pc.increment();
                    }
                    
                    // Insert an EOR to end the new row:
                    if (xlsxBinResultsWriter != null) xlsxBinResultsWriter.newRow();
                    tsvWriter.newRow();
                }
                
                // Log our assessment of the outcome: success or failure?
                perFileDetailedBinningStatus.put(fileRef, binStatus);

                fileBar.setProgress(1.0);
            }
        }
        catch (Exception ex)
        {
            // Any exception while writing drops all statuses and returns null, which the caller
            // treats as a failed run and cleans up the output files.
            perFileDetailedBinningStatus.clear();
            perFileDetailedBinningStatus = null;

            // Writing the results failed: discard all of them
            Log.logObjectWithThrowable("WARNING: error encountered writing to binning results file: " + pathResultsFile, ex);
        }
        
        // A cancel seen only by the dialog handler is copied to the task here, because the loop
        // just breaks out of its work.
        if (progressHandle.getCancelHandler().isCancelled())
            setCancelled(true);

        return new Object[] { perFileDetailedBinningStatus, writeTSVInsteadOfXLSX };
    }

    /**
     * Load the compounds in a metaprofile from the cache or the library
     * database. Returns null if any compounds are not found.
     */
    private Set<Compound> loadCompounds(final MetaProfile mp, final CancelCheck cancel) throws IOException
    {
        // A null cancel check is replaced by one that never cancels, so the loop below need not
        // test for null.
        final CancelCheck cancelCheck = cancel == null ? CancelCheck.NEVER : cancel;
        final Set<Compound> result = Sets.newHashSet();
        final Set<bratenia.ccma.compound.Compound> missing = Sets.newHashSet();
        // Update the metaprofile on the FX thread
        FxThread.runNowOrWait(mp::updateAll);
        for (bratenia.ccma.compound.Compound key : mp.getConcs())
            if (compoundCache.containsKey(key))
                result.add(compoundCache.get(key));
            else
                missing.add(key);
        LibraryDatabase library = LibraryDatabase.getInstance();
        final boolean[] loadFailed = new boolean[] { false };
        // The library task runs only when something is missing from the cache, and its false
        // return is turned into an IOException so the caller records the file as UNKNOWN.
        if (!missing.isEmpty() && !library.performTask(new LibraryDatabase.Performable()
        {
            @Override
            public boolean perform()
            {
                boolean ok = true;
                for (bratenia.ccma.compound.Compound key : missing)
                    if (cancelCheck.isCancelled())
                    {
                        result.clear();
                        break;
                    }
                    else if (!library.containsCompound(key))
                    {
                        Log.logObject("Failed to load missing compound for subtraction binning: " + key.getName());
                        loadFailed[0] = true;
                        break;
                    }
                    else
                    {
                        Compound comp = library.loadCompound(key);
                        if (comp == null)
                        {
                            ok = false;
                            break;
                        }
                        result.add(comp);
                        compoundCache.put(comp.getKey(), comp);
                    }
                return ok;
            }
        }, true)) throw new IOException("couldn't load compounds.");
        // Null means a compound is absent from the library; a null from loadCompound instead makes
        // perform return false, which surfaces as the IOException above. On cancel the result is
        // cleared but still returned non-null.
        return loadFailed[0] ? null : result;
    }

    /**
     * Access-ordered map (the third constructor argument is true), so lookups refresh an entry and
     * the least recently used compound is evicted once more than 500 are held; it lives as long as
     * this task and is reused across files.
     */
    private final LinkedHashMap<bratenia.ccma.compound.Compound, Compound> compoundCache = new LinkedHashMap<bratenia.ccma.compound.Compound, Compound>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<bratenia.ccma.compound.Compound, Compound> eldest)
        {
            return size() > 500;
        }
    };

    private void writeResultsHeader(TableWriter writer, List<Bin> allBins, BinningConfig spectralBinningConfig) throws IOException
    {
        final DateFormat dateFormat = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$);

        writer.addComment(printf(ProfilerMessages.spectralBinningResultsFileCommentLine1$,
                dateFormat.format(new java.util.Date())));

        final String normalizationWord;
        switch (spectralBinningConfig.getNormalization())
        {
            case TOTAL_AREA:
                normalizationWord = ProfilerMessages.spectralBinningResultsFileNormalizationText1$;
                break;
            case STANDARDIZED_AREA:
                normalizationWord = ProfilerMessages.spectralBinningResultsFileNormalizationText2$;
                break;
            case NONORM_AREA:
                normalizationWord = ProfilerMessages.spectralBinningResultsFileNormalizationText3$;
                break;
            default:
                normalizationWord = "unknown";
                assert false : "this should never happen";
        }
        writer.addComment(printf(ProfilerMessages.spectralBinningResultsFileCommentLine2$,
                ProfilerMessages.pluralize(ProfilerMessages.spectralBinningResultsFileLineText$, 
                        spectralBinningConfig.getTargetLine() == BinningConfig.TargetLine.SUBTRACTION), 
                normalizationWord));
        writer.addComment(printf(ProfilerMessages.spectralBinningResultsFileCommentLine3$,
                spectralBinningConfig.getBinnedFiles().size(), allBins.size()));
        // A blank row separates the comment lines from the label, start and end rows, and the two
        // endRow calls below leave a blank row before the data rows.
        writer.newRow();
        writer.addCell(ProfilerMessages.spectralBinningResultsBinLabelHeader$);
        for (Bin theBin : allBins)
            writer.addCell(theBin.getLabel());
        writer.newRow();

        final DecimalFormat floatFormatter = new DecimalFormat();
        floatFormatter.setMinimumFractionDigits(5);
        floatFormatter.setMaximumFractionDigits(5);
        writer.addCell(ProfilerMessages.spectralBinningResultsBinStartHeader$);
        for (Bin theBin : allBins)
            writer.addCell(floatFormatter.format(theBin.getRange().getStart()));
        writer.newRow();
        writer.addCell(ProfilerMessages.spectralBinningResultsBinEndHeader$);
        for (Bin theBin : allBins)
            writer.addCell(floatFormatter.format(theBin.getRange().getEnd()));
        writer.newRow();
        writer.newRow();

        // Column widths apply only to the XLSX writer; the TSV writer has no column width.
        if (writer instanceof ExcelWriter)
        {
            ((ExcelWriter) writer).setColumnWidth(-1, 15);
            ((ExcelWriter) writer).setColumnWidth(0, 30);
        }
    }

    /**
     * Outputs a failure log if there is one
     *
     * @return true iff the log file was written (or wasn't needed) or, false if there was an error writing it
     */
    private boolean writeFailureLog(Path pathLogFile, Map<Path, BinStatus> perFileDetailedBinningStatus)
    {
        // There must be status information for at least one file
        Preconditions.checkArgument(perFileDetailedBinningStatus != null && !perFileDetailedBinningStatus.isEmpty());

        boolean writeOperationResult = true;

        // A tree map lists failed files in path order in the log.
        Map<Path, String> failedBinning = Maps.newTreeMap();
        for (Path file : perFileDetailedBinningStatus.keySet())
            if (perFileDetailedBinningStatus.get(file) != BinStatus.SUCCESSFUL)
                failedBinning.put(file, perFileDetailedBinningStatus.get(file).toString());

        // Something to write?
        if (!failedBinning.isEmpty())
        {
            // The log is written only when some file failed, so a clean run produces no failure
            // file and the method returns true.
            try (Writer fileWriter = Files.newBufferedWriter(pathLogFile, StandardCharsets.UTF_8))
            {
                Date theDate = new Date();
                DateFormat dateFormat = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$);
                String dateString = dateFormat.format(theDate);
                fileWriter.write(printf(ProfilerMessages.spectralBinningFailuresFileHeader$, dateString));

                fileWriter.write(FileUtils.LINE_SEPARATOR);
                fileWriter.write(FileUtils.LINE_SEPARATOR);

                for (Path fail : failedBinning.keySet())
                {
                    String fileCompleteName = fail.toString();
                    fileWriter.write(printf(ProfilerMessages.spectralBinningFailuresFileReason$,
                            fileCompleteName,
                            failedBinning.get(fail)));

                    fileWriter.write(FileUtils.LINE_SEPARATOR);
                }

                writeOperationResult = true;
                Log.logObject("Wrote binning failure log file: " + pathLogFile);
            }
            catch (IOException ex)
            {
                writeOperationResult = false;
                Log.logObject("WARNING: error encountered writing binning failure log: " + pathLogFile);
            }
        }
        
        return writeOperationResult;
    }
    
    /**
     * Counts the number of files which have problems, fewer than all of them 
     * and prepare proper message to notify user of problematic binning results.
     */
    private String buildResultsMessage(final Map<Path, BinStatus> fileBinningStatus, 
                                      final Path outputDir,
                                      boolean weWroteTSV)
    {
        final int totalCount = fileBinningStatus.size();
        int successCount = 0;
        
        for (BinStatus status : fileBinningStatus.values())
            if (status == BinStatus.SUCCESSFUL)
                successCount ++;
        
        // Log file mention?
        boolean haveFailures = successCount < totalCount;
        String logFileClause = "";
        if (haveFailures)
            logFileClause += printf(ProfilerMessages.spectralBinningResultsDialogFailureLog$, 
                ProfilerMessages.spectralBinningFailuresFileName$);

        // Correct file extension:
        String finalFileName = ProfilerMessages.spectralBinningResultsFileName$;
        // When only TSV was written, the reported file name has its extension swapped to match the
        // file that actually exists.
        if (weWroteTSV)
            finalFileName = FileUtils.replaceFileNameExtension(finalFileName, FileType.TSV.getExtension(), FileType.XLSX.getExtension());
        
        // Fully realize the message:
        String resultText = printf(ProfilerMessages.spectralBinningResultsDialogText$, successCount, totalCount,
                finalFileName, logFileClause,
                printf(ProfilerMessages.pluralize(ProfilerMessages.spectralBinningResultsDialogOutputDir$, haveFailures),
                        outputDir.toAbsolutePath().toUri().toString()));
        
        // Prepend the XLSX clause if deemed necessary:
        if (weWroteTSV)
            resultText = ProfilerMessages.spectralBinningResultsDialogCouldUseXLSXText$ + resultText;
            
        // Return the message:
        return resultText;
    }

    @Override
    protected ModuleBase getModule()
    {
        return getProject();
    }

    /**
     * @}
     * @name Local statics
     * @{
     */

    /**
     * Describes the possible states for a given binned file
     */
    private static enum BinStatus
    {
        SUCCESSFUL(ProfilerMessages.spectralBinningSuccessfulStatus$), 
        UNKNOWN(ProfilerMessages.spectralBinningUnknownErrorStatus$),
        FAILED_TO_OPEN(ProfilerMessages.spectralBinningFailedOpenStatus$),
        SUBTRACTION_LINE_NO_CONC(ProfilerMessages.spectralBinningSublineNoConcs$),
        SUBTRACTION_LINE_MISSING_COMP(ProfilerMessages.spectralBinningSublineMissingComp$),
        MHZ_EXCEEDED(ProfilerMessages.spectralBinningMHzExceeded$);
        
        private String statusText;
        
        BinStatus(String text)
        {
            statusText = text;
        }

        @Override
        public String toString()
        {
            return statusText;
        }
    }    

    /**@}*/
    
    private static class BinWeights
    {
        /**
         * Number of bins in the unsplit list, used for both the compute and the write shares of a
         * file's progress.
         */
        private final int count;
        private final double total;
        
        private BinWeights(int bins)
        {
            count = bins;
            // Reading each file is weighted as 180000 units and computing and writing each take
            // one unit per bin, so the three sub-bars of a file sum to 1.0; for 1000 bins the
            // total is 182000, giving about 0.989 for reading and about 0.0055 each for computing
            // and writing.
            total = 180000.0 + 2 * bins;
        }
        
        private double getNormalizationFactor()
        {
            return 180000.0 / total;
        }
        
        private double getAreaFraction()
        {
            return count / total;
        }
        
        private double getCenterFraction()
        {
            return count / total;
        }
    }
}
