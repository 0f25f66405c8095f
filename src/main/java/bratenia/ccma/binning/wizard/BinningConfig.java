/*
 * Holds the settings the binning wizard collects: source and binned files, the binning method with
 * its method-specific values, excluded regions, target line, normalization, output directory and
 * whether a configuration is imported. Every setter runs its update through FxThread.runNowOrWait.
 * The update stores the value and fires the matching ConfigProperty only when the value differs
 * from the stored one, so listeners get no event for an unchanged value. load copies a stored
 * bratenia.ccma.binning.BinningMethod into these fields, and createSettings builds one back from
 * them. getDetails renders the current values as a plain-text summary.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.binning2.Bin;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The constructor is package-private, so instances come only from this package, such as the wizard
 * and resetToDefaults.
 */
public final class BinningConfig extends WizardModelBase {
	
	//constants
	public enum BinningMethod {
		/**
		 * The constant decides which fields load reads and createSettings passes on: STANDARD uses
		 * size, by-number flag and range; TARGETED uses the compound set id; CUSTOM uses the
		 * custom bin file.
		 */
		STANDARD,
		TARGETED,
		CUSTOM;
	}
	
	public enum Normalization {
		/**
		 * Each uid is the text form read by parse and written by getUid, so parse("200") returns
		 * TOTAL_AREA.
		 */
		STANDARDIZED_AREA(100),
		TOTAL_AREA(200),
		NONORM_AREA(300);
		
		//attributes
		private final int uid;
		
		//constructor
		private Normalization(int uid) {
			this.uid = uid;
		}
		
		//public methods
		public static Normalization parse(String strNormalization) {
			// Returns null for non-numeric text, after logging the parse failure, and null for a
			// number with no matching uid, such as "150", after logging that one too. A negative
			// number such as "-5" returns null with no log, because the lookup is skipped.
			Normalization normalization = null;
			int uid = -1;
			try { uid = Integer.parseInt(strNormalization); }
			catch ( NumberFormatException ex ) { Log.logObjectWithThrowable("WARNING: unable to parse normalization:", ex); }
			if ( uid >= 0 ) {
				for ( Normalization found : Normalization.values() ) {
					if ( found.uid == uid ) {
						normalization = found;
						break;
					}
				}
				if ( normalization == null ) { Log.logObject("WARNING: no parseable normalization exists for uid: " + uid); }
			}
			return normalization;
		}
		
		/**
		 * Inverse of parse: STANDARDIZED_AREA gives "100", and parse("100") gives
		 * STANDARDIZED_AREA back.
		 */
		public String getUid() {
			return Integer.toString( uid );
		}
		
	}
	
	//enum
	public enum TargetLine {
		SPECTRUM(1000),
		SUBTRACTION(2000);
		
		private final int uid;
		
		private TargetLine(int uid) {
			this.uid = uid;
		}
		
		/**
		 * Same rules as Normalization.parse: "1000" gives SPECTRUM, while unknown, negative or
		 * non-numeric text gives null.
		 */
		public static TargetLine parse(String strTargetLine) {
			TargetLine targetLine = null;
			int uid = -1;
			try { uid = Integer.parseInt(strTargetLine); }
			catch ( NumberFormatException ex ) { Log.logObjectWithThrowable("WARNING: unable to parse target line:", ex); }
			if ( uid >= 0 ) {
				for ( TargetLine found : TargetLine.values() ) {
					if ( found.uid == uid ) {
						targetLine = found;
						break;
					}
				}
				if ( targetLine == null ) { Log.logObject("WARNING: no parseable target line exists for uid: " + uid); }
			}
			return targetLine;
		}
		
		public String getUid() {
			return Integer.toString( uid );
		}
		
	}
	
