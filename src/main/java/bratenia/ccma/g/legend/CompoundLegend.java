/*
 * Keeps the CHANGE_LOCK legend group in step with the pinned compounds of the current profile.
 * State events for the profile and for the selection, annotation changes and relevant
 * compound-cache changes all call one shared callback that runs updateLegend. That method drops
 * keys of compounds that are no longer pinned, adds keys for newly pinned ones, sets descriptions
 * and colors, then sorts the group by locale-collated name. A change to the select-line color
 * preference only reruns the color step, and dispose removes every listener.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.Callback2;

import java.text.Collator;
import java.text.Format;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.paint.Color;

public abstract class CompoundLegend extends CompoundLegendController {
	/**
	 * One format, shared by all instances, renders a compound's value in its entry description.
	 */
	private static final Format valueFormat = Ranges.CONDITIONAL_RANGE.getFormat();
	private final Comparator<Object> comparator = new CollatingComparator();

	// -- Construction -------------------------------------------------------

	public CompoundLegend(final ProfilerWindow profilerWindow, final String name, final String title,
			final String description) {
		super(profilerWindow, name, title, description);

		registerListener();
	}

	// -- Operations ---------------------------------------------------------

	@Override
	public void dispose() {
		unregisterListeners();

		super.dispose();
	}

	protected ProfilerWindow getProfilerWindow() {
		return getHost();
	}

	// -- Callbacks ----------------------------------------------------------

	private ProfileListener selectionListener;
	private StateListener refreshHandler;
	private CompoundCacheListener compoundListener;
	private PreferenceListener colorListener;

	private void registerListener() {
		final OverlaySettings overlay = getProfilerWindow().getModel();

		// Every trigger below calls invoke on this single callback, whose call() runs
		// updateLegend.
		final Callback2 callback = new Callback2() {

			@Override
			public void call() {
				updateLegend();
			}
		};

		refreshHandler = o -> callback.invoke();
		overlay.addStateListener(refreshHandler, MetaProfileSelector.ChangeEvent.METAPROFILE,
				OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);

		selectionListener = new NoOpProfileListener() {

			@Override
			public void onAnnChanged(final Compound key, final Annotations oldAnnotations,
					final Annotations newAnnotations, final boolean batchNext) {
				if (!batchNext) {
					callback.invoke();
				}
			}

			@Override
			public void onBatch(final boolean batchNext) {
				if (!batchNext) {
					callback.invoke();
				}
			}
		};
		overlay.getOverlayFilter().addProfileListener(false, selectionListener);

		compoundListener = new CompoundCacheListenerAdapter() {

			@Override
			public void onCompoundChanged(final Compound key, final boolean next) {
				final MetaProfile profile = overlay.getMetaProfile();
				final Compound selected = overlay.getSelectedCompound();

				// Refreshes when there is no profile, when the changed compound is pinned, or when
				// it is the selection; the null check comes first so getAnnotations is never
				// called on a null profile.
				if ((profile == null) ||	//
						profile.getAnnotations(key).isPinned() ||	//
						ObjectUtils.equal(selected, key)) {
					callback.invoke();
				}
			}
		};
		overlay.getCompoundModel().addListener(compoundListener);

		// Only the colors depend on this preference, so a change recolors the entries without
		// rebuilding them.
		colorListener = key -> updateLegendColors();
		Prefs.addListenerFor(colorListener, "profiler.color.selectline");
	}

	private void unregisterListeners() {
		getProfilerWindow().getModel().removeStateListener(refreshHandler);
		getProfilerWindow().getModel().getOverlayFilter().removeProfileListener(selectionListener);
		getProfilerWindow().getModel().getCompoundModel().removeListener(compoundListener);

		Prefs.removeListener(colorListener);
	}

	private void updateLegend() {
		final OverlaySettings overlay = getProfilerWindow().getModel();
		final MetaProfile profile = overlay.getMetaProfile();
		final CompoundCache cache = overlay.getCompoundModel();
		final LegendModel legend = overlay.getLegend();

		// The TreeMap orders keys by the compounds' natural ordering; the final order shown is set
		// later by the collating sort.
		final Map<Compound, Compound> map = new TreeMap<>();

		// Without a profile or active csets the map stays empty, so the loop below removes every
		// compound key from the group.
		if (profile != null && overlay.getActiveCsets() != null) {

			final Map<Compound, Annotations> annotationsMap = profile.getAnnotationMap();

			for (final Compound key : annotationsMap.keySet()) {
				final Annotations annotations = annotationsMap.get(key);
				final Compound compound = cache.getCompound(key);

				// Only pinned compounds that the cache can resolve are kept.
				if (compound != null && annotations.isPinned()) {
					map.put(key, compound);
				}
			}
		}

		List<Object> legendComps = new ArrayList<>();

		if (legend.hasChildren(OverlaySettings.CHANGE_LOCK)) {
			legendComps = legend.getChildren(OverlaySettings.CHANGE_LOCK);
		}

		for (final Object o : legendComps) {
			if (o instanceof CompoundKey) {
				final CompoundKey key = (CompoundKey) o;

				// Removes a compound key whose compound is not pinned; children of other types are
				// left in place.
				if (!map.keySet().contains(key.getCompound())) {

					legend.remove(key);
				}
			}
		}

		for (final Compound key : map.keySet()) {
			final CompoundKey compoundKey = new CompoundKey(key);

			// Existing entries are kept as they are; a new one starts black until
			// updateLegendColors sets its real color.
			if (!legend.contains(compoundKey)) {
				final Compound compound = map.get(key);

				legend.add(compoundKey, OverlaySettings.CHANGE_LOCK, compound.getName(),
						ProfilerMessages.printf(ProfilerMessages.legendCompoundDescriptionText$,
								valueFormat.format(compound.getValue())),
						Color.BLACK, true);
			}
		}

		updateLegendColors();

		// Sorts a copy of the children by collated display name and writes that order back.
		if (legend.hasChildren(OverlaySettings.CHANGE_LOCK)) {
			final List<Object> items = legend.getChildren(OverlaySettings.CHANGE_LOCK);

			items.sort(comparator);
			legend.setChildren(OverlaySettings.CHANGE_LOCK, items);
		}
	}

	/** Changes the color of the legend items to match the compound's color. */
	private void updateLegendColors() {
		final OverlaySettings overlay = getProfilerWindow().getModel();
		final CompoundCache cache = overlay.getCompoundModel();
		final LegendModel legend = overlay.getLegend();

		if (legend.hasChildren(OverlaySettings.CHANGE_LOCK)) {
			for (final Object o : legend.getChildren(OverlaySettings.CHANGE_LOCK)) {
				// Every child of CHANGE_LOCK is cast to CompoundKey, so the group must hold only
				// compound keys.
				final Compound key = ((CompoundKey) o).getCompound();
				final Set<Compound> selectedCompounds = overlay.getSelectedCompounds();
				final Compound comp = cache.getCompound(key);

				if (comp != null) {
					// A selected compound's description wraps the plain value text in the
					// selected-compound text.
					if (selectedCompounds.contains(key)) {
						legend.setDescription(o,
								ProfilerMessages.printf(
										ProfilerMessages.legendSelectedCompoundDescriptionText$,
										ProfilerMessages.printf(
												ProfilerMessages.legendCompoundDescriptionText$,
												valueFormat.format(comp.getValue()))));
					} else {
						legend.setDescription(o,
								ProfilerMessages.printf(
										ProfilerMessages.legendCompoundDescriptionText$,
										valueFormat.format(comp.getValue())));
					}
				}

				Color color = getProfilerWindow().getModel().getMetaProfile().getAnnotations(key)
						.getColor();
				// A compound without a color of its own takes the select-line color from
				// preferences.
				if (color == null) {
					color = Prefs.getColor("profiler.color.selectline");
				}

				legend.setColor(o, color);
			}
		}
	}

	@Override
	protected FilesHost resolveColor() {
		return getProfilerWindow();
	}

	@Override
	protected Component getContext() {
		return getProfilerWindow();
	}

	// -- Inner Classes ------------------------------------------------------

	@SuppressWarnings("synthetic-access")
	private class CollatingComparator implements Comparator<Object> {

		/**
		 * Collates in the default locale, so name order follows that locale's rules rather than
		 * plain character codes.
		 */
		private final Collator collator = Collator.getInstance();

		private CollatingComparator() {
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			final LegendModel legend = getProfilerWindow().getModel().getLegend();

			return collator.compare(legend.getName(o1), legend.getName(o2));
		}
	}
}
