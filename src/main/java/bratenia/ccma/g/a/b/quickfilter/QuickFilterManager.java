/*
 * Drives the quick-filter field of a ProfilerWindow: it offers a fixed, shared list of filter
 * factories and keeps the window's compound table in step with the chosen filter. The constructor
 * registers listeners on the window's overlay settings, its document, the compound model, this
 * field's refresh hook and the scene's key events, and dispose removes them. Changes of the active
 * compound sets or of the document reset the filter. The refresh hook and the end of compound
 * loading push getFilter() into the table, and Escape clears an active filter. The factories reach
 * the window through getProfilerWindow by casting their item source to this class.
 */
package bratenia.ccma.g.a.b.quickfilter;

import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.filter.CcidFilter;
import bratenia.ccma.ui.filter.CommentFilter;
import bratenia.ccma.ui.filter.CompositeFilter;
import bratenia.ccma.ui.filter.NameFilter;
import bratenia.ccma.ui.filter.QuickFilterField;
import bratenia.ccma.app.tables.LibraryTable;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.Refreshable;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.gui.cset.CompoundSpectraSet;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventTarget;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Class that controls and queries the current filter used in a ProfilerWindow. 
 * 
 */
public final class QuickFilterManager extends QuickFilterField {

	private final ProfilerWindow profilerWindow;
	/**
	 * Shared by every instance; the static block builds it from the five other factories and
	 * places it first in filterTypes.
	 */
	public static final CompositeFilter compositeFilter;
	public static final NameFilter defaultFilter = new NameFilter();
	private static final CcidFilter numberFilter;
	private static final CommentFilter textFilter = new CommentFilter();
	private static final LocationQuickFilterFactory locationFilter;
	private static final PeakContentQuickFilterFactory peakContentFilter;
	
	/**
	 * Read-only after the static block: the composite factory comes first, then the name, comment,
	 * number, location and peak-content factories.
	 */
	private static final List<FilterFactory<BaseCompound>> filterTypes;
	// The set of currently enabled UUIDs. Used to keep track of when it changes.
	private final Set<UUID> selectedUuids = new HashSet<>();

	private StateListener activeCsetListener;
	private CompoundCacheListener compoundCacheListener;
	private Refreshable refreshListener;
	private KeyHandler keyHandler;
	private DocumentListener documentListener;
	
	static {
		numberFilter = new CcidFilter();
		locationFilter = new LocationQuickFilterFactory();
		peakContentFilter = new PeakContentQuickFilterFactory();
    	
    	List <FilterFactory <BaseCompound>> types = Lists.newArrayList();
    	
        types.add(defaultFilter);
        types.add(textFilter);
        types.add(numberFilter);
        types.add(locationFilter);
        types.add(peakContentFilter);
        
        compositeFilter = new CompositeFilter(types);
        
        // Inserting at index 0 makes the composite the first factory offered.
        types.add(0, compositeFilter);
        
        filterTypes = Collections.unmodifiableList(types);
	}
	

	/**
	 * Constructor.
	 * @param profilerWindow
	 */
	public QuickFilterManager(final ProfilerWindow profilerWindow) {
		super();
		Preconditions.checkNotNull(profilerWindow);
		this.profilerWindow = profilerWindow;
		addListeners();
	}