	//enum
	public enum ConfigProperty {
		/**
		 * Each setter fires one of these. setBinnedFiles fires CNX_FILES and setCompoundSetId
		 * fires COMPOUND_SET. Listeners such as ConfigChooserStep register for the ones they need.
		 */
		SOURCE_FILES,
		CNX_FILES,
		METHOD,
		TARGET_LINE,
		SIZE_BINS,
		IS_NUMBER_OF_BINS,
		BINNING_RANGE,
		COMPOUND_SET,
		DARK_REGIONS,
		NORMALIZATION,
		BIN_LABEL_TYPE,
		BIN_ORDER,
		OUTPUT_DIR,
		CUSTOM_BIN_FILE,
		CUSTOM_BINS,
		IMPORT_CONFIG
	}
	
	//constants
	public static final DoubleRange DEFAULT_BINNING_RANGE = new DoubleRange( 0, 10f );
	public static final DoubleRange DEFAULT_EXCLUDED_RANGE = Ranges.WIDE_SIGNED_RANGE;
	
	//attributes
	private Path[] sourceFiles = new Path[0];
	private Set<Path> binnedFiles = Sets.newHashSet();
	private BinningMethod method = BinningMethod.STANDARD;
	private TargetLine targetLine = TargetLine.SPECTRUM;
	/**
	 * Default bin width; the setter accepts any value without checks.
	 */
	private double sizeBins = 0.04;
	private boolean isNumberOfBins = false; //whether User has chosen to use a number of bins (true) or a size of bins
	private DoubleRange binningRange = DEFAULT_BINNING_RANGE;
	/**
	 * Null until set; only the TARGETED method reads it.
	 */
	private UUID compoundSetId;
	/**
	 * Starts as the ExcludeRegionsStep default array itself. The setter stores a clone, but
	 * getDarkRegions returns the stored array directly.
	 */
	private DoubleRange[] darkRegions = ExcludeRegionsStep.defaultRegions;
	private Normalization normalization = Normalization.STANDARDIZED_AREA;
	/**
	 * Null until set; ConfigChooserStep resolves the configuration file name against it.
	 */
	private Path outputDir;
	private Path customBinFile = null;
	/**
	 * After any call to setCustomBins this holds an ImmutableList copy.
	 */
	private List<Bin> customBins = Collections.emptyList();
	/**
	 * resetToDefaults leaves this flag unchanged.
	 */
	private boolean importConfig = false;
	
	//constructor
	BinningConfig() {}
	
	//overrides	
	@Override
	public void dispose() {
		super.dispose(); /// proforma
	}

	@Override
	public String getDetails() {
		// Builds the summary line by line in a fixed order: output dir and binned-file count, then
		// the method-specific block, excluded regions, target line and normalization.
		String summary = "         Output Dir:       " + getOutputDir() + "\n     # Binned Files:       " + getBinnedFiles().size();
		String method = "\n     Binning Method:       " + getMethod();
		if ( getMethod() == BinningMethod.TARGETED ) {
			// For TARGETED, the compound set name comes from a LibraryDatabase lookup by the
			// stored id, wrapped in an FxSupplier and run through evaluate.
			FxSupplier<CompoundSet> lookup = new FxSupplier<CompoundSet>() {
				@Override
				public CompoundSet compute() {
					LibraryDatabase database = LibraryDatabase.getInstance();
					return database.loadCompoundSet( getCompoundSetId() );
				}				
			};
			CompoundSet selectedCompoundSet = lookup.evaluate();
			method += "\n       Compound Set:       " + selectedCompoundSet.getName();
		}
		else if ( getMethod() == BinningMethod.STANDARD ) {
			// Also shows the derived bin count, for example "0.0 - 10.0 ppm", size 0.04, 250 bins
			// for the defaults.
			method += "\n      Binning Range:       " + getBinningRange().lowerValue() + " - " + getBinningRange().upperValue() + " ppm" +
					"\n       Size of Bins:       " + getSizeBins() +
					"\n     Number of Bins:       " + computeNumberOfBins();
		}
		else {
			// This branch covers CUSTOM.
			method += "\n   Custom Bins File:       " + getCustomBinFile() +
					  "\n   # of Custom Bins:       " + getCustomBins().size();
		}
		
		String regions = "\n   Excluded Regions:       ";
		// An empty array prints "none".
		if ( getDarkRegions().length > 0 ) {
			for ( DoubleRange range : getDarkRegions() ) {
				// Every region, the last included, is followed by ", ", so two regions print "a-b
				// ppm, c-d ppm, ".
				regions += range.lowerValue() + "-" + range.upperValue() + " ppm, ";
			}
		}
		else {
			regions += "none";
		}
		String properties = "\n        Target Line:       " + getTargetLine() +
							"\n      Normalization:       " + getNormalization();
		return summary + method + regions + properties;
	}
	
