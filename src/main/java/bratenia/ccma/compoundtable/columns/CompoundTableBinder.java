package bratenia.ccma.compoundtable.columns;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.app.ui.table.compound.ResultItem;
import bratenia.ccma.ui.table.compound.CompoundTableColumns;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cache.CompoundDataCache.DataListener;
import bratenia.ccma.cache.CompoundInvalidationListener;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;

/**
 * Binds a compound table to native data structures, forming the Model in a View-Model relationship.
 * 
 * Automatically listens for update messages, and refreshes the data in the model.
 * 
 * MetaCompound mappings are updated by the MetaCompound listener
 * CompoundInvalidations are handled by the CompoundInvalidation listener
 * 
 */
public final class CompoundTableBinder extends CompoundTableColumns {
	/** Warning indicating an item is still loading. */
	private static final ResultItem loadingWarning = new ResultItem(
		null, 90, ImageUtils.loadImage("/graphics/icons/common/comptable/14x14/loading.png"));
	/** Warning indicating no molecular weight could be found. */
	private static final ResultItem noMolWeightWarning = new ResultItem(new StatusMessage(
		ProfilerMessages.cmpTableNoMolWeightWarningText$, MessageLevel.WARN), 50, null);
	/** Warning indicating the spectrometer's magnet frequency is off. */
	private static final ResultItem badMagnetFreqWarning = new ResultItem(new StatusMessage(
		ProfilerMessages.cmpTableBadMagnetFreqWarningText$, MessageLevel.WARN), 60, null);
	/** Warning indicating a compound pH mismatch with the spectrum. */
	private static final ResultItem badCompoundPhWarning = new ResultItem(new StatusMessage(
		ProfilerMessages.cmpTableBadCompoundPhWarningText$, MessageLevel.WARN), 55, null);
	
	/** Owning profiler window, supplies model data. */
	private final ProfilerWindow project;
	/** Top-level system state change listener. */
	private StateListener eventListener;
	/** Profiler overlay listener. */
	private ProfileListener peakListener;
	/** Compound cache listener. */
	private CompoundCacheListener compoundListener;
	/** Cluster table listener. */
	private CompoundInvalidationListener tableListener = null;
	/** Normal compound data listener. */
	private DataListener rowListener = null;
	/** MetaCompound listener. */
	private MetaCompoundListener updateListener;
	
	/**
	 * Construct and install.
	 * 
	 * @param project associated window, supplies model data
	 * @param table controller for the things to bind
	 */
	public CompoundTableBinder(ProfilerWindow project, AbstractTable table) {
		super(table);
		this.project = project;

		// Installing and the first refresh are deferred to the FX thread, after construction has
		// completed.
		FxThread.runLater(() -> { 
			install();
			refreshAll();
		});
	}

