/*
 * Runs the cluster center limits export. It holds a model lock named after this class, shows
 * ClusterCenterLimitsDialog, checks the chosen file with FileUtils.confirmWritable, and appends
 * one TSV row describing the selected cluster and its limits. Cancelling the dialog, or a false
 * result from confirmWritable, marks the task cancelled, and nothing is written. Write failures
 * are logged and shown in an error dialog. The lock is released in an outer finally.
 */
package bratenia.ccma.profiler.autofit.limits;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.persist.TableWriter;
import bratenia.utils.persist.TableWriter.TabularFormat;

import com.google.common.base.Preconditions;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This task prompts the user for cluster center limits and a file, then appends the limits to
 * that file as a TSV row.
 */
public final class ExportAutofitTask extends BackgroundTask {
    public ExportAutofitTask(ProfilerWindow project) {
        super(false, false);

        Preconditions.checkNotNull(project);

        this.project = project;
    }

    @Override
    public void run() {
        super.run();
        // The lock is taken before the dialog opens and released in the outer finally, so it is
        // held for the whole interaction, even when an exception escapes.
        String lockName = getClass().getName();
        project.getModel().requestLock(lockName);
        try {

	        // Ask the user for the limits and the configuration file
	        ButtonDialog<ExportTarget> exportDialog = new ClusterCenterLimitsDialog(project).show();
	        ExportTarget target = exportDialog.getResult();
	        // isCancelled is tested before target is used, since the dialog sets a null result for
	        // any button other than OK.
	        if (exportDialog.isCancelled())
	            setCancelled(true);
	        else if (!FileUtils.confirmWritable(target.getFile(), project.getStage()))
	            setCancelled(true);
	
	        if (!isCancelled()) {
				boolean hasWrittenHeader = false;
					// The file is opened in append mode, so each export adds a row after the
					// existing ones; a BOM is requested only when the preference allows it and the
					// file is still empty, so it never lands mid-file.
					try (
							FileOutputStream fos = new FileOutputStream(target.getFile().toFile(), true);
							TableWriter writer = TableWriter.create(fos, TabularFormat.TSV,
		        	                Prefs.getBoolean("platform.output.tabular.writebom")
		        	                        && target.getFile().toFile().length() == 0
		        	            );){
						// The flag turns true once the stream and writer have opened and false
						// again on IOException, including one thrown while closing, so the finally
						// block shows the error dialog for any such failure.
						hasWrittenHeader = true;
						// Columns in order: cluster name, cluster index, lower limit, upper limit,
						// cluster key UUID, compound number.
						writer.addCell(target.getClusterKey().getCluster().getName());
						writer.addCell(String.valueOf(target.getClusterKey().getIndex()));
						writer.addCell(String.valueOf(target.getLimits().lowerValue()));
						writer.addCell(String.valueOf(target.getLimits().upperValue()));
			        	writer.addCell(target.getClusterKey().getUuid().toString());
			        	writer.addCell(Long.toString(target.getClusterKey().getCluster().getCompoundNumber()));
			        
			            writer.newRow();
			        }
				catch (IOException e) {
			            Log.logObjectWithThrowable("ERROR: unexpected problem exporting "+target.getFile().toFile().toString(), e);
			            hasWrittenHeader = false;
					}
					finally {
		        		if (!hasWrittenHeader)
				    	{
		        			MessageDialog.showMessage(project.getStage(),
		        					"Error writing Complete Autofit configuration file.",
		        					"Write Error",
		        					MessageDialog.errorIcon,
		        					true
		        			);
				    	}
				}

	        }
        }
        finally {
            project.getModel().releaseLock(lockName);
        }
    }
    private final ProfilerWindow project;
}
