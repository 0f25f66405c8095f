/*
 * Holds every setting of the export wizard as observable state. Each package-private setter
 * applies its change inside FxThread.runNowOrWait and fires a SettingChange event only when the
 * new value differs from the current one. The three nested enums map each choice to a display
 * label and to a stable string key or integer code used for persistence. loadSettings reads the
 * "profiler.batchexp" preferences and pushes them through the setters, so listeners see each
 * restored value as an event; saveSettings writes the current values back. Array and list getters
 * return copies, so callers cannot change the stored values through them.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.metacompound2.ChemicalSource;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Model for the export wizard.
 * 
 * Maintains all settings necessary for export.
 * Contains logic for persistence of export settings.
 */
public final class BatchExportSettings extends WizardModelBase
{
	// Keys for Prefs of previous settings. All begin with "profiler.batchexp".
	private static final String PREF_MODE = "profiler.batchexp.type";
	private static final String PREF_CSET = "profiler.batchexp.cset";
	private static final String PREF_EXCCSET = "profiler.batchexp.exccset";
	private static final String PREF_CMPINFO = "profiler.batchexp.cmpinfo";
	private static final String PREF_SPECINFO = "profiler.batchexp.specinfo";
	private static final String PREF_TRANSPOSE = "profiler.batchexp.transpose";
	/**
	 * The key text says "skipzeros" but it stores the zeroHandling flag; values saved earlier can
	 * only be read back while this string stays the same.
	 */
	private static final String PREF_ZEROHANDLING = "profiler.batchexp.skipzeros";

	/**
	 * Same default that loadSettings falls back to when no valid export type is stored.
	 */
	private ExportType exportType = ExportType.CONCENTRATIONS_MM;
	/**
	 * Never null: setSourceFiles and setExportFiles turn null into an empty array, and the
	 * getters' asserts rely on that.
	 */
	private Path[] sourceFiles = new Path[0];
	private Path targetFile = null;
	private Path[] exportFiles = new Path[0];
	/**
	 * Null means no filter compound set; getDetails prints "none" and saveSettings stores the
	 * placeholder string instead.
	 */
	private UUID compoundSetId = null;
	private UUID excludeCompoundSetId = null;
	private boolean transposeOutput = false;
	private boolean zeroHandling = false;
	/**
	 * Has no preference key, so loadSettings and saveSettings skip it and each new settings object
	 * starts with true.
	 */
	private boolean exportAllMetaprofiles = true;
	/**
	 * Final and changed in place by the setters; element order is kept as given and is the order
	 * saved to preferences.
	 */
	private final List<CompoundInfoColumn> extraCompInfo = Lists.newArrayList();
	private final List<SpectrumInfoColumn> extraSpecInfo = Lists.newArrayList();

	/**
	 * Each constant pairs a display label with the key that saveSettings writes under PREF_MODE.
	 */
	public enum ExportType implements Labeled
	{
		CONCENTRATIONS_MM(ProfilerMessages.exportPDataConcsMMExportType$, "cncmm"),
		CONCENTRATIONS_STD(ProfilerMessages.exportPDataConcsSTDMMExportType$, "concentration_standardDeviations"),
		CONCENTRATIONS_UM(ProfilerMessages.exportPDataConcsUMExportType$, "cncum"),
		CONCENTRATIONS_MGDL(ProfilerMessages.exportPDataConcsMGDLExportType$, "cncdl"),
		AREAS(ProfilerMessages.exportPDataAreasExportType$, "area"),
		MATCHED_FACTORS(ProfilerMessages.exportPDataMatchedFactorType$, "matchfactors"),
		SNR(ProfilerMessages.exportPDataSNRType$, "SNR"),
		MATCHED_CLUSTERS(ProfilerMessages.exportPDataMatchedExportType$, "match"),
		TRANSFORM_STATUS(ProfilerMessages.exportPDataTransformsExportType$, "xform"),
		STARRED_STATUS(ProfilerMessages.exportPDataStarredExportType$, "star"),
		LOCKED_STATUS(ProfilerMessages.exportPDataLockedExportType$, "locked"),
		PINNED_STATUS(ProfilerMessages.exportPDataPinnedExportType$, "pin"),
		COLORS(ProfilerMessages.exportPDataColorsExportType$, "color");

