package bratenia.ccma.export.table;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.ClusterScorer;
import bratenia.ccma.analysis.peaks.PeakSelector;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.ExportType;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SpectrumInfoColumn;
import bratenia.utils.ColorUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * This class (1) stores various info about the compounds we want in the batch
 * CSV exports, (2) provides access to those values, and (3) records the
 * profile color of each compound.
 * 
 */
class CompoundTableModel
{
	// This is what shows up in the pdata text file when a value is not present.
	protected static final String unknownValue = Prefs.getString("profiler.batchexport.unknownstring");
	private static final String concentrationPlaceholder = unknownValue;
	private static final String areaPlaceholder = unknownValue;
	private static final String standardPlaceholder = unknownValue;
	private static final String selectLineColor = ColorUtils.toHex(Prefs.getColor("profiler.color.selectline"));
	private static final String pDataYesText = ProfilerMessages.exportPDataYesValue$;
	private static final String pDataNoText = ProfilerMessages.exportPDataNoValue$;
	private static final String notTransformedText = ProfilerMessages.cmpTableNotTransformedCellText$;
	private static final PrecisionFormat concentrationFormat = new PrecisionFormat(ConcentrationUnit.MMOL_PER_LITRE);
	private static final PrecisionFormat areaFormat = new PrecisionFormat(CompoundResult.class);
	
	private final Path path;
	private final int index;
	private final ExportType columnType;
	private final Map<SpectrumInfoColumn, String> profileValues = Maps.newHashMap();
	private final Map<UUID, String> stringValues = Maps.newHashMap();
	private final Map<UUID, String> defaultValues = Maps.newHashMap();
	private final Map<UUID, String> scaledValues = Maps.newHashMap();
	private final Map<UUID, Compound> compoundsById = Maps.newHashMap();
	
	/**
	 * Main constructor. Use various kinds of objects to get out the forementioned info.
	 */
	public CompoundTableModel(Path spectrumPath, ExportType columnType, boolean hideZeroConcs, Spectrum2 spectrum, MetaProfile metaProfile, int spectrumIndex){
		// Must run off the FX thread; the library lookups below hop onto it through FxSupplier and
		// would block if called from it.
		FxThread.assertThread(false);
		// Every argument is required, and the spectrum path must have a non-blank parent, because
		// the export groups rows by the folder the spectrum came from.
		if(metaProfile == null || spectrum == null || columnType == null || spectrumPath == null || StringUtils2.isBlank(FileUtils.parentOf(spectrumPath).toString())) { throw new IllegalArgumentException(); }
		path = spectrumPath;
		this.columnType = columnType;
		index = spectrumIndex;
		// The flag and color columns read only profile flags, so a fit is forced only for columns
		// whose values depend on fit results.
		if(spectrum.getFrequencyData() == null && columnType != ExportType.COLORS && columnType != ExportType.PINNED_STATUS
				&& columnType != ExportType.LOCKED_STATUS && columnType != ExportType.STARRED_STATUS && columnType != ExportType.TRANSFORM_STATUS){
			spectrum.fit(false, true);
		}
		// Compound values are built before the spectrum info, so a failure in a formatter aborts
		// construction before any metadata is stored.
		populate(spectrum, metaProfile, hideZeroConcs);
		for(SpectrumInfoColumn infoCol : SpectrumInfoColumn.values()){
			String value = unknownValue;
			switch(infoCol){
			case PH:
				value = spectrum.getPh().format();
				break;
			case MAGNET_FREQ:
				value = Ranges.CONDITIONAL_RANGE.getFormat().format(spectrum.getMagnetFrequency()); 
				break;
			case CSI:
				value = spectrum.getCsi().getPhase().getName();
				break;
			case TRANSIENTS:
				int transients = spectrum.getTransients();
				// -5001 means the transient count is not recorded; it is exported as the unknown
				// placeholder rather than as a number.
				value = (transients != -5001) ? Integer.toString(transients) : value; 
				break;
			case PULSE_SEQ:
				value = spectrum.getPulseSequence();
				break;
			case COMMENT:
				value = spectrum.getComment();
				break;
			default:
				break;
			}
			profileValues.put(infoCol, value);
		}
	}

