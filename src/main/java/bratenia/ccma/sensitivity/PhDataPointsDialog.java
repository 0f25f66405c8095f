package bratenia.ccma.sensitivity;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Reads pH data-point files for a compound in the background and yields one DataPointSet per
 * cluster.
 */
final class PhDataPointsDialog extends ButtonDialog<List<DataPointSet>> {

	private final CustomizerController config;
	private final Compound dataset;  // Other datasets selected by the user must have exactly the same number of clusters.
	private FileField pointsField;
	
	// The datasets read so far, by file path.
	private final Map<Path,PathEntry> pointsByPath = new HashMap<>();
	
	PhDataPointsDialog(final Window parent, final CustomizerController config, final Compound dataset) {
		super(parent, CustomizerMessages.phSensitivitiesDataPointsDialogTitle$, null, true, true);
		Preconditions.checkNotNull(config);
		Preconditions.checkNotNull(dataset);
		this.config = config;
		this.dataset = dataset;
	}
	
	@Override
	protected void cleanup() {
		// Detaches the file-selection handler before the dialog is cleaned up.
		detachListeners();
		super.cleanup();
	}
	
	// --------------------------------------------------------------------------------------------------------------

	@Override
	protected Region buildContent() {
		final FileDialog fileDialog = new FileDialog(config.getDefaultDirectory());
		fileDialog.getFilters().add(FileDialog.xcpdFilter);
    	pointsField = new FileField(CustomizerMessages.phSensitivitiesDataPointsFileFieldLabel$, fileDialog, FileField.ChooserMode.MULTI_OPEN);
        
    	final TextFlow tf = MarkupText.toTextFlow(CustomizerMessages.phSensitivitiesDataPointsDescText$);
    	tf.setMaxWidth(UiScale.scale(34));
    	final VBox vb = new VBox(UiScale.scale(1.5), pointsField, new TitledBorderPane(tf));
    	
    	vb.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        final StackPane result = new StackPane(vb);
        
        result.setPadding(new Insets(UiScale.scale(1)));

        attachListeners();
    	updateStatus();
    	return result;
	}
	
	@Override
	protected String getResultText() {
		// Every cluster holds the same pH values, so the size of cluster 0 is the point count.
		return String.format("Loaded %d pH data points for %d clusters;", getResult().get(0).size(), getResult().size());  // 0th cluster had to have data
	}
	
	private void attachListeners() {
		// When the user selects new files, don't use them if they aren't compatible.
		// That way the user will immediately see which failed and which were used.
    	pointsField.setActionHandler(event -> new BackgroundTask<Object> () {
    		@Override
    		protected Object compute() {
    			// Reads the selected files off the FX thread.
    			readSelectedFiles();
    			return null;
    		}
    		@Override
    		protected void onResult(final Object nothing) {
    			updateStatus();
    		}
    	}.start());
	}
	
	private void detachListeners() {
		// detach the file selection handler
		pointsField.setActionHandler(null);
	}
	
	private void readSelectedFiles() {
		// IMPORTANT: this runs in a background thread; it reads the selected files and publishes the result on the FX thread
		FxThread.assertThread(false);
		
		ProgressHandle progressHandle = ProgressHandle.EMPTY;
		try {
			// 1 means the reading is still on track; 0 means it stopped because there was nothing
			// to read, the user cancelled, or a file was bad.
			int fail = 1;
			
			final Set<Path> selectedPaths = pointsField.getPathsSnapshot();
			if( pointsField.getSelectedPaths().isEmpty() || selectedPaths.isEmpty()) {
				fail = 0;
			}
			
			Set<Path> xcpdPaths = null;
			if (fail  == 1) {
				progressHandle = ProgressHandle.create(CustomizerMessages.phSensitivitiesReadingPointsDelayText$,
					getStage(), ProgressHandle.CancelMode.CANCEL, true);
				xcpdPaths = FileUtils.collectFiles(ImmutableSet.copyOf(selectedPaths), 
					new ExtensionPathMatcher(FileType.XCPD.getExtension()), 20, progressHandle.getCancelHandler(), null);
	
				if (progressHandle.getCancelHandler().isCancelled() || xcpdPaths.isEmpty()) {
					// The collected set is cleared whenever reading is cancelled or finds no
					// files.
					xcpdPaths.clear();
					fail = 0;
				}
			}
			
			List<DataPointSet> result = null;
			if (fail == 1) {
				result = readDataPoints(xcpdPaths, dataset.getClusterCount(), progressHandle);
				if (result == null || progressHandle.getCancelHandler().isCancelled()) {
					fail = 0;
				}
			}
			
			final List<DataPointSet> dpsList = fail == 1 ? new ArrayList<>(result) : null;
			FxThread.runNowOrWait(() -> {
				if (dpsList != null) {
					setResult(dpsList);
				} else {
					// Remove all of the selected files which turned out to be invalid so the user can see which ones were ignored.
					// With nothing left selected, forget all of the paths read so far.
					pointsField.getSelectedPaths().removeAll(selectedPaths);
					if (pointsField.getSelectedPaths().isEmpty()) {
						pointsByPath.clear();
						setResult(new ArrayList<DataPointSet>());
					}
				}
			});
		} finally {
			// ProgressHandle.EMPTY is the starting value, so close is always safe to call here,
			// even if no handle was created.
			progressHandle.close();
		}
	}
	