		private final String exportName;

		/**
		 * The string used in preferences to persist the most recently used export type across sessions.
		 * Note: these strings must be unique, unchanged, and never contain apostrophes.
		 */
		private final String persistKey;

		ExportType(String exportName, String persistKey)
		{
			Preconditions.checkNotNull(exportName);
			// Rejects a blank key because fromPersistKey treats a blank stored value as "no
			// match".
			Preconditions.checkArgument(!StringUtils2.isBlank(persistKey));
			this.exportName = exportName;
			this.persistKey = persistKey;
			// Checked only when assertions are enabled; the constructor does not enforce it
			// otherwise.
			assert !this.persistKey.contains("'");
		}

		@Override
		public String getLabel()
		{
			return this.exportName;
		}

		// Returns the unique key that can be used to persist this export type.
		String getPersistKey()
		{
			return this.persistKey;
		}

		// Returns the export type associated with a persist key, or null if no match is found.
		static ExportType fromPersistKey(String key)
		{
			// A null or blank key skips the scan and returns null, and callers then substitute
			// their own default.
			if (!StringUtils2.isBlank(key))
			{
				for (ExportType exportType : values())
				{
					// Exact, case-sensitive match on the key, so "snr" would not find SNR.
					if (exportType.getPersistKey().equals(key))
					{
						return exportType;
					}
				}
			}
			return null;
		}
	}

	// Definition of columns that can optionally be included in compound info metadata.
	public enum CompoundInfoColumn implements Labeled
	{
		/**
		 * Each code is written to preferences as part of a comma-joined list, so it must stay
		 * unique and unchanged; fromCode returns the first constant with a matching code.
		 */
		CCID(CommonMessages.cmpTableCCIDHeaderText$, 1),
		FORMULA(CommonMessages.cmpTableMolFormulaHeaderText$, 5),
		MOL_WEIGHT(CommonMessages.cmpTableMolWeightHeaderText$, 10),
		CAS(CommonMessages.refPaneCasCategoryText$, 15),
		INCHI(CommonMessages.refPaneInchiCategoryText$, 20),
		SMILES(CommonMessages.refPaneSmilesCategoryText$, 25),
		/**
		 * The label is formed by inserting the chemical source's name into the message text.
		 */
		CHEBI_ID(ProfilerMessages.printf(ProfilerMessages.exportPDataCompInfoChebiIDName$, ChemicalSource.CHEBI.getName()), 30),
		HMDB_ID(ProfilerMessages.printf(ProfilerMessages.exportPDataCompInfoHmdbIDName$, ChemicalSource.HMDB.getName()), 35),
		KEGG_ID(ProfilerMessages.printf(ProfilerMessages.exportPDataCompInfoKeggIDName$, ChemicalSource.KEGG.getName()), 40),
		PUBCHEM_ID(ProfilerMessages.printf(ProfilerMessages.exportPDataCompInfoPubchemIDName$, ChemicalSource.PUBCHEM.getName()), 45),
		AUTHOR(CommonMessages.cmpTableAuthorHeaderText$, 50);

		private final String label;
		private final int code;

		CompoundInfoColumn(String label, int code)
		{
			Preconditions.checkNotNull(label);
			this.label = label;
			this.code = code;
		}

		@Override
		public String getLabel()
		{
			return label;
		}
		
		// Returns the code associated with this compound info column; used for persistence only.
		int getCode()
		{
			return this.code;
		}

		// Returns the compound info column associated with code, or null if no such column exists.
		static CompoundInfoColumn fromCode(int code)
		{
			for (CompoundInfoColumn column : values())
			{
				if (column.getCode() == code)
				{
					return column;
				}
			}
			return null;
		}