	////////////////////////
	// Simple access methods
	////////////////////////
	public Path getPath(){
		return path;
	}
	
	public int getIndex(){
		return index;
	}
	
	public String getProfileValue(SpectrumInfoColumn _column){
		String value = profileValues.get(_column);
		return (value == null) ? unknownValue : value;
	}
	
	public Set<UUID> getUuids(){
		return Collections.unmodifiableSet(stringValues.keySet());
	}
	
	public String getValue(UUID _uuid, boolean scaled){
		String value = stringValues.get(_uuid);
		// The scaled map is filled only for concentration columns, so a scaled read of any other
		// column always falls through to the placeholder below.
		if(scaled) { value = scaledValues.get(_uuid); }
		if(value == null){
			// A missing entry gets a column-specific neutral value: numeric count columns read
			// "0", flags read "no", colors fall back to the select-line color.
			switch(columnType){		
			case CONCENTRATIONS_MM:
			case CONCENTRATIONS_UM:
			case CONCENTRATIONS_MGDL:
				value = concentrationPlaceholder;
				break;
			case CONCENTRATIONS_STD:
				value = standardPlaceholder;
				break;
			case AREAS:
				value = areaPlaceholder;
				break;
			case COLORS:
				value = selectLineColor;
				break;
			case MATCHED_FACTORS:
				value = "0";
				break;
			case SNR:
				value = "0";
				break;
			case MATCHED_CLUSTERS:
				value = "0";
				break;
			case PINNED_STATUS:
				value = pDataNoText;
				break;
			case STARRED_STATUS:
				value = pDataNoText;
				break;
			case LOCKED_STATUS:
				value = pDataNoText;
				break;
			case TRANSFORM_STATUS:
				value = notTransformedText;
				break;
			default:
				break;
			}
		}
		// This holds only for column types covered above; an uncovered type with no stored value
		// would return null.
		assert value != null;	
		return value;
	}
	
	/**
	 * Holds each compound's profile color regardless of column type, so color can be shown
	 * alongside any export.
	 */
	public String getDefaultValue(UUID _uuid){
		String value = defaultValues.get(_uuid);
		if(value == null){
			value = selectLineColor;
		}
		return value;
	}
	
	////////////////////////
	// Other 
	////////////////////////
	
