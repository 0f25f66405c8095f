/*
 * Exports a chosen set of compounds from the library database into a pack file, running off the UI
 * thread. run locks the module state and asks for a pack name and then a save path; either prompt
 * can cancel through setCancelled. It then opens a progress handle and calls exportTo. exportTo
 * runs one LibraryDatabase task that keeps only the keys present in the library and writes the
 * pack. The constructor used picks the write mode: plain, simulated at a frequency, or profiler
 * transform windows. buildSummary then reports how many compounds were exported and how many were
 * missing.
 */
package bratenia.ccma.startup.tasks;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.dialog.ExportCompDialog;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

/**
 * A task for handling the export of a set of compounds into a compound pack file.
 *
 */
public final class CompoundExportTask extends BackgroundTask {

	// members
	private final AutosaveModule project;
	/**
	 * Filled with addAll in each constructor, so later changes to the caller's set do not alter
	 * what is exported.
	 */
	private final Set<CompoundKey> compounds = Sets.newHashSet();
	private final String outputName;
	private boolean simulate = false;
	/**
	 * Passed to CompoundIterable as its scale, only when simulate is true.
	 */
	private int simulationCount = 60;
	private boolean useProfiler = false;
	/**
	 * Passed to buildTransformWindows, only in profiler mode.
	 */
	private double threshold = 0.001;
	

	/**
	 * Plain export. A null argument makes Guava throw NullPointerException, and an empty set makes
	 * it throw IllegalArgumentException.
	 */
	public CompoundExportTask(final AutosaveModule project, final Set<CompoundKey> compounds, final String outputName) {
		super(false, false);
		
		// Check inputs
		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkArgument(!compounds.isEmpty());
		Preconditions.checkNotNull(outputName);
		
		// Save inputs
		this.project = project;
		
		// Copy the compound set
		this.compounds.addAll(compounds);
		
		this.outputName = outputName;
		this.simulate = false;
	}

	/**
	 * Simulated export: each compound written is first simulated at simulationCount, and the pack
	 * is written with the stamp flag set.
	 */
	public CompoundExportTask(final AutosaveModule project, final Set<CompoundKey> compounds, final String outputName, final int simulationCount) {
		super(false, false);
		
		// Check inputs
		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkArgument(!compounds.isEmpty());
		Preconditions.checkNotNull(outputName);
		
		// Save inputs
		this.project = project;
		
		// Copy the compound set
		this.compounds.addAll(compounds);
		
		this.outputName = outputName;
		this.simulate = true;
		this.simulationCount = simulationCount;
	}

	/**
	 * Profiler export. It is used only when useProfiler is true; with false it behaves like the
	 * plain constructor.
	 */
	public CompoundExportTask(final AutosaveModule project, final Set<CompoundKey> compounds, final String outputName, final boolean useProfiler, final double threshold) {
		super(false, false);
		
		// Check inputs
		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkArgument(!compounds.isEmpty());
		Preconditions.checkNotNull(outputName);
		
		// Save inputs
		this.project = project;
		
		// Copy the compound set
		this.compounds.addAll(compounds);
		
		this.outputName = outputName;
		this.simulate = false;
		this.useProfiler = useProfiler;
		this.threshold = threshold;
	}
	
	@Override
	public final void run() {
		super.run();
		FxThread.assertThread(false);
		
		// Get resources
		final ModuleState pollState = project.getState();
		final ModuleStage moduleStage = project.getWindow();
		// Starts as EMPTY so the finally block can always call close, even when the export is
		// cancelled before a real handle is created.
		ProgressHandle handle = ProgressHandle.EMPTY;
		final String lockID = getClass().getName();
		try {
			// Lock the module state while exporting
			pollState.requestLock(lockID);
			
			// Get the name of the compound pack
	        final String packName = new ExportCompDialog(project, outputName, compounds).show().getResult();
			// A null result from the name dialog cancels the export, so no file dialog is shown.
			setCancelled(packName == null);
			
			// Prepare a path for the output file
			final Path target = isCancelled() ? null : prepareOutputPath(packName);
			// A null target is already cancelled by prepareOutputPath, so only a chosen path is
			// checked here.
			if (target != null && !FileUtils.isValidTarget(target, moduleStage)) {
				setCancelled(true);
			}
			
			// Export unless cancelled
			if (!isCancelled()) {
				// Prepare progress UI
	            handle = ProgressHandle.create(CommonMessages.exportCompDelayDialogText$, 
	            														 moduleStage,
                                                                         ProgressHandle.CancelMode.CANCEL, 
                                                                         true);

	            // Export compounds to target
	            exportTo(packName, target, handle);	            
			}
		} finally {
			// Clean up
			handle.close();
			// Runs even if a dialog or the export throws, so the module state is never left locked
			// by this task.
			pollState.releaseLock(lockID);
		}
	}
		