		// Parses a column ID string for a group of columns and returns the list of columns represented.
		static List<CompoundInfoColumn> parseColumns(String columnStr)
		{
			// Examples: "1, 10,99" gives [CCID, MOL_WEIGHT] because unknown code 99 is skipped,
			// and "5,5" gives FORMULA twice since duplicates are kept. "1,x" or "1,,5" throws on a
			// segment, so the whole list is cleared and comes back empty. Null or blank input also
			// yields an empty list, and the result is always an immutable copy.
			List<CompoundInfoColumn> result = Lists.newLinkedList();
			if (!StringUtils2.isBlank(columnStr))
			{
				String[] codes = columnStr.split(",");
				try
				{
					for (String code : codes)
					{
						CompoundInfoColumn column = fromCode(Integer.parseInt(code.trim()));
						if (column != null)
						{
							result.add(column);
						}
					}
				}
				catch (NumberFormatException nfEx)
				{
					Log.logObject("Couldn't parse CompoundInfo persist string: " + columnStr);
					result.clear();
				}
			}
			return ImmutableList.copyOf(result);
		}
	}

	// Definition of columns that can optionally be included in spectrum info export.
	public enum SpectrumInfoColumn implements Labeled
	{
		/**
		 * Same persistence scheme as CompoundInfoColumn; codes must stay unique and unchanged
		 * because saved preferences store them.
		 */
		PH(CommonMessages.specDetailsPanePHLabelText$, 1),
		MAGNET_FREQ(CommonMessages.specDetailsPaneSpecFreqLabelText$, 5),
		CSI(CommonMessages.specDetailsPaneShapeIndLabelText$, 10),
		TRANSIENTS(CommonMessages.specDetailsPaneTransientsLabelText$, 15),
		PULSE_SEQ(CommonMessages.specDetailsPanePulseSeqLabelText$, 20),
		COMMENT(CommonMessages.specDetailsPaneCommentLabelText$, 25);

		private final String label;
		private final int code;

		SpectrumInfoColumn(String label, int code)
		{
			Preconditions.checkNotNull(label);
			this.label = label;
			this.code = code;
		}

		@Override
		public String getLabel()
		{
			return label;
		}

		// Returns the code associated with this spectrum info column; used for persistence only.
		int getCode()
		{
			return this.code;
		}

		// Returns the spectrum info column associated with code, or null if no such column exists.
		static SpectrumInfoColumn fromCode(int code)
		{
			for (SpectrumInfoColumn column : values())
			{
				if (column.getCode() == code)
				{
					return column;
				}
			}
			return null;
		}
		
		// Parses a column ID string for a group of columns and returns the list of columns represented.
		static List<SpectrumInfoColumn> parseColumns(String columnStr)
		{
			// Same parsing rules as CompoundInfoColumn.parseColumns: unknown codes are dropped,
			// and any non-numeric segment empties the whole result.
			List<SpectrumInfoColumn> result = Lists.newLinkedList();
			if (!StringUtils2.isBlank(columnStr))
			{
				String[] codes = columnStr.split(",");
				try
				{
					for (String code : codes)
					{
						SpectrumInfoColumn column = fromCode(Integer.parseInt(code.trim()));
						if (column != null)
						{
							result.add(column);
						}
					}
				}
				catch (NumberFormatException nfEx)
				{
					Log.logObject("Couldn't parse SpectrumInfo persist string: " + columnStr);
					result.clear();
				}
			}
			return ImmutableList.copyOf(result);
		}
	}

	/**
	 * One constant per setter; it is passed to firePropertyChanged so listeners can tell which
	 * setting changed.
	 */
	public enum SettingChange
	{
		EXPORT_TYPE,
		SOURCE_FILES,
		TARGET_FILE,
		EXPORT_FILES,
		ZERO_HANDLING,
		EXPORT_COMPOUNDSET,
		EXCLUDE_COMPOUNDSET,
		EXTRA_COMP_INFO,
		EXTRA_SPEC_INFO,
		TRANSPOSE_OUTPUT,
		EXPORTALLMETAPROFILES
		
	};

	@Override
	public void dispose()
	{
		super.dispose();
	}