	/** 
	 * Generate the info for this object; only call once from the constructor
	 * 
	 * @param _spectrum Spectrum that was fitted 
	 * @param _metaProfile 
	 * @param _hideZero If true then convert 0.0 concentrations to the unknown-value placeholder
	 */
	@SuppressWarnings("ConstantConditions")
	private void populate(Spectrum2 _spectrum, MetaProfile _metaProfile, boolean _hideZero){
		// Guards against a second call, which would trip the duplicate-uuid assertion in the loop.
		assert stringValues.isEmpty() && compoundsById.isEmpty() && columnType != null;
		if(_spectrum == null || _metaProfile == null){ throw new IllegalArgumentException(); }
		ConcentrationUnit unit = null;
		switch(columnType){
		case CONCENTRATIONS_MM:
			unit = ConcentrationUnit.MMOL_PER_LITRE;
			break;
		case CONCENTRATIONS_UM:
			unit = ConcentrationUnit.MICROMOL_PER_LITRE;
			break;
		case CONCENTRATIONS_MGDL:
			unit = ConcentrationUnit.MG_PER_DLITRE;
			break;
		case CONCENTRATIONS_STD:
			unit = ConcentrationUnit.MMOL_PER_LITRE;
			break;
		default:
			unit = null;
			break;
		}
		// Deduplication runs first so each uuid appears at most once; the stringValues maps are
		// keyed by uuid and would otherwise silently overwrite.
		MetaProfile mp = deduplicate(_metaProfile);
		PeakOverlapTracker areaTracker = null;
		ClusterScorer clusterScorer = null;
		if((columnType == ExportType.CONCENTRATIONS_MM) || (columnType == ExportType.CONCENTRATIONS_UM)
				|| (columnType == ExportType.CONCENTRATIONS_MGDL)|| (columnType == ExportType.CONCENTRATIONS_STD)){
			// The scorer is built from the original profile, not the deduplicated copy, so it sees
			// every compound key.
			clusterScorer = new ClusterScorer(_spectrum, _metaProfile);
		}

		// This loop converts the concentrations, areas or flags of the selected profile's compounds
		// into the strings that go into the batch CSV output. This is where they are formatted.
		for(Compound compound : mp.getCompounds()){
			UUID uuid = compound.getUuid();
			assert !stringValues.containsKey(uuid);
			String value = null;
			String scaledValue = null;
			switch(columnType){
			case CONCENTRATIONS_MM:
			case CONCENTRATIONS_UM:
			case CONCENTRATIONS_MGDL:
			case CONCENTRATIONS_STD:
				// Lookups use the original profile as well; only the iteration order and
				// membership come from the deduplicated copy.
				value = formatConcentration(compound, _metaProfile, unit, _hideZero);
				scaledValue = formatCalculatedConcentration(clusterScorer, compound, _metaProfile, unit, _hideZero);
				scaledValues.put(uuid, scaledValue);
				break;
			case AREAS:
				// The tracker is created lazily on the first compound and shared, so overlap
				// scoring is done once per spectrum.
				if(areaTracker == null){
					areaTracker = new PeakOverlapTracker(_spectrum, _metaProfile, true);
				}
				value = formatArea(compound, _metaProfile, areaTracker, _hideZero);
				break;
			case COLORS:
				value = colorText(compound, _metaProfile);
				break;
			case MATCHED_FACTORS:
				value = formatFactor(compound, _metaProfile, _spectrum);
				break;
			case SNR:
				value = formatSnr(compound, _metaProfile, _spectrum);
				break;
			case MATCHED_CLUSTERS:
				value = formatClusterCount(compound, _metaProfile, _spectrum);
				break;
			case PINNED_STATUS:
				value = pinnedText(compound, _metaProfile);
				break;
			case STARRED_STATUS:
				value = starredText(compound, _metaProfile);
				break;
			case LOCKED_STATUS:
				value = lockedText(compound, _metaProfile);
				break;
			case TRANSFORM_STATUS:
				value = formatTransform(compound, _metaProfile, _spectrum);
				break;
			default:
				break;
			}
			// Every column type handled in the switch must yield a value; a type that falls to
			// default fails here instead of storing null.
			Preconditions.checkState(value != null);
			stringValues.put(uuid, value);
			defaultValues.put(uuid, colorText(compound, _metaProfile));
			compoundsById.put(compound.getUuid(), compound);
		}
	}
	

	/**
	 * Returns formatted concentration info or a placeholder.
	 */
	private static String formatConcentration(final Compound _compound, MetaProfile _metaProfile, ConcentrationUnit _unit, boolean _hideZero){
		BaseCompound bc = (BaseCompound) new FxSupplier(){
			
			public BaseCompound findCompound(){
				ItemLibrary library = LibraryDatabase.getCompounds();
				if(library.containsKey(_compound)) {
					return library.getItem(_compound);	
				}
				return null;
			}

			@Override
			public Object compute() {
				return findCompound();
			}
		}.evaluate();
		// A compound missing from the library has an unknown formula, which blocks mg/dL
		// conversion since that needs a molecular weight.
		Formula formula = (bc == null)? Formula.UNKNOWN : MetaCompoundManager.getById(bc.getCompoundNumber()).getFormula();
		FitStyle fitStyle = (bc == null)? _metaProfile.getFitStyle(_compound) : bc.getMethod();
		Concentration conc = _metaProfile.getConcentration(_compound);
		// Only peak-based fits carry a concentration worth exporting; other fit styles are
		// reported as undefined.
		if(fitStyle != FitStyle.PEAK_BASED){
			conc = Concentration.UNDEFINED;
		}
		String ret = unknownValue;
		// Unknown formula is tolerated for molar units but not for mg/dL. Example: an unknown
		// formula exports the placeholder in mg/dL but a number in mM.
		if(!formula.isUnknown() || _unit != ConcentrationUnit.MG_PER_DLITRE){
			if(!conc.isUndefined()){
				if(!conc.isZero() || !_hideZero){
					// concentrationFormat is a shared static instance, so setting its unit and
					// formatting must not interleave across threads.
					concentrationFormat.setValue(_unit);
					ret = concentrationFormat.format(conc.getValueIn(_unit, formula));
				}
			}
		}
		return ret;
	}