	//public methods	
	public void resetToDefaults() {	
		// A fresh instance supplies the field initial values. Passing them through the setters
		// means each field that actually changes fires its event.
		BinningConfig newInstance = new BinningConfig(); //source of default values
		this.setSourceFiles( newInstance.sourceFiles );
		this.setBinnedFiles( newInstance.binnedFiles );
		this.setMethod( newInstance.method );
		this.setTargetLine( newInstance.targetLine );
		this.setIsNumberOfBins( newInstance.isNumberOfBins );
		this.setSizeBins( newInstance.sizeBins );
		this.setBinningRange( newInstance.binningRange );
		this.setCompoundSetId( newInstance.compoundSetId );
		this.setDarkRegions( newInstance.darkRegions );
		this.setNormalization( newInstance.normalization );
		this.setOutputDir( newInstance.outputDir );
		this.setCustomBinFile( newInstance.customBinFile );
		this.setCustomBins( newInstance.customBins );
		newInstance.dispose();
		SoftReference<BinningConfig> ref = null;
	}

	public void load(bratenia.ccma.binning.BinningMethod settings) {
		// The method is set first. Only the fields of that method are overwritten below; fields of
		// the other methods keep their earlier values.
		setMethod( settings.getType() );
		switch ( method ) {
			case STANDARD:
				// setBinningRange throws IllegalArgumentException if the stored range is null.
				setSizeBins( settings.getSize() );
				setIsNumberOfBins( settings.getByNumber() );
				setBinningRange( settings.getRange() );
				break;
			case TARGETED:
				setCompoundSetId( settings.getUuid() );
				break;
			case CUSTOM:
				setCustomBinFile( settings.getPath() );
				break;
			default:
				break;			
		}
		
		//other general properties
		setDarkRegions( settings.getDarkRegions() );
		setTargetLine( settings.getTarget() );
		setNormalization( settings.getNormalization() );
	}
	
	public bratenia.ccma.binning.BinningMethod createSettings() {
		bratenia.ccma.binning.BinningMethod settings = null;
		switch ( method ) {
			case STANDARD:
				// Each factory gets the shared regions, target line and normalization plus that
				// method's own values. The custom bins list is not passed on, only the file.
				settings = bratenia.ccma.binning.BinningMethod.createStandard( sizeBins, isNumberOfBins, binningRange, darkRegions, targetLine, normalization );
				break;
			case TARGETED:
				settings = bratenia.ccma.binning.BinningMethod.createTargeted( compoundSetId, darkRegions, targetLine, normalization );
				break;
			case CUSTOM:
				settings = bratenia.ccma.binning.BinningMethod.createCustom( customBinFile, darkRegions, targetLine, normalization );
				break;
			default:
				break;
		}
		// Throws NullPointerException if no branch assigned settings.
		Preconditions.checkNotNull( settings );
		return settings;
	}
	
	Path[] getSourceFiles() {
		assert sourceFiles != null;
		// Returns a copy, so changes by callers do not reach the stored array.
		return sourceFiles.clone();
	}
	