    /**
     * Returns null and marks the task cancelled when the save dialog returns no path.
     */
    private Path prepareOutputPath(final String packName) {
		// Sanitize file name and ensure there is an extension
		final String filename = FileUtils.sanitizeName(packName, '_') + FileType.PACK.getExtension();
		
		// Ask the user where to save the pack file
        final FileDialog projChooser = new FileDialog(project.getDefaultDirectory(), filename);
        projChooser.setTitle(CommonMessages.exportCompDialogTitle$);
        projChooser.getFilters().add(FileDialog.packFilter);
        projChooser.setSelectedFilter(FileDialog.packFilter);
        // A null path means the save dialog produced no file, which cancels the task.
        Path target = projChooser.chooseSaveFile(project.getWindow()); 
		setCancelled(target == null);
        if (target != null) { 
        	// Ensure the file has the correct extension
        	target = FileUtils.ensureExtension(target, FileType.PACK.getExtension());
        }
        
        return target;
    }
    
    /**
     * run calls this only when not cancelled, with a real progress handle, so the null checks
     * guard direct misuse.
     */
    private void exportTo(final String packName, final Path target, final ProgressHandle handle) {
        Preconditions.checkNotNull(packName);
        Preconditions.checkNotNull(target);
        Preconditions.checkNotNull(handle);
        
        // Get resources
        final ModuleStage moduleStage = project.getWindow();

        // Run the export as a library database task
        final int[] missingCompounds = new int[] { 0 };
        // missingCompounds is a one-element array because the anonymous Performable can only
        // capture final locals, yet it must pass a count back out.
        final boolean success = LibraryDatabase.getInstance().performTask(new LibraryDatabase.Performable() {
        	@Override
        	public boolean perform() {
        		// Collect the compounds present in the library
        		final Set<CompoundKey> available = Sets.newHashSet();
            	
                for (final CompoundKey compound : compounds) {
                	if (LibraryDatabase.getInstance().containsCompound(compound)) {
                		available.add(compound);
                	}
                }
                
                // For example, 5 selected keys with 3 found in the library gives 2 missing, and
                // the summary reports 3 exported and 2 missing.
                missingCompounds[0] = compounds.size() - available.size();

                final boolean success;
                if (simulate) {
	               	Log.logObject("needs simulation at " + simulationCount);
	        		success = PackFiles.write(target, packName,                                          
					new CompoundIterable(available, simulationCount),   	// Compounds to write to pack
				 	available.size(),              		// Number of compounds
				 	true,                          		// Stamp
				 	handle.getCancelHandler(),            // Method to cancel
				 	handle.getProgressSource());         // Progress sink code
                } else if (useProfiler) {
                	// Profiler mode writes transform windows built from the profiler model, not
                	// the selected compounds; the selection only feeds the missing count. Any
                	// other module type gives success false.
                	if (project.getType() == ModuleId.PROFILER) {
                		
                		// The cast relies on the type check just above.
                		final ProfilerWindow p = (ProfilerWindow)project;
                		final Set w = SpectrumUtils.buildTransformWindows(p.getModel().getSpectrum(), p.getModel().getMetaProfile(), threshold, "Jordan", "Adapted from Examplesoft compound");
                		success = PackFiles.write(target, packName,                                          
								w,   	// Compounds to write to pack
							 	w.size(),              		// Number of compounds
							 	false,                          		// Stamp
							 	handle.getCancelHandler(),            // Method to cancel
							 	handle.getProgressSource());         // Progress sink code
                	} else {
                		success = false;
                	}
                } else {
	        		success = PackFiles.write(target, packName,                                          
					new CompoundIterable(available),   	// Compounds to write to pack
				 	available.size(),              		// Number of compounds
				 	false,                          		// Stamp
				 	handle.getCancelHandler(),            // Method to cancel
				 	handle.getProgressSource());         // Progress sink code
                }
                handle.close();
                return success;
        	}},
            false);
        
        // Evaluate result
        if (success) {
        	// Show result of successful operation
        	if (!handle.getCancelHandler().isCancelled()) {
        		// Exported is the selection size minus the missing keys, not the number the writer
        		// actually wrote.
        		final String summary = buildSummary(compounds.size() - missingCompounds[0], missingCompounds[0]);
            	MessageDialog.showInfo(moduleStage, summary, CommonMessages.exportCompFinishedDialogSummary$, true);
        	}
        } else {
        	// A failure caused by cancelling in the progress dialog shows no warning.
        	if (!handle.getCancelHandler().isCancelled()) {
        		MessageDialog.showMessage(moduleStage, CommonMessages.exportCompFailureDialogText$, CommonMessages.exportCompFailureDialogSummary$, MessageDialog.warningIcon, true);
    		}
        }
    }
    