	/**
	 * Add listener to respond to specific state and document change(s).
	 */
	private void addListeners() {
		final OverlaySettings overlaySettings = this.profilerWindow.getModel();
		this.activeCsetListener = new StateListener() {
			@Override
			public void stateChanged(Object value) {
				// Only UUIDs of sets that are not CompoundSpectraSet instances count, so
				// activating or deactivating a spectra set alone never triggers a reset.
				Set<CompoundSet> activeCsets = overlaySettings.getActiveCsets();
				Set<UUID> uuids = new HashSet<>();
				for (final CompoundSet cset : activeCsets) {
					// Spectra sets are skipped.
					if (!(cset instanceof CompoundSpectraSet)) {
						uuids.add(cset.getUuid());
					}
				}
				// If the set of UUIDs changed, reset the filter.
				if (!uuids.equals(selectedUuids)) {
					selectedUuids.clear();
					selectedUuids.addAll(uuids);
					// The stored set is replaced before the reset, which clears selected items
					// without moving focus to the compound table.
					resetFilter(true, false);
				}
			}
		};
		overlaySettings.addStateListener(this.activeCsetListener, OverlaySettings.SettingKey.ACTIVE_CSET_UUIDS);
		
		this.documentListener = new ChangeListenerAdapter() {
			@Override
			public void locationChanged(DocumentLocation location) {
				// A location change is handled like a document change: the filter is reset,
				// selected items are cleared and focus moves to the compound table.
				documentChanged();
			}

			@Override
			public void documentChanged() {
				resetFilter(true, true);
			}
		};
		this.profilerWindow.addListener(this.documentListener);

		this.compoundCacheListener = new CompoundCacheListenerAdapter() {
			// re-apply the location filter once loading has finished
			@Override
			public void onLoadFinished() {
				// The filter is applied again only when the location factory is selected, by
				// clearing the table's filter and then setting the current one.
				if(getSelectedFilterFactory() == locationFilter) {
					((LibraryTable)profilerWindow.getCompoundTable()).setItemFilter((TextFilter<BaseCompound>)null);
					((LibraryTable)profilerWindow.getCompoundTable()).setItemFilter(getFilter());
				}
			}
			
		};
		
		overlaySettings.getCompoundModel().addListener(this.compoundCacheListener);
		
		/** Refreshable **/
		refreshListener = new Refreshable() {
			@Override
			public void refresh() {
				((LibraryTable)profilerWindow.getCompoundTable()).setItemFilter(getFilter());
			}
		};
		this.addRefreshable(refreshListener);
		
		
		/**
		 * handle escape key press to close the quick filter box
		 */
		this.keyHandler = new KeyHandler () {
			@Override
			public void handle(KeyEvent ke) {
				EventTarget target = ke.getTarget();
				
				if (getFilter() != null) {
					if(KeyCombination.valueOf("ESC").match(ke)
							&& (target == profilerWindow.getCompoundTable()
								|| target == profilerWindow.getCsetListView()
								|| target == profilerWindow.getProfilerView())) {
						// Escape clears the filter only when a filter is active and the key was
						// aimed at one of these three views; consuming the event stops further
						// handling.
						resetFilter(true, true);
						ke.consume();
					}
				}
			}
		};
		// only add key handler when scene loads
		this.sceneProperty().addListener( new ChangeListener<Scene>() {
			@Override
			public void changed(ObservableValue <? extends Scene> ov, Scene t, Scene t1) {
				if (t1 != null && t1.getRoot() != null) {
					// The handler is added as an event filter on the scene root, so it runs during
					// event capture, before handlers on the table, set list or profiler view.
					getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
					// The listener removes itself after the first scene that has a root, so the
					// key filter is added only once.
					sceneProperty().removeListener(this);
				}
			}
		});
	}
	
	/**
	 * Remove the listeners added by addListeners().
	 */
	private void removeListeners() {
		final OverlaySettings overlaySettings = this.profilerWindow.getModel();
		overlaySettings.removeStateListener(activeCsetListener);
		this.profilerWindow.removeListener(this.documentListener);
		overlaySettings.getCompoundModel().removeListener(this.compoundCacheListener);
		this.removeRefreshable(this.refreshListener);
		// Detaching needs a scene root, so the key filter is removed only while the field is in a
		// scene.
		if(getScene() != null) {
			getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, this.keyHandler);	
		}
	}

	@Override
	public void dispose() {
		// Listeners are detached first, so none of them runs during or after the parent's
		// disposal.
		removeListeners();
		selectedUuids.clear();
		super.dispose();
	}

	@Override
	protected List<FilterFactory<BaseCompound>> getFilterFactories() {
		return filterTypes;
	}

	@Override
	public void resetFilter(boolean clearSelectedItems, boolean focusOnCompoundTable) {
		super.resetFilter(clearSelectedItems, focusOnCompoundTable);
		if (focusOnCompoundTable) {
			// Focus is requested only after the parent's reset has run.
			this.profilerWindow.getCompoundTable().requestFocus();
		}
	}

	final ProfilerWindow getProfilerWindow() {
		return this.profilerWindow;
	}
	

}