	@Override
	public String getDetails()
	{
        // Only the include-filter compound set is named in the summary; the exclude set is not
        // shown.
        UUID cmpsetId = getCompoundSetId();
        final String cmpsetName;
        if (cmpsetId == null)
        {
        	cmpsetName = "none";
        }
        else
        {
        	// The compound set is loaded inside an FxSupplier and read with evaluate(), and only
        	// its name is kept.
        	cmpsetName = new FxSupplier<CompoundSet>()
        			{
						@Override
						public CompoundSet compute()
						{
				       		return LibraryDatabase.getInstance().loadCompoundSet(cmpsetId);
						}
        			}.evaluate().getName();
        }
        // The zero-handling line appears only for these four types; for example,
        // CONCENTRATIONS_STD or SNR leave it out.
        final boolean includeZeroHandling = this.getExportType() == ExportType.AREAS
        		|| this.getExportType() == ExportType.CONCENTRATIONS_MGDL
        		|| this.getExportType() == ExportType.CONCENTRATIONS_MM
        		|| this.getExportType() == ExportType.CONCENTRATIONS_UM;
		
        // The extra-info lists are printed with their toString, for example "[CCID, CAS]"; the
        // metaprofiles flag shares the transpose line, and a newline follows.
        return "   Export Type:            " + this.getExportType().getLabel() +
                "\n   Source Files:           " + this.getSourceFiles().length +
                "\n   Export Files:           " + this.getExportFiles().length +
                "\n   Target File:            " + this.getTargetFile() +
                "\n   Filter Compound Set:    " + cmpsetName +
                "\n   Extra Spec Info:        " + this.extraSpecInfo +
                "\n   Extra Comp Info:        " + this.extraCompInfo +
                "\n   Transpose Output:       " + this.getTransposeOutput() +
                "   Output all metaprofiles " + getExportAllMetaprofiles() + "\n" +
                (includeZeroHandling == true ? "\n" + "   Zeros as Unknown:       " + this.getZeroHandling() : "");
	}
	
	void setExportType(ExportType type)
	{
		// Null is rejected before the FX-thread call, so the exception is thrown straight to the
		// caller.
		if (type == null) throw new IllegalArgumentException();
		FxThread.runNowOrWait(() ->
		{
			// Because of the comparison, setting the current type again fires no event; for
			// example, loadSettings restoring an unchanged type is silent.
			if (type != exportType)
			{
				exportType = type;
				firePropertyChanged(SettingChange.EXPORT_TYPE);
			}
		});
	}

	public ExportType getExportType()
	{
		return exportType;
	}
	
	void setZeroHandling(boolean zeroHandling)
	{
		FxThread.runNowOrWait(() ->
		{
			if (this.zeroHandling != zeroHandling)
			{
				this.zeroHandling = zeroHandling;
				firePropertyChanged(SettingChange.ZERO_HANDLING);
			}
		});
	}

	public boolean getZeroHandling()
	{
		return zeroHandling;
	}
	
	void setExportAllMetaprofiles(boolean exportAllMetaprofiles)
	{
		FxThread.runNowOrWait(() ->
		{
			if (this.exportAllMetaprofiles != exportAllMetaprofiles)
			{
				this.exportAllMetaprofiles = exportAllMetaprofiles;
				firePropertyChanged(SettingChange.EXPORTALLMETAPROFILES);
			}
		});
	}
	
	public boolean getExportAllMetaprofiles()
	{
		return exportAllMetaprofiles;
	}

	void setSourceFiles(Path[] files)
	{
		final Path[] f;
		if (files == null)
		{
			f = new Path[0];
		}
		else
		{
			// The array is cloned before the FX-thread call, so later edits to the caller's array
			// never reach the model.
			f = files.clone();
		}

		FxThread.runNowOrWait(() ->
		{
			// Arrays.equals compares element by element in order, so the same paths in a different
			// order still count as a change.
			if (!Arrays.equals(f, sourceFiles))
			{
				sourceFiles = f;
				firePropertyChanged(SettingChange.SOURCE_FILES);
			}
		});
	}

	public Path[] getSourceFiles()
	{
		assert sourceFiles != null;
		// Returns a clone, so callers cannot alter the stored array.
		return sourceFiles.clone();
	}