	private static String formatCalculatedConcentration(ClusterScorer clusterScorer, final Compound _compound, MetaProfile _metaProfile, ConcentrationUnit _unit, boolean _hideZero){
		BaseCompound bc = (BaseCompound) new FxSupplier(){
			
			public BaseCompound findCompound(){
				ItemLibrary library = LibraryDatabase.getCompounds();
				if(library.containsKey(_compound)) {
					return library.getItem(_compound);	
				}
				return null;
			}

			@Override
			public Object compute() {
				return findCompound();
			}
		}.evaluate();
		Formula formula = (bc == null)? Formula.UNKNOWN : MetaCompoundManager.getById(bc.getCompoundNumber()).getFormula();
		FitStyle fitStyle = (bc == null)? _metaProfile.getFitStyle(_compound) : bc.getMethod();
		Concentration conc = _metaProfile.getConcentration(_compound);
		if(fitStyle != FitStyle.PEAK_BASED){
			conc = Concentration.UNDEFINED;
		}
		String ret = unknownValue;
		if(!formula.isUnknown() || _unit != ConcentrationUnit.MG_PER_DLITRE){
			if(!conc.isUndefined()){
				if(!conc.isZero() || !_hideZero){
					// The same gating as formatConcentration decides whether to export, but the
					// value itself comes from the cluster score, taken as mmol/L.
					conc = Concentration.ofMmol(clusterScorer.computeScore(_compound));
					concentrationFormat.setValue(_unit);
					ret = concentrationFormat.format(conc.getValueIn(_unit, formula));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns formatted area info or a placeholder.
	 */
	private static String formatArea(Compound _compound, MetaProfile _metaProfile, PeakOverlapTracker _areaTracker, boolean _hideZero){
		Preconditions.checkArgument(_compound != null);
		Preconditions.checkArgument(_areaTracker != null);
		Preconditions.checkArgument(_metaProfile != null);
		final Compound compound = _compound;
		BaseCompound bc = (BaseCompound) new FxSupplier(){
			
			public BaseCompound findCompound(){
				ItemLibrary library = LibraryDatabase.getCompounds();
				if(library.containsKey(compound)) {
					return library.getItem(compound);	
				}
				return null;
			}

			@Override
			public Object compute() {
				return findCompound();
			}
		}.evaluate();
		// The area is taken over the whole spectrum, and only for library compounds that the
		// profile reports as having an area.
		CompoundResult area = ((bc == null) || (!_metaProfile.containsConc(_compound)))? CompoundResult.EMPTY : _areaTracker.getScoreFor(DoubleRange.INFINITE, _compound);
		String ret = unknownValue;
		// With _hideZero set, zero areas become the placeholder; empty areas always do.
		if(!area.isEmpty() && (area.getValue() != 0.0 || !_hideZero)){
			ret = areaFormat.format(area.getValue());
		}
		return ret;
	}
	
	/**
	 * Get the match factor for the passed compound, as the profiler's Match
	 * Factor column shows it. This is returned as a string.
	 *
	 * @param _compound The compound to get the factor for.
	 * @param _metaProfile The current meta profile.
	 * @param _spectrum The spectrum the compound is matched against.
	 * @return Compound's match factor as a string. Non-null. If the
	 * compound can't be found in the library or its fit style isn't
	 * peak-based, this is the unknown-value placeholder. Else the numeric
	 * value.
	 */
	private static String formatFactor(Compound _compound, MetaProfile _metaProfile, Spectrum2 _spectrum)
	{

		String factor = unknownValue;
		LibraryDatabase lib = LibraryDatabase.getInstance();
		LoadedCompound loaded = lib.containsCompound(_compound) ? lib.loadCompound(_compound) : null;

		if(loaded != null){
			if(loaded.getFitStyle() == FitStyle.PEAK_BASED){
				// The loaded compound must be bound to this spectrum and profile before the factor
				// is computed against them.
				loaded.setSpectrum(_spectrum);
				loaded.setProfile(_metaProfile);
				factor = Double.toString(PeakSelector.computeFitQuality(loaded, _spectrum)[0]);
			}
			else{
				factor = unknownValue;
			}
		}
		assert factor != null;
		return factor;
	}
	
	private static String formatSnr(Compound _compound, MetaProfile _metaProfile, Spectrum2 _spectrum){
		String ret = unknownValue;
		LibraryDatabase lib = LibraryDatabase.getInstance();
		LoadedCompound loaded = lib.containsCompound(_compound) ? lib.loadCompound(_compound) : null;

		if(loaded != null){
			if(loaded.getFitStyle() == FitStyle.PEAK_BASED){
				loaded.setSpectrum(_spectrum);
				loaded.setProfile(_metaProfile);
				// Locale.US keeps the decimal point fixed so the CSV does not vary with the user's
				// locale; at most two fraction digits, so 3.14159 becomes "3.14".
				NumberFormat formatter = NumberFormat.getInstance(Locale.US);
				formatter.setMaximumFractionDigits(2);
				ret = formatter.format(SpectrumUtils.peakToReferenceRatio(loaded, _spectrum));
			}
			else{
				ret = unknownValue;
			}
		}
		assert ret != null;
		return ret;
	}
	
	private static String formatClusterCount(Compound _compound, MetaProfile _metaProfile, Spectrum2 _spectrum){
		String ret = unknownValue;
		LibraryDatabase lib = LibraryDatabase.getInstance();
		LoadedCompound loaded = lib.containsCompound(_compound) ? lib.loadCompound(_compound) : null;
		if(loaded != null){
			if(loaded.getFitStyle() == FitStyle.PEAK_BASED){
				loaded.setSpectrum(_spectrum);
				loaded.setProfile(_metaProfile);
				ret = Integer.toString(PeakSelector.selectPeakSites(loaded, _spectrum).size());
			}
			else{
				ret = unknownValue;
			}
		}
		assert ret != null;
		return ret;
	}
	
	private static String formatTransform(Compound _compound, MetaProfile _metaProfile, Spectrum2 _spectrum){
		String ret = unknownValue;
		LibraryDatabase lib = LibraryDatabase.getInstance();
		LoadedCompound loaded = lib.containsCompound(_compound) ? lib.loadCompound(_compound) : null;
		if(loaded != null){
			loaded.setSpectrum(_spectrum);
			loaded.setProfile(_metaProfile);
			int transformState = loaded.overallStatus();
			// The sign of the transform state chooses the text: zero means untransformed, positive
			// means in bounds, and negative means out of bounds.
			if(transformState == 0){
				ret = notTransformedText;
			}
			else if(transformState > 0){
				ret = ProfilerMessages.cmpTableTransformedInBoundsCellText$;
			}
			else if(transformState < 0) {
				ret = ProfilerMessages.cmpTableTransformedOutBoundsCellText$;
			}
		}
		assert ret != null;
		return ret;
	}
	
	
	/**
	 * Returns values of a simple properties for a given compound/profile, or a "no" text if it
	 * doesn't have that property.
	 * 
	 * @return "yes" or "no" text imported from the ProfilerMessages bundle
	 */
	private static String starredText(Compound _compound, MetaProfile _metaProfile){
		String ret = pDataNoText;
		boolean isStarred = _metaProfile.getFlags(_compound).isStarred();
		if(isStarred){
			ret = pDataYesText;
		}
		return ret;
	}
	
	private static String lockedText(Compound _compound, MetaProfile _metaProfile){
		String ret = pDataNoText;
		boolean isLocked = _metaProfile.getFlags(_compound).isLocked();
		if(isLocked){
			ret = pDataYesText;
		}
		return ret;
	}
	
	private static String pinnedText(Compound _compound, MetaProfile _metaProfile){
		String ret = pDataNoText;
		boolean isPinned = _metaProfile.getFlags(_compound).isPinned();
		if(isPinned){
			ret = pDataYesText;
		}
		return ret;		
	}
	
	/**
	 * @return The compound's hex color if present in the profile's flags for it, else
	 * the designated default color; in any case the string is never null
	 */
	private static String colorText(Compound _compound, MetaProfile _metaProfile){
		// A null color on the flags falls back to the select-line color, so the result is never
		// null.
		String ret = selectLineColor;
		Color c = _metaProfile.getFlags(_compound).getColor();
		if(c != null){
			ret = ColorUtils.toHex(c);
		}
		return ret;
	}
	
	/**
	 * If the passed profile has compoundkeys that represent two or more compounds with
	 * the same uuid, scan through them and select a winner. rules:
	 * <ol/>
	 * <ol/> select compound with larger concentration if both concentrations are valid or
	 * <ol/> if only one is defined, choose it
	 * <ol/> or select compound with larger order
	 * <ol/>
	 * return a profile guaranteed to have at most one of these compoundkeys; if a profile
	 * has no concentrations either way will work;
	 * 
	 * @param profile Note: unchanged
	 * @return A copy, with the losing compound keys detached.
	 */
	protected static MetaProfile deduplicate(MetaProfile profile){
		Map<UUID, Compound> winners = Maps.newHashMap();
		Set<Compound> losers = Sets.newHashSet();
		for(Compound key : profile.getCompounds()){
			UUID id = key.getUuid();
            if(winners.containsKey(id)){
				Compound other = winners.get(id);
				Concentration conc1 = profile.getConcentration(key);
				// An undefined concentration counts as -1, so any defined value, even 0, beats it.
				double conc1value = conc1.isUndefined() ? -1 : conc1.getValue();
				Concentration conc2 = profile.getConcentration(other);
				double conc2value = conc2.isUndefined() ? -1 : conc2.getValue();
				if(conc1value > conc2value){
					losers.add(other);
					winners.put(id, key);
				}
				else if(conc2value > conc1value){
					losers.add(key);
				}
				else{
					// On equal concentrations the higher order wins. Example: conc 2.0 at order 3
					// against conc 2.0 at order 5 keeps the order-5 key.
					long order1 = key.getSerial();
					long order2 = other.getSerial();
					if(order1 > order2){
						losers.add(other);
						winners.put(id, key);
					}
					else if(order2 > order1){
						losers.add(key);
					}
					else{
						// Same uuid, concentration and order leaves no way to choose a winner, so
						// this is treated as corrupt input.
						throw new RuntimeException("duplicate compoundkeys in mp??");
					}
				}
			}
			else{
				winners.put(id, key);
			}
		}
		// Losers are detached from a copy, so the caller's profile stays untouched.
		MetaProfile ret = new MetaProfile(profile);
		for(Compound loser : losers){
			ret.detachConc(loser);
		}
		return ret;
	}
	
	protected Compound getCompound(UUID id){
		if(id != null && compoundsById.containsKey(id)){
			return compoundsById.get(id);
		}
		return null;
	}
}