	/** Removes all installed listeners and disposes the base. */
	@Override
	public void dispose() {
		// Listeners are removed before the base is disposed, so no callback reaches a disposed
		// base.
		uninstall();
		super.dispose();
	}
	
	
	private void install() {
		final OverlaySettings settings = project.getModel();

		// system state change events
		eventListener = (change) -> {
			if (change.equals(MetaProfileSelector.ChangeEvent.METAPROFILE)) {
				refreshAll();
			} else if (OverlaySettings.SettingKey.CONC_UNIT.equals(change)) {
				for (Compound key : trackedKeys()) {
					updateConcentration(key);
					updateMaximumConc(key);
					updateStatuses(key);
				}
			} else if (GraphSettings.ChangeKind.SPECTRUM.equals(change)) {
				for (Compound key : trackedKeys()) {
					updateStatuses(key);
				}
			}
		};
		settings.addListener( 
				eventListener, 
				MetaProfileSelector.ChangeEvent.METAPROFILE,
				OverlaySettings.SettingKey.CONC_UNIT,
				GraphSettings.ChangeKind.SPECTRUM
				);

		// profile change events
		peakListener = new NoOpProfileListener() {
			@Override
			public void onXformChanged(ClusterKey key, Factor prev, Factor newval, boolean undo) {
				// Undo notifications are ignored by every profile callback here; only forward
				// changes refresh cells.
				if (!undo) {
					Compound compound = key.getCluster();
					updateTransformed(compound);
					updateAutofit(compound);
				}
			}
			
			@Override
			public void onStateChanged(Compound key, Concentration prev, Concentration newval, boolean undo) {
				if (!undo) {
					updateConcentration(key);
				}
			}
			
			@Override
			public void onAnnChanged(Compound key, Annotations prev, Annotations newval, boolean undo) {
				if (!undo) {
					// Each annotation flag refreshes only its own column when it actually changed,
					// so unrelated columns are not reset.
					if (!ObjectUtils.equal(prev.getColor(), newval.getColor())) {
						updateColor(key); 
					}                                           
					if (prev.isPinned() != newval.isPinned()) { 
						updatePinned(key); 
					}                                         
					if (prev.isStarred() != newval.isStarred()) {
						updateStarred(key);
					}                                           
					if (prev.isLocked() != newval.isLocked()) {
						updateLocked(key);
					}                                           
					if (prev.isPeakAnnotated() != newval.isPeakAnnotated()) {
						updatePeakAnnotated(key);
					}
				}
			}
			
			@Override
			public void onRangeChanged(Compound key, Double prev, Double newval, boolean undo) {
				if (!undo) {
					updateMatchFactor(key);
				}
			}
			
			@Override
			public void onUuidsChanged(Set<UUID> uuids, boolean undo) {
				if (!undo) {
					for (UUID uuid : uuids) {
						// UUIDs not resolving to a library compound are skipped.
						Compound key = LibraryDatabase.getCompounds().getKeyByUuid(uuid);
						if (key != null) {
							updateStatuses(key);
						}
					}
				}
		    }
		
			@Override
			public void onBatch(boolean undo) {
				if (!undo) {
					refreshAll();
				}
			}
			
		};
		project.getModel().getOverlayFilter().addListener(false, peakListener);

		// compound change events
		compoundListener = new CompoundCacheListenerAdapter() {
			@Override
			public void onCompoundChanged(Compound key, boolean undo) {
				updateConcentration(key);
				updateMaximumConc(key);
				updateStatuses(key);
				updateTransformed(key);
			}
		};
		settings.getCompoundModel().addListener(compoundListener);

		// normal compound data events
		rowListener = new DataListener() {
			@Override
			public void onCompoundInvalidated(Compound key) { 
				updateArea(key); 
			}
			@Override
			public void onCacheCleared() { 
				for (Compound key : trackedKeys()) { 
					updateArea(key); 
				} 
			}
		};
		project.getCompoundDataCache().addDependent(rowListener);

		// cluster table events
		tableListener = new CompoundInvalidationListener() { 
			@Override
			public void onCompoundInvalidated(Compound key) { 
				updateMatched(key); 
			}
			@Override
			public void onCacheCleared() { 
				for (Compound key : trackedKeys()) { 
					updateMatched(key); 
				} 
			}
		};
		settings.getClusterModel().addListener(tableListener);
		
		// MetaCompound events
		updateListener = (added, removed, modded) -> {
			// updates status messages for a compound when the MetaCompound backing
			// that compound changes.
			final Collection<Long> changed = 
				Collections2.transform(
					Sets.union(Sets.union(added, removed), modded), 
					(o) -> { return o.getId(); });
			final ItemLibrary library = LibraryDatabase.getCompounds();
			// Keys are matched to changed metacompounds by comparing the library item's timestamp
			// with the metacompound ids gathered above; untracked or unknown keys are skipped.
			for (Compound key : Sets.filter(trackedKeys(), 
				(given) -> {
					final BaseCompound compound = library.getItem(given);
					return (compound != null && changed.contains(compound.getCompoundNumber()));
				})) {
				updateStatuses(key);
				// Concentrations depend on a metacompound only through its formula, which is used
				// in mg/dL mode alone, so other units need just a status refresh.
				if (settings.getConcUnit() == ConcentrationUnit.MG_PER_DLITRE) {
					updateConcentration(key);
					updateMaximumConc(key);
				}
			}
		};
		MetaCompoundManager.addListener(updateListener);

	}
	