	void setExportFiles(Path[] files)
	{
		final Path[] f;
		if (files == null)
		{
			f = new Path[0];
		}
		else
		{
			f = files.clone();
		}

		FxThread.runNowOrWait(() ->
		{
			if (!Arrays.equals(f, exportFiles))
			{
				exportFiles = f;
				firePropertyChanged(SettingChange.EXPORT_FILES);
			}
		});
	}

	public Path[] getExportFiles()
	{
		assert exportFiles != null;
		return exportFiles.clone();
	}

	void setTargetFile(Path file)
	{
		FxThread.runNowOrWait(() ->
		{
			// Uses ObjectUtils.equal rather than ==, so setting an equal path again fires no
			// event.
			if (!ObjectUtils.equal(file, targetFile))
			{
				targetFile = file;
				firePropertyChanged(SettingChange.TARGET_FILE);
			}
		});
	}
	
	public Path getTargetFile()
	{
		return targetFile;
	}

	void setCompoundSetId(UUID cset)
	{
		FxThread.runNowOrWait(() ->
		{
			if (!ObjectUtils.equal(cset, compoundSetId))
			{
				compoundSetId = cset;
				firePropertyChanged(SettingChange.EXPORT_COMPOUNDSET);
			}
		});
	}

	public UUID getCompoundSetId()
	{
		return compoundSetId;
	}
	
	void setExcludeCompoundSetId(UUID cset)
	{
		FxThread.runNowOrWait(() ->
		{
			if (!ObjectUtils.equal(cset, excludeCompoundSetId))
			{
				excludeCompoundSetId = cset;
				firePropertyChanged(SettingChange.EXCLUDE_COMPOUNDSET);
			}
		});
	}
	
	public UUID getExcludeCompoundSetId()
	{
		return excludeCompoundSetId;
	}

	void setExtraCompInfo(List<CompoundInfoColumn> extraComp)
	{
		FxThread.runNowOrWait(() ->
		{
            // If the lists differ, the stored list is cleared and refilled from the argument. A
            // null argument therefore leaves an empty list, and the caller's list is copied rather
            // than kept.
            if (!ObjectUtils.equal(extraComp, extraCompInfo))
            {
            	extraCompInfo.clear();
            	if (extraComp != null)
            	{
            		extraCompInfo.addAll(extraComp);
            	}
                firePropertyChanged(SettingChange.EXTRA_COMP_INFO);
            }
		});
	}

	public List<CompoundInfoColumn> getExtraCompInfo()
	{
		// Returns a fresh ArrayList, so edits by the caller do not affect the settings or fire
		// events.
		return Lists.newArrayList(extraCompInfo);
	}
	
	void setExtraSpecInfo(List<SpectrumInfoColumn> extraSpec)
	{
		FxThread.runNowOrWait(() ->
		{
            // Same compare-then-copy rule as setExtraCompInfo; null leaves the list empty.
            if (!ObjectUtils.equal(extraSpec, extraSpecInfo))
            {
            	extraSpecInfo.clear();
            	if (extraSpec != null)
            	{
                	extraSpecInfo.addAll(extraSpec);
            	}
                firePropertyChanged(SettingChange.EXTRA_SPEC_INFO);
            }
		});
	}

	public List<SpectrumInfoColumn> getExtraSpecInfo()
	{
		return Lists.newArrayList(extraSpecInfo);
	}
	
	void setTransposeOutput(boolean transposeOutput)
	{
		FxThread.runNowOrWait(() ->
		{
			if (transposeOutput != this.transposeOutput)
			{
				this.transposeOutput = transposeOutput;
				firePropertyChanged(SettingChange.TRANSPOSE_OUTPUT);
			}
		});
	}

	public boolean getTransposeOutput()
	{
		return transposeOutput;
	}

	/* PACKAGE METHODS */