	private void updateStatus() {
		// A null or empty result disables OK.
		final boolean fail = getResult() == null || getResult().isEmpty();
		if (fail) {
	    	getButtonBar().setStatus(CustomizerMessages.phSensitivitiesDataPointsNoCompsMsg$, MessageLevel.INFO);
		} else {
	    	getButtonBar().setStatus(CustomizerMessages.printf(
	    			CustomizerMessages.pluralize(CustomizerMessages.phSensitivitiesDataPointsCompsSelectedMsg$, pointsByPath.size() > 1),
	    			pointsByPath.size()), MessageLevel.OK);
		}
		getOkButton().setDisable(fail); 
	}
	
	private List<DataPointSet> readDataPoints(final Set<Path> xcpdPaths, final int clusterCount, final ProgressHandle progress) {
		// IMPORTANT: this runs in a background thread
		FxThread.assertThread(false);
		if (xcpdPaths == null || xcpdPaths.isEmpty() || clusterCount < 1 || progress == null) {
			throw new IllegalArgumentException();
		}
		final String warningTitle = CustomizerMessages.phSensitivitiesWarningDialogTitle$;
		// Entries start in a pending map and are merged into pointsByPath only once every file of
		// the batch passes its checks; a cancel or a bad file discards the pending batch.
		Map<Path,PathEntry> pending = null;
		
		// Read the configuration and then set it for all of the datasets.
		final Spectrum2 config2 = new Spectrum2(this.config.getDocumentStore().getConfig()); 
		
		int progressIndex = 0;
		pending = new HashMap<>();
		
		for (Path xcpdPath : xcpdPaths) {
			++progressIndex;
			final Compound readDataset = (Compound) new CompoundFormat().read(xcpdPath);
			if (readDataset == null) {
				progress.close(); 
				final String text = StringUtils2.format(CustomizerMessages.phSensitivitiesCantReadPointsText$,
						FileUtils.toDisplayPath(xcpdPath).toString());
				MessageDialog.showMessage(getStage(), text, warningTitle, MessageDialog.warningIcon, true);
				return null;
			}
			
			// convert the single PH value into a PhValue object
			final DoubleRange range = readDataset.getRange();
			// Each file must contain a single pH value, meaning a range of zero length.
			if (range.length() != 0.0) {
				progress.close(); 
				final String text = StringUtils2.format(CustomizerMessages.phSensitivitiesBadPhRangeText$,
						FileUtils.toDisplayPath(xcpdPath).toString());
				MessageDialog.showMessage(getStage(), text, warningTitle, MessageDialog.warningIcon, true);
				return null;
			}
			final PhValue point = new PhValue(range.lowerValue());
			// Any bad file aborts the whole read and shows a warning; the files of this batch read
			// before it stay pending and are never merged into pointsByPath.
			assert point != null;
			
			// make sure the number of clusters is correct
			if (readDataset.getClusterCount() != clusterCount) {
				progress.close(); 
				final String text = StringUtils2.format(CustomizerMessages.phSensitivitiesBadNumClustersText$,
						FileUtils.toDisplayPath(xcpdPath).toString());
				MessageDialog.showMessage(getStage(), text, warningTitle, MessageDialog.warningIcon, true);
				return null;
			}

			// add the dataset's pH value to the shared configuration and apply it
			config2.setPh(point); 
			readDataset.setConfig(config2);
		
			boolean dup = false;
			// Files with a pH value already pending are logged and skipped, so the first one read
			// is kept.
			for (PathEntry fd : pending.values()) {
				if (fd.getPoint().equals(point)) {
					dup = true;
				}
			}
			if (dup) {
				Log.logObject("Skipped duplicate datapoints for pH: " + point); 
			} else {
				pending.put(xcpdPath, new PathEntry(point, readDataset));
			}
			
			progress.getProgressSource().setProgress(((double) progressIndex) / xcpdPaths.size());
			if (progress.getCancelHandler().isCancelled()) {
				pending = null;
				break;
			}
		}
		if (pending == null) {
			return null;
		}
		pointsByPath.putAll(pending);

		// convert the values to data point sets one cluster at a time
		final List<DataPointSet> dataPointSets = new ArrayList<>(clusterCount);
		for (int i = 0; i < clusterCount; i++) {
			dataPointSets.add(new DataPointSet());
		}
		// Built from every path read so far, not just this batch, so earlier selections still
		// count.
		for (PathEntry e : pointsByPath.values()) {
			final PhValue vphs = e.getPoint();
			final Compound cd = e.getDataset();
			assert cd.getClusterCount() == clusterCount;
			for (int i = 0; i < cd.getClusterCount(); i++) {
				dataPointSets.get(i).add(vphs, cd.getValueAt(i));
			}
		}

		final int NUM_SETS = dataPointSets.size();
		assert NUM_SETS > 0;
		final DataPointSet phSet0 = dataPointSets.get(0);
		
		// make sure every cluster has the same pH values without duplicates
		final Set<PhValue> tmp = Sets.newHashSet();
		for (int i = 0; i < phSet0.size(); i++) {
			final PhValue phValue = phSet0.getPoint(i);
			assert !tmp.contains(phValue);
			tmp.add(phValue);
		}
		for (DataPointSet phSet : dataPointSets) {
			final Set<PhValue> mismatch = new HashSet<>(tmp);
			for (int i = 0; i < phSet.size(); i++) {
				// The removal runs inside the assert, so with assertions off nothing is removed;
				// the check that follows does not depend on this.
				assert mismatch.remove(phSet.getPoint(i));
			}
			assert mismatch.isEmpty();
		}
		return dataPointSets;
	}
	
	private static class PathEntry {
		private final PhValue point;
		private final Compound dataset;
		
		private PathEntry(final PhValue pt, final Compound ds) {
			point = pt; dataset = ds;
		}
		
		private PhValue getPoint() { return point;}
		private Compound getDataset() { return dataset;}
	}
}