	private void uninstall() {
		final OverlaySettings settings = project.getModel();
		
		settings.removeListener(eventListener);
		// This mirrors the addListener call in install that registered peakListener.
		project.getModel().getOverlayFilter().removeListener(peakListener);
		settings.getCompoundModel().removeListener(compoundListener);
		project.getCompoundDataCache().removeDependent(rowListener);
		settings.getClusterModel().removeListener(tableListener);
		MetaCompoundManager.removeListener(updateListener);
	}
	
	
	@Override
	public boolean bindColumn(final TableColumn<BaseCompound, ?> col) {
		// Columns without ComparisonColumn user data are left to the base class.
		final ComparisonColumn compcol = (col.getUserData() instanceof ComparisonColumn)
				? (ComparisonColumn) col.getUserData() : null;

		if (compcol == null) {
			return super.bindColumn(col);
		}

		switch (compcol) {
		case CONCENTRATION:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getConcentration();
			});
			break;
		case MAXIMUM_CONC:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getMaximum();
			});
			break;
		case COLOR:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getColor();
			});
			break;
		case STARRED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getStarred();
			});
			break;
		case LOCKED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getLocked();
			});
			break;
		case PINNED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getPinned();
			});
			break;
		case PEAKANNOTATED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getPeakAnnotated();
			});
			break;
		case AREA:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getArea();
			});
			break;
		case AUTOFIT:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getAutofit();
			});
			break;
		case MATCHED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getMatched();
			});
			break;
		case MATCHFACTOR:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getMatchFactor();
			});
			break;
		case SNR:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getSnr();
			});
			break;
		case TRANSFORMED:
			col.setCellValueFactory((data) -> {
				return (ObservableValue) getCellModel(data.getValue().getBaseModel()).getTransformed();
			});
			break;
		default:
			break;
		}

		// Every ComparisonColumn reports as configured, including ones the switch does not bind.
		return true;
	}

	/**
	 * Updates the model concentration.
	 * 
	 * @param key reference of row
	 */
	protected final void updateConcentration(Compound key) {
		if (trackedKeys().contains(key)) {
			final CompoundProperties model = getCellModel(key);

			// default is undefined
			double conc = -1.213494232421553E07;
			final MetaProfile prof = project.getModel().getMetaProfile();
			if (prof != null) {
				// lookup concentration
				final Compound cmp = project.getModel().getCompoundModel().getCompound(key);
				// A loaded fit's own style takes precedence; the profile's mode is used only while
				// the compound has no fit in the compound model.
				final FitStyle mode = (cmp == null) ? prof.getMode(key) : cmp.getFitStyle();
				if (mode == FitStyle.PEAK_BASED) {
					conc = convertConcentration(key, prof.getValue(key));
				}
			}

			// update model
			model.getConcentration().set(conc);
		}
	}
	
	/**
	 * Updates the model concentration (max).
	 * 
	 * @param key reference of row
	 */
	protected final void updateMaximumConc(Compound key) {
		if (trackedKeys().contains(key)) {
			final CompoundProperties model = getCellModel(key);

			// lookup concentration
			double conc = -1.213494232421553E07;
			conc = convertConcentration(key, project.getModel().getCompoundModel().getState(key));

			// update model
			model.getMaximum().set(conc);
		}
	}	

	/**
	 * Updates the model color.
	 * 
	 * @param key reference of row
	 */
	protected final void updateColor(Compound key) {
		if (trackedKeys().contains(key)) {
			final CompoundProperties model = getCellModel(key);

			// lookup color
			Color paint = null;
			final MetaProfile prof = project.getModel().getMetaProfile();
			if (prof != null) {
				paint = prof.getAnnotations(key).getColor();
			}

			// update model
			model.getColor().set(paint);
		}
	}

	/**
	 * Updates the model area.
	 * 
	 * @param key reference of row
	 */
	protected final void updateArea(Compound key) {
		if (trackedKeys().contains(key)) {
			final CompoundProperties model = getCellModel(key);

			// lookup area
			final CompoundResult value = project.getCompoundDataCache().getValue(key);

			// update model
			model.getArea().set(value);

			// makes use of this compound updater, just updates area first
			updateSnr(key);
		}
	}

	/**
	 * Updates the signal to noise ratio.
	 * 
	 * @param key reference of row
	 */
	protected final void updateSnr(Compound key) {
		if (trackedKeys().contains(key)) {
			final Double value = project.getCompoundDataCache().getScore(key);

			// update model
			getCellModel(key).getSnr().set(value);
		}
	}

	/**
	 * Updates the model matching factor.
	 * 
	 * @param key reference of row
	 */
	protected final void updateMatchFactor(Compound key) {
		if (trackedKeys().contains(key)) {
			getCellModel(key).getMatchFactor().set(project.getModel().getClusterModel().getArea(key));
		}
	}

	/**
	 * Updates the model matched status.
	 * 
	 * @param key reference of row
	 */
	protected final void updateMatched(Compound key) {
		if (trackedKeys().contains(key)) {
			final CompoundProperties model = getCellModel(key);

			// update model values
			model.getMatched().set(project.getModel().getClusterModel().getPeakIndices(key));
			// Match factor is stored together with matched, so either cluster invalidation or a
			// range change keeps it current.
			model.getMatchFactor().set(project.getModel().getClusterModel().getArea(key));
		}
	}

	/**
	 * Updates the autofit status.
	 * 
	 * @param key reference of row
	 */
	protected final void updateAutofit(Compound key) {
		if (trackedKeys().contains(key)) {
			// get autofit status
			final Set<Integer> bits = Sets.newTreeSet();
			final MetaProfile prof = project.getModel().getMetaProfile();
			if (prof != null) {
				for (ClusterKey xf : prof.xformsFor(key).keySet()) {
					final Annotations ann = prof.getAnnotations(xf);
					if (ann.isPeakAnnotated()) {
						bits.add(xf.getIndex());
					}
				}
			}

			// update model
			getCellModel(key).getAutofit().set(ImmutableSet.copyOf(bits));
		}
	}

	/**
	 * Updates the transformation count.
	 * 
	 * @param key reference of row
	 */
	protected final void updateTransformed(Compound key) {
		if (trackedKeys().contains(key)) {
			// get transformed count
			int count = 0;
			final Compound compound = project.getModel().getCompoundModel().getCompound(key);
			if (compound != null) {
				// Without a compound fit the transformed count shows as zero.
				count = compound.getPeakCount();
			}

			// update model
			getCellModel(key).getTransformed().set(count);
		}
	}

	/**
	 * Updates the pinned status.
	 * 
	 * @param key reference of row
	 */
	protected final void updatePinned(Compound key) {
		if (trackedKeys().contains(key)) {
			final MetaProfile prof = project.getModel().getMetaProfile();

			// With no profile, each flag column shows false.
			getCellModel(key).getPinned().set(
				(prof == null) ? false : prof.getAnnotations(key).isPinned());
		}
	}

	/**
	 * Updates the peak annotated status.
	 * 
	 * @param key reference of row
	 */
	protected final void updatePeakAnnotated(Compound key) {
		if (trackedKeys().contains(key)) {
			final MetaProfile prof = project.getModel().getMetaProfile();

			getCellModel(key).getPeakAnnotated().set(
				(prof == null) ? false : prof.getAnnotations(key).isPeakAnnotated());
		}
	}

	/**
	 * Updates the starred status.
	 * 
	 * @param key reference of row
	 */
	protected final void updateStarred(Compound key) {
		if (trackedKeys().contains(key)) {
			final MetaProfile prof = project.getModel().getMetaProfile();

			getCellModel(key).getStarred().set(
				(prof == null) ? false : prof.getAnnotations(key).isStarred());
		}
	}

	/**
	 * Updates the locked status.
	 * 
	 * @param key reference of row
	 */
	protected final void updateLocked(Compound key) {
		if (trackedKeys().contains(key)) {
			final MetaProfile prof = project.getModel().getMetaProfile();

			getCellModel(key).getLocked().set(
				(prof == null) ? false : prof.getAnnotations(key).isLocked());

			// lock profile entry if applicable
			if (prof != null) {
				// get fit style
				final Compound cmp = project.getModel().getCompoundModel().getCompound(key);
				final FitStyle style = (cmp == null) ? prof.getMode(key) : cmp.getFitStyle();
				// Only a PEAK_BASED entry already present in the profile is rewritten, keeping its
				// value and estimated flag but taking the lock flag from the annotations.
				if ((style == FitStyle.PEAK_BASED) && (prof.getAllValues().containsKey(key))) {
					prof.setValue(key, Concentration.ofMmol(
						prof.getValue(key).getValue(), 
						prof.getValue(key).isEstimated(),
						prof.getAnnotations(key).isLocked()
					));
				}
			}
		}
	}
	
	@Override
	protected final void updateStatuses(Compound key) {
		// invoke super to set up base model
		super.updateStatuses(key);

		if (trackedKeys().contains(key)) {
			final OverlaySettings model = project.getModel();
			final MetaProfile prof = model.getMetaProfile();
			final Spectrum spec2 = model.getSpectrum();
			final boolean known = LibraryDatabase.getCompounds().containsKey(key);
			final BaseCompound cmp = (known) ? LibraryDatabase.getCompounds().getItem(key) : null;
			// A compound absent from the library falls back to MetaCompound.UNKNOWN, but every
			// later use of meta also requires cmp to be non-null.
			final MetaCompound meta = 
					(cmp != null) ? MetaCompoundManager.getById(cmp.getCompoundNumber()) : MetaCompound.UNKNOWN;

			final SortedSet<ResultItem> msgs = new TreeSet<ResultItem>();

			// loading message
			if ((model.getCompoundModel().getCompound(key) == null) && known) {
				msgs.add(loadingWarning);
			}

			// no molecular weight warning
			final boolean nonmw = ((cmp != null) && meta.getFormula().isEmpty() 
					&& (model.getConcUnit() == ConcentrationUnit.MG_PER_DLITRE));
			if (nonmw) {
				msgs.add(noMolWeightWarning);
			}

			// spectrum compatibility warnings
			if (spec2 != null && cmp != null) {
				if (!PeakMath.isWithinTolerance(spec2, cmp.getScore())) {
				    msgs.add(badMagnetFreqWarning);
				}
				// The compound's pH range is tested against the spectrum's pH;
				// outside it the pH mismatch warning is shown.
				final boolean bad = !cmp.getRange().contains(spec2.getPh().getValue());
				if (bad) {
					msgs.add(badCompoundPhWarning);
				}
			}

			// replaced compound warning
			if (prof != null) {
				// A compound in the profile that this key replaced, found by its UUID, triggers a new
				// informational warning carrying that compound's timestamp.
				final Compound in_profile = prof.getConc(key.getUuid());
				if (in_profile != null) {
					msgs.add(new UpdatedCompoundWarning(in_profile));
				}
			}

			// Statuses are only ever added here: new items are unioned with what
			// super.updateStatuses left, and an empty set leaves the model untouched.
			if (!msgs.isEmpty()) {
				// if list has actual warning content, coalesce and apply result
				final CompoundProperties cellModel = getCellModel(key);
				// The sorted set orders items by ResultItem's ordering, and a duplicate shared
				// warning instance collapses to one entry.
				final ImmutableSortedSet<ResultItem> alerts = 
						ImmutableSortedSet.copyOf(Sets.union(cellModel.getStatuses().get(), msgs));
				cellModel.getStatuses().set(alerts);
			}
		}
	}

	@Override
	protected final void refresh(Compound key) {
		super.refresh(key);
		
		// Concentration and maximum come before updateArea, which in turn refreshes SNR; match
		// factor is written again last from the cluster model.
		updateConcentration(key);
		updateMaximumConc(key);
		updateColor(key);
		updateArea(key);
		updateMatched(key);
		updateAutofit(key);
		updateTransformed(key);
		updatePinned(key);
		updatePeakAnnotated(key);
		updateStarred(key);
		updateLocked(key);
		updateMatchFactor(key);
	}
	
	/**
	 * Converts a concentration to the correct units prior to storing.
	 * 
	 * @param cmp compound in question
	 * @param src concentration to convert
	 * @return converted units
	 */
	private double convertConcentration(Compound cmp, Concentration src) {
		final ConcentrationUnit src_unit = project.getModel().getConcUnit();

		double conc = 0.0;
		// Undefined input maps to the same sentinel the update methods start from, so a cell shows
		// the same state whether the profile lacks a value or the value itself is undefined.
		if (src.isUndefined()) {
			conc = -1.213494232421553E07;
		} else if (src.isZero()) {
			conc = 0.0;
		} else {
			switch (src_unit) {
			case MMOL_PER_LITRE:
				// Only MMOL_PER_LITRE, MG_PER_DLITRE and MICROMOL_PER_LITRE set a value here; any
				// other unit leaves conc at the 0.0 it started with.
				conc = src.getValue();
				break;
			case MG_PER_DLITRE:
				// get molecular weight if possible
				final BaseCompound bcmp = LibraryDatabase.getCompounds().getItem(cmp);
				Formula formula = (bcmp != null) ? 
						MetaCompoundManager.getById(bcmp.getCompoundNumber()).getFormula() : Formula.EMPTY;
				// With no formula there is no molecular weight, so mg/dL cannot be derived and the
				// undefined sentinel is stored instead of a number.
				conc = (formula.isEmpty()) ? -1.213494232421553E07 : src.toMgPerDl(formula);
				break;
			case MICROMOL_PER_LITRE:
				conc = src.getMicromolar();
				break;
			}
		}
		return conc;
	}
	
	/**
	 * Returns the model associated with a compound.
	 * 
	 * @param key reference to row
	 * @return table cell model object
	 */
	protected final CompoundProperties getCellModel(final Compound key) {
		// The cast holds because createEntry always produces CompoundProperties.
		return (CompoundProperties) super.entryFor(key);
	}

	/**
	 * Creates a table cell model bound to a specific compound.
	 * 
	 * @param key reference
	 * @return table cell model object
	 */
	protected final CompoundProperties createCellModel(final Compound key) {
		return new CompoundProperties(key);
	}

	@Override
	protected CompoundEntry createEntry(final Compound key) {
		return createCellModel(key);
	}
	
	@Override
	protected CompoundEntry entryFor(final Compound key) {
		return getCellModel(key);
	}
	
	/** Extended warning for replaced metacompounds. */
	private static final class UpdatedCompoundWarning extends ResultItem {
		/** Output date format. */
		private static final DateFormat dateFormat;
		static {
			// The date format is read once when the class loads; the marker string or an invalid
			// pattern both fall back to the built-in format.
			String format = Prefs.getString("platform.compoundtable.dateformat");
			DateFormat formatter;
			
			if (!"** use hardcoded default **".equals(format)) {
				try {
					formatter = new SimpleDateFormat(format);
				} catch (Throwable t) {
					Log.logObject("Warning: bad date format: " + format);
					formatter = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
				}
			} else {
				formatter = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
			}
			
			dateFormat = formatter;
		}

		/**
		 * Construct and display warning.
		 * 
		 * @param key compound that was updated
		 */
		public UpdatedCompoundWarning(Compound key) {
			super(new StatusMessage(warningText(key), MessageLevel.INFO), 70, null);
		}
		
		/** Creates text from a given compound. */
		private static String warningText(final Compound key) {
			return ProfilerMessages.printf(ProfilerMessages.cmpTableUpdatedCompoundWarningText$, 
				dateFormat.format(new Date(key.getCompoundNumber())));
		}
	}
}
