package bratenia.ccma.profiler;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphStatusBar;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.table.AbstractTable;
import bratenia.utils.fxthread.Callback2;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;

/** Status bar for the Profiler module. */
public final class StatusBar extends GraphStatusBar {
	
	/** The profiler module. */
	private final ProfilerWindow profiler;

	/** Displays compound counts. */
	private final Label statusLabel;
	
	/** Listens for compound load notifications. */
	private CompoundCacheListener loadingListener;
	
	/** Listens for meta-spectrum and spectrum changes. */
	private StateListener metaListener;
	
	/** Listens for changes to items and/or selection in the compound table. */
	private InvalidationListener invalidationListener;

	/** Creates a status bar.
	 * 
	 * @param profiler
	 *            the profiler (not null)
	 * @throws NullPointerException
	 *             if <code>profiler</code> is null
	 */
	StatusBar(final ProfilerWindow profiler) {
		// The profiler must be stored before attachListeners, which reads its model and compound
		// table.
		super(profiler);
		this.profiler = profiler;
		this.statusLabel = new Label();
		this.loadingListener = null;
		this.metaListener = null;
		this.invalidationListener = null;

		/* Ensure a relatively generous amount of padding for the text. */
		final String pattern = ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.statusBarCompoundsText$),
				                                       Integer.valueOf(999));
		// Sizes the label for a three-digit plural count so the layout does not jump as counts
		// grow.
		fitLabelWidth(statusLabel, pattern);
		
		// Index 0 puts the compound counts ahead of the nodes the base status bar already holds.
		getNodes().add(0, statusLabel);
		attachListeners();
	}

	@Override
	public void dispose() {
		// Listeners are detached before the base dispose so no callback reaches a half-disposed bar.
		detachListeners();
		super.dispose();
	}

	/** Attaches the listeners that keep the compound counts current. */
	private void attachListeners() {
		/* Listen for loading progress. */
		final CompoundCache cache = profiler.getModel().getCompoundModel();
		loadingListener = new CompoundCacheListenerAdapter() {
			@Override
			public void onCompoundChanged(final bratenia.ccma.compound.Compound key, final boolean loading) {
				final Compound compound = cache.getEntry(key);
				if (compound != null) {
					final String compoundName = compound.getName();
					final String message = ProfilerMessages.printf(ProfilerMessages.statusBarAddedCompoundText$, compoundName);
					showMessage(message);
				}
			}

			@Override
			public void onLoadFinished() {
				showMessage(ProfilerMessages.statusBarFinishedLoadingText$);
			}
		};
		cache.addListener(loadingListener);

		final Callback2 update = new Callback2() {
			@Override
			public void call() {
				updateCompoundCounts();
			}
		};
		
		/* Listen for changes to the displayed meta-spectrum. */
		metaListener = key -> updateCompoundCounts();
		profiler.getModel().addListener(metaListener, MetaProfileSelector.ChangeEvent.METAPROFILE, GraphSettings.ChangeKind.SPECTRUM);
		
		final AbstractTable table = profiler.getCompoundTable();
		// One listener instance is shared by all three lists so detachListeners can remove it with
		// the same reference.
		invalidationListener = observable -> update.invoke();
		table.getMatchedItems().addListener(invalidationListener);
		table.getItems().addListener(invalidationListener);
		table.getSelectionModel().getSelectedIndices().addListener(invalidationListener);
	}

	private void detachListeners() {
		profiler.getModel().getCompoundModel().removeListener(loadingListener);
		profiler.getModel().removeListener(metaListener);
		
		final AbstractTable table = profiler.getCompoundTable();
		table.getMatchedItems().removeListener(invalidationListener);
		table.getItems().removeListener(invalidationListener);
		table.getSelectionModel().getSelectedIndices().removeListener(invalidationListener);
	}

	
	/** Updates the status bar to reflect the state of the current profile. */
	private void updateCompoundCounts() {
		final OverlaySettings model = profiler.getModel();
		
		/* The concatenated message that will be built. */
		String concatenatedMessage = "";
		
		// With no spectrum or no meta-profile the label is cleared to an empty string.
		if ((model.getSpectrum() != null) && (model.getMetaProfile() != null))  {
			final AbstractTable table = profiler.getCompoundTable();
			final int totalCompounds    = table.getItems().size();
			final int matchedCompounds  = table.getMatchedItems().size();
			final int selectedCompounds = table.getSelectionModel().getSelectedIndices().size();
			
			/* "Compounds" or "Compound" singular. */
			String message = "";
			// Singular form only for exactly one compound; zero uses the plural.
			message = ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.statusBarCompoundsText$, totalCompounds != 1), totalCompounds);

			/* "xx Compounds" and "xx Hidden Compounds" */
			if (totalCompounds != matchedCompounds) {
				// The value passed is total minus matched, the number of items the filter hides,
				// e.g. 10 total and 7 matched gives 3.
				message = ProfilerMessages.printf(ProfilerMessages.statusBarHiddenCompoundsText$, message, totalCompounds - matchedCompounds);
			}
			
			/* "xx Compounds" and "xx Selected Compounds" */
			if (selectedCompounds > 1) {
				message = ProfilerMessages.printf(ProfilerMessages.statusBarSelectedCompoundsText$, message, selectedCompounds);
			}

			concatenatedMessage = message;
		}
		
		/* Set the text label. */
		statusLabel.setText(concatenatedMessage);
	}
	

	/** Shows a short message in the bar, as the profiler's tasks report their outcome. */
	public void setMessage(final String message) {
		showMessage(message);
	}

	/** Shows a short message in the bar. */
	public void setText(final String message) {
		showMessage(message);
	}
}