    /**
     * success uses != 1, so both 0 and 2 choose the plural text. The missing line is added only
     * when failed is above 0, where > 1 separates singular from plural. For example, (1, 0) gives
     * one singular line, and (4, 2) gives a plural line, a blank line, and a plural missing line.
     */
    public static String buildSummary(final int success, final int failed) {
    	// Prepare the main summary line
    	String summary = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompNumExportedFinishedDialogText$, success != 1), success);
    	
    	// Add another line if there were any failed compounds
    	if (failed > 0) {
        	summary += "\n\n";
    		summary += CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompNumMissingFinishedDialogText$, failed > 1), failed);
    	}
    	
    	return summary;
    }
        
    ///////////////////////////////////////////////////////////////////////////
    // Nested types
    ///////////////////////////////////////////////////////////////////////////
    
    private static final class CompoundIterable 
    	implements Iterable<Compound>, 
    	Iterator {

    	/**
    	 * Taken once from the source at construction, and iterator() returns this same object, so
    	 * the iterable can be walked only once.
    	 */
    	private final Iterator<CompoundKey> source;
    	private boolean exhausted = false;
    	/**
    	 * Set only by the two-argument constructor, which makes nextEntry simulate each compound
    	 * at scale.
    	 */
    	private boolean withStatistics = false;
    	private int scale = 60;
    	
    	public CompoundIterable(final Iterable<CompoundKey> source) {
    		this.source= source.iterator();
    		Preconditions.checkNotNull(this.source);
    	}

    	public CompoundIterable(final Iterable<CompoundKey> source, int scale) {
    		this.source= source.iterator();
    		Preconditions.checkNotNull(this.source);
    		Preconditions.checkNotNull(scale);
    		withStatistics = true;
    		this.scale = scale;
    	}

		@Override
		public final Iterator<Compound> iterator() {
			return this;
		}
		
		@Override
		public final boolean hasNext() {
			// exhausted ends the iteration early once a key that is in the library loads as null.
			return !exhausted && source.hasNext();
		}

		public final Compound nextEntry() {
			FxThread.assertThread(false);
			
			// Get the next key
			final CompoundKey key = source.next();
			
			// Get the associated compound
		    final LibraryDatabase db = LibraryDatabase.getInstance();
		    // A key not in the library leaves result null, and that null is returned in plain
		    // mode.
		    Compound result = null;
	        if (db.containsCompound(key)) {
	        	result = db.loadCompound(key);
	        	if (result == null) {
	        		exhausted = true;
	        	}
	        }
	        
	        // Simulate a copy of the compound at the requested frequency
	        if (withStatistics) {
	        	// The simulation runs on a new Compound built from the loaded one rather than on
	        	// result itself.
	        	final Compound comp = new Compound(result);
	        	SpectrumUtils.simulateAtFrequency(comp, scale);
	        	
	        	return comp;
	        }

	        return result;
		}
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final Object next() {
			// The raw Iterator's next hands out Compound values as Object by delegating to
			// nextEntry.
			return nextEntry();
		}
    }
}