	// Loads settings from previous sessions.
	void loadSettings()
	{
		// A missing or unknown stored key makes fromPersistKey return null, and CONCENTRATIONS_MM
		// is used instead.
		ExportType type = ExportType.fromPersistKey(Prefs.getString(PREF_MODE));
		this.setExportType(type == null ? ExportType.CONCENTRATIONS_MM : type);

		UUID cmpSetId = null;
		UUID excmpsetId = null;
		try
		{
			// If the stored value is the placeholder that saveSettings writes for null, or if it
			// is missing, UUID.fromString throws; the catch leaves cmpSetId null, which turns the
			// filter off.
			cmpSetId = UUID.fromString(Prefs.getString(PREF_CSET));

		}
		catch (Throwable e)
		{
			// Will use null UUID in case of error.
		}
		// Each setter call here fires its own change event when the value differs, so listeners
		// get the restored settings one at a time.
		this.setCompoundSetId(cmpSetId);
		try
		{
			excmpsetId = UUID.fromString(Prefs.getString(PREF_EXCCSET));
		} 
		catch (Throwable e)
		{
			// Will use null UUID in case of error.
		}
		this.setExcludeCompoundSetId(excmpsetId);
		
		List<CompoundInfoColumn> userSetCompColumns = Lists.newLinkedList();
		String cmpInfoStr = Prefs.getString(PREF_CMPINFO);
		// The placeholder means an empty list was saved, so parsing is skipped; otherwise, for
		// example, "1,15" restores [CCID, CAS].
		if (!"** use hardcoded default **".equals(cmpInfoStr))
		{
			userSetCompColumns.addAll(CompoundInfoColumn.parseColumns(cmpInfoStr));
		}
		setExtraCompInfo(userSetCompColumns);

		List<SpectrumInfoColumn> userSetSpecColumns = Lists.newLinkedList();
		String specInfoStr = Prefs.getString(PREF_SPECINFO);
		if (!"** use hardcoded default **".equals(specInfoStr))
		{
			userSetSpecColumns.addAll(SpectrumInfoColumn.parseColumns(specInfoStr));
		}
		setExtraSpecInfo(userSetSpecColumns);
		
		// The two booleans are read directly with Prefs.getBoolean, which has no placeholder
		// handling.
		this.setTransposeOutput(Prefs.getBoolean(PREF_TRANSPOSE));
		this.setZeroHandling(Prefs.getBoolean(PREF_ZEROHANDLING));
	}

	// Saves settings to be remembered for the next session.
	void saveSettings()
	{
		// The persist key is written rather than the label, so the value can be read back with
		// fromPersistKey.
		Prefs.setValue(PREF_MODE, getExportType().getPersistKey());
		// A null id is stored as the placeholder, which loadSettings fails to parse as a UUID and
		// so turns back into null.
		Prefs.setValue(PREF_CSET, (
				(getCompoundSetId() == null) ? "** use hardcoded default **" : getCompoundSetId().toString()));
		Prefs.setValue(PREF_EXCCSET, (
				(getExcludeCompoundSetId() == null) ? "** use hardcoded default **" : getExcludeCompoundSetId().toString()));
		// Codes are joined in list order, for example [CCID, CAS] becomes "1,15"; an empty list
		// joins to "" and the next line swaps in the placeholder.
		String cmpInfoStr = Joiner.on(',').join(Collections2.transform(this.getExtraCompInfo(), column -> Integer.toString(column.getCode())));
		Prefs.setValue(PREF_CMPINFO, (StringUtils2.isBlank(cmpInfoStr) ? "** use hardcoded default **" : cmpInfoStr));
		// Same encoding for spectrum columns, for example [PH, COMMENT] becomes "1,25".
		String specInfoStr = Joiner.on(',').join(Collections2.transform(this.getExtraSpecInfo(), column -> Integer.toString(column.getCode())));
		Prefs.setValue(PREF_SPECINFO, (StringUtils2.isBlank(specInfoStr) ? "** use hardcoded default **" : specInfoStr));
		// The transpose and zero-handling flags are saved as plain booleans; exportAllMetaprofiles
		// is not saved.
		Prefs.setValue(PREF_TRANSPOSE, getTransposeOutput());
		Prefs.setValue(PREF_ZEROHANDLING, getZeroHandling());
	}

}
