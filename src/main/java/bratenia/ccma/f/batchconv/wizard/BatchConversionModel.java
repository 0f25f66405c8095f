/*
 * Holds the state that the batch-conversion wizard pages share: the chosen input paths, the source
 * paths grouped by file type, the selected file type, the conversion settings and their view, and
 * the output options. Each setter runs through FxThread.runNowOrWait, stores the value only when
 * it differs from the current one, and then fires the matching Property. Setters cascade: new
 * chosen files reset the source map to empty, and a changed source map resets the file type to
 * UNKNOWN and clears the max-filename flag and the overwrite state. The setters are
 * package-private, so only the pages in this package change the model.
 */
package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BatchConversionModel extends WizardModelBase {
	/**
	 * Keys passed to firePropertyChanged; listeners register for a subset of them, as
	 * CalibrationSettingsStep does with FILETYPE alone.
	 */
	public static enum Property {
		CHOSEN_FILES, SOURCE_SPECTRA_MAP, CONVERSION, CONVERSION_VIEW, FILETYPE, OUTPUT_NEXT_TO_SRC, OUTPUT_DIR, MAX_FILENAME_FOUND, OVERWRITE_STATE,
	}

	/**
	 * Never null: it starts empty, and setChosenFiles replaces a null argument with an empty
	 * array.
	 */
	private Path[] chosenFiles = new Path[0];
	/**
	 * Keyed by detected file type; setSourceSpectraMap stores only unmodifiable copies of the
	 * lists.
	 */
	private Map<FileType, List<Path>> sourceSpectraMap = Maps.newHashMap();
	private ConversionSettings conversion = null;
	private BaselineOptionsView conversionView = null;
	private boolean maxFilenameFound = false;
	/**
	 * UNKNOWN, not null, means no type is chosen; setFileType rejects null.
	 */
	private FileType fileType = FileType.UNKNOWN;
	private boolean outputNextToSource = false;
	private Path outputDir = null;
	/**
	 * null means no overwrite decision has been made; it is cleared whenever the source map
	 * changes.
	 */
	private OverwriteState overwriteState = null;

	/**
	 * Package-private, so BatchConversionWizard, in the same package, creates the model.
	 */
	BatchConversionModel() {
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public String getDetails() {
		// Counts the source paths for the selected file type only, not across all types.
		int numSpectra = sourceSpectraMap.get(fileType).size();
		StringBuilder sb = new StringBuilder();
		sb.append("   Chosen Files:                  ").append(getChosenFiles().length).append("\n");
		sb.append("   FileType:                      ").append(fileType.getDescription()).append("\n");
		sb.append("   Source Spectra:                ").append(numSpectra).append("\n");
		sb.append("   Conversion:                    ").append(conversion).append("\n");
		// Prints only one output line: the flag when output goes next to the sources, otherwise
		// the output directory.
		if (outputNextToSource) {
			sb.append("   Output Next to Src:            ").append(outputNextToSource);
		} else {
			sb.append("   Output Dir:                    ").append(outputDir);
		}
		return sb.toString();
	}

	Path[] getChosenFiles() {
		assert chosenFiles != null;
		// Returns a clone, so callers cannot change the stored array.
		return chosenFiles.clone();
	}

	void setChosenFiles(Path[] chosenFiles) {
		final Path[] safeCopy;
		// A null argument counts as no files, which keeps chosenFiles non-null.
		if (chosenFiles == null) {
			safeCopy = new Path[0];
		} else {
			// Cloned before the FX-thread hop, so later edits to the caller's array do not reach
			// the model.
			safeCopy = chosenFiles.clone();
		}
		FxThread.runNowOrWait(() -> {
			// Arrays.equals compares element by element, so choosing the same paths again in the
			// same order fires nothing.
			if (!Arrays.equals(safeCopy, this.chosenFiles)) {
				this.chosenFiles = safeCopy;
				// The old grouping no longer matches the new files, so the map is emptied first,
				// which also resets the file type and its dependent state; CHOSEN_FILES fires
				// after that.
				setSourceSpectraMap(new HashMap<FileType, List<Path>>());
				firePropertyChanged(Property.CHOSEN_FILES);
			}
		});
	}

	public Map<FileType, List<Path>> getSourceSpectraMap() {
		return sourceSpectraMap;
	}

	void setSourceSpectraMap(Map<FileType, List<Path>> sourceSpectraMap) {
		// Deep copy: each list is copied into a new ArrayList and wrapped as unmodifiable, so the
		// stored lists do not follow the caller's lists.
		Map<FileType, List<Path>> safeCopy = Maps.newHashMap();
		if (sourceSpectraMap != null) {
			for (FileType fileType : sourceSpectraMap.keySet()) {
				safeCopy.put(fileType, Collections.unmodifiableList(new ArrayList<>(sourceSpectraMap.get(fileType))));
			}
		}
		Collections.unmodifiableMap(safeCopy);
		final Map<FileType, List<Path>> finalSafeCopy = safeCopy;
		FxThread.runNowOrWait(() -> {
			// HashMap.equals compares the keys and the list contents, so an equal grouping leaves
			// the file type and overwrite state untouched.
			if (!finalSafeCopy.equals(this.sourceSpectraMap)) {
				// Dependent values are reset before the new map is stored, so SOURCE_SPECTRA_MAP
				// is the last property this change fires.
				setFileType(FileType.UNKNOWN);
				setMaxFilenameFound(false);
				setOverwriteState(null);
				this.sourceSpectraMap = finalSafeCopy;
				firePropertyChanged(Property.SOURCE_SPECTRA_MAP);
			}
		});
	}

	public ConversionSettings getConversion() {
		return conversion;
	}

	void setConversion(ConversionSettings newValue) {
		// Unlike the other setters, this one rejects null, so conversion can only go from null to
		// a non-null value.
		Preconditions.checkNotNull(newValue);
		FxThread.runNowOrWait(() -> {
			if (!newValue.equals(conversion)) {
				conversion = newValue;
				firePropertyChanged(Property.CONVERSION);
			}
		});
	}

	BaselineOptionsView getConversionView() {
		return conversionView;
	}

	void setConversionView(BaselineOptionsView newValue) {
		FxThread.runNowOrWait(() -> {
			// Null is accepted here; CalibrationSettingsStep clears the view this way when it
			// detaches.
			if (!ObjectUtils.areEqual(newValue, conversionView)) {
				conversionView = newValue;
				firePropertyChanged(Property.CONVERSION_VIEW);
			}
		});
	}

	boolean isMaxFilenameFound() {
		return maxFilenameFound;
	}

	void setMaxFilenameFound(boolean maxFilenameFound) {
		FxThread.runNowOrWait(() -> {
			if (maxFilenameFound != this.maxFilenameFound) {
				this.maxFilenameFound = maxFilenameFound;
				firePropertyChanged(Property.MAX_FILENAME_FOUND);
			}
		});
	}

	public FileType getFileType() {
		return fileType;
	}

	void setFileType(FileType fileType) {
		// Null is refused with an exception before the FX-thread hop; pass FileType.UNKNOWN to
		// mean no selection.
		if (fileType == null) {
			throw new IllegalArgumentException("bad filetype!");
		}
		FxThread.runNowOrWait(() -> {
			if (fileType != this.fileType) {
				this.fileType = fileType;
				firePropertyChanged(Property.FILETYPE);
			}
		});
	}

	public boolean isOutputNextToSource() {
		return outputNextToSource;
	}

	void setOutputNextToSource(boolean outputNextToSource) {
		FxThread.runNowOrWait(() -> {
			if (outputNextToSource != this.outputNextToSource) {
				this.outputNextToSource = outputNextToSource;
				firePropertyChanged(Property.OUTPUT_NEXT_TO_SRC);
			}
		});
	}

	public Path getOutputDir() {
		return outputDir;
	}

	void setOutputDir(Path outputDir) {
		FxThread.runNowOrWait(() -> {
			if (!ObjectUtils.areEqual(outputDir, this.outputDir)) {
				this.outputDir = outputDir;
				firePropertyChanged(Property.OUTPUT_DIR);
			}
		});

	}

	OverwriteState getOverwriteState() {
		return overwriteState;
	}

	void setOverwriteState(OverwriteState overwriteState) {
		FxThread.runNowOrWait(() -> {
			// Compared by reference rather than with OverwriteState.equals, so a new but equal
			// instance is still stored and still fires OVERWRITE_STATE.
			if (overwriteState != this.overwriteState) {
				this.overwriteState = overwriteState;
				firePropertyChanged(Property.OVERWRITE_STATE);
			}
		});
	}

	/**
	 * Immutable pair of output flags; equality and hashing cover both flags.
	 */
	public static class OverwriteState {
		private final boolean overwrite;
		private final boolean createDir;

		OverwriteState(boolean overwrite, boolean createDir) {
			this.overwrite = overwrite;
			this.createDir = createDir;
		}

		public boolean getOverwrite() {
			return overwrite;
		}

		public boolean getCreateDir() {
			return createDir;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof OverwriteState) {
				OverwriteState other = (OverwriteState) obj;
				result = overwrite == other.overwrite && createDir == other.createDir;
			}
			return result;
		}

		@Override
		public int hashCode() {
			// Sums the two Boolean hashes, which stays consistent with equals; for example (true,
			// false) and (false, true) give the same sum but are not equal.
			return Boolean.valueOf(overwrite).hashCode() + Boolean.valueOf(createDir).hashCode();
		}
	}
}