	void setSourceFiles(Path[] updatedSourceFiles) {
		// Null becomes an empty array. A non-null argument is cloned, so later changes to the
		// caller's array are not seen.
		final Path[] newSourceFiles; //local "copy" for lambda
		if ( updatedSourceFiles == null ) newSourceFiles = new Path[0];
		else                              newSourceFiles = updatedSourceFiles.clone();
		
		Runnable updateListeners = () -> {
			// Arrays.equals compares element by element, so a new array with the same paths fires
			// no event.
			if ( !Arrays.equals( newSourceFiles, this.sourceFiles ) ) {
				this.sourceFiles = newSourceFiles;
				firePropertyChanged( ConfigProperty.SOURCE_FILES );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public Set<Path> getBinnedFiles() {
		// Returns the stored set itself, not a copy.
		return this.binnedFiles;
	}
	
	void setBinnedFiles(Set<Path> updatedBinnedFiles) {
		// The set is stored as given, without a copy. Set.equals decides whether CNX_FILES fires.
		if ( updatedBinnedFiles == null ) throw new IllegalArgumentException();

		Runnable updateListeners = () -> {
			if ( !this.binnedFiles.equals( updatedBinnedFiles ) ) {
				this.binnedFiles = updatedBinnedFiles;
				firePropertyChanged( ConfigProperty.CNX_FILES );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public BinningMethod getMethod() {
		return this.method;
	}
	
	void setMethod(BinningMethod updatedMethod) {
		// Null throws. Enum identity decides whether METHOD fires.
		if ( updatedMethod == null ) throw new IllegalArgumentException();
		
		Runnable updateListeners = () -> {
			if ( this.method != updatedMethod ) {
				this.method = updatedMethod;
				firePropertyChanged( ConfigProperty.METHOD );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public TargetLine getTargetLine() {
		return targetLine;
	}
	
	void setTargetLine(TargetLine updatedTargetLine) {
		if ( updatedTargetLine == null ) throw new IllegalArgumentException();

		Runnable updateListeners = () -> {
			if ( this.targetLine != updatedTargetLine ) {
				this.targetLine = updatedTargetLine;
				firePropertyChanged( ConfigProperty.TARGET_LINE );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public DoubleRange[] getDarkRegions() {
		return this.darkRegions;
	}
	
	void setDarkRegions(DoubleRange[] updatedDarkRegions) {
		final DoubleRange[] newRegions; //local "copy" for lambda
		// Null becomes an empty array, meaning no excluded regions. Otherwise a clone is stored,
		// compared element-wise with Arrays.equals.
		if ( updatedDarkRegions == null ) newRegions = new DoubleRange[0];
		else                              newRegions = updatedDarkRegions.clone();

		Runnable updateListeners = () -> {
			if ( !Arrays.equals( this.darkRegions, newRegions ) ) {
				this.darkRegions = newRegions;
				firePropertyChanged( ConfigProperty.DARK_REGIONS );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public Normalization getNormalization() {
		return this.normalization;
	}
	
	void setNormalization(Normalization updatedNormalization) {
		if ( updatedNormalization == null ) throw new IllegalArgumentException();

		Runnable updateListeners = () -> {
			if ( this.normalization != updatedNormalization ) {
				this.normalization = updatedNormalization;
				firePropertyChanged( ConfigProperty.NORMALIZATION );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	public Path getOutputDir() {
		return this.outputDir;
	}
	
	void setOutputDir(Path updatedOutputDir) {
		Runnable updateListeners = () -> {
			// Compared by reference, so an equal Path held in a different object still replaces
			// the field and fires OUTPUT_DIR. Null is accepted.
			if ( outputDir != updatedOutputDir ) {
				this.outputDir = updatedOutputDir;
				firePropertyChanged( ConfigProperty.OUTPUT_DIR );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}
	
	public UUID getCompoundSetId() {
		return this.compoundSetId;
	}
	
	void setCompoundSetId(UUID updatedCompoundSetId) {
		Runnable updateListeners = () -> {
			// Accepts null, which clears the selection and fires COMPOUND_SET if an id was set.
			if ( ObjectUtils.equal( this.compoundSetId, updatedCompoundSetId ) == false ) {
				this.compoundSetId = updatedCompoundSetId;
				firePropertyChanged( ConfigProperty.COMPOUND_SET );
			}
		};			
		FxThread.runNowOrWait( updateListeners );
	}
	
	public DoubleRange getBinningRange() {
		return this.binningRange;
	}
	
	void setBinningRange(DoubleRange updatedBinningRange) {
		// Null throws. Otherwise DoubleRange.equals decides whether BINNING_RANGE fires.
		if ( updatedBinningRange == null ) throw new IllegalArgumentException();

		Runnable updateListeners = () -> {
			if ( this.binningRange.equals( updatedBinningRange ) == false ) {
				this.binningRange = updatedBinningRange;
				firePropertyChanged( ConfigProperty.BINNING_RANGE );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	public double getSizeBins() {
		return this.sizeBins;
	}
	
	void setSizeBins(double updatedSizeBins) {
		Runnable updateListeners = () -> {
			// Plain double comparison, so any different value, zero or negative included, is
			// stored and fired.
			if ( this.sizeBins != updatedSizeBins ) {
				this.sizeBins = updatedSizeBins;
				firePropertyChanged( ConfigProperty.SIZE_BINS );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	int computeNumberOfBins() {
		// Double.toString gives the short decimal form, so 0.04 becomes exactly 0.04. new
		// BigDecimal(0.04) would carry the binary error and leave a tiny nonzero remainder. A size
		// of zero makes divideAndRemainder throw ArithmeticException.
		BigDecimal size = new BigDecimal( Double.toString( sizeBins ) );
		BigDecimal[] results = binningRange.exactLength().divideAndRemainder( size );
		// intValue truncates the quotient to the count of whole bins.
		int numBins = results[0].intValue();
		// A partial bin counts only when the leftover is at least 1e-4. Example: range 0 to 10
		// with size 0.04 gives quotient 250 and remainder 0, so 250 bins. Size 0.03 gives 333 with
		// remainder 0.01, so 334 bins.
		if ( results[1].doubleValue() >= 1e-4 ) ++numBins; //round possible partial bin
		
		return numBins;
	}
	
	public boolean isNumberOfBins() {
		return this.isNumberOfBins;
	}
	
	void setIsNumberOfBins(boolean updatedIsNumberOfBins) {
		Runnable updateListeners = () -> {
			if ( this.isNumberOfBins != updatedIsNumberOfBins ) {
				this.isNumberOfBins = updatedIsNumberOfBins;
				firePropertyChanged( ConfigProperty.IS_NUMBER_OF_BINS );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	public Path getCustomBinFile() {
		return this.customBinFile;
	}
	
	void setCustomBinFile(Path updateCustomBinFile) {
		Runnable updateListeners = () -> {
			// Null is accepted and clears the file.
			if ( ObjectUtils.equal( updateCustomBinFile, customBinFile ) == false ) {
				this.customBinFile = updateCustomBinFile;
				firePropertyChanged( ConfigProperty.CUSTOM_BIN_FILE );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	public List<Bin> getCustomBins() {
		return customBins;
	}
	
	void setCustomBins(List<Bin> bins) {
		// Null becomes an empty list. ImmutableList.copyOf then makes an unmodifiable copy and
		// throws NullPointerException on a null element.
		if ( bins == null ) bins = Collections.emptyList();
		final ImmutableList<Bin> newBins = ImmutableList.copyOf( bins ); //new reference for lambda
		
		Runnable updateListeners = () -> {
			if ( ObjectUtils.equal( this.customBins, newBins ) == false ) {
				this.customBins = newBins;
				firePropertyChanged( ConfigProperty.CUSTOM_BINS );
			}
		};	
		FxThread.runNowOrWait( updateListeners );
	}
	
	boolean isImportConfig() {
		return importConfig;
	}
	
	void setImportConfig(boolean updatedImportConfig) {
		// IMPORT_CONFIG is the event ConfigChooserStep uses to re-arm its auto import and refresh
		// its state.
		Runnable updateListeners = () -> {
			if ( this.importConfig != updatedImportConfig ) {
				this.importConfig = updatedImportConfig;
				firePropertyChanged( ConfigProperty.IMPORT_CONFIG );
			}
		};
		FxThread.runNowOrWait( updateListeners );
	}

}
