package bratenia.ccma.profiler;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.OverlayRefresher;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;

/** Update status of button and menu items for Profiler. */
final class ActionStateUpdater extends OverlayRefresher {
	
	/** Listener for profile changes. */
	private ProfileListener compoundListener = null;

	/** Listener for meta-spectrum and selection changes. */
	private StateListener metaProfileListener = null;

	/** Listener for compound loading. */
	private CompoundCacheListener profilerListener = null;

	/** Listener for library changes. */
	private ConnectionListener libraryListener = null;
	
	/** Create action handler in charge of updating action state.
	 * 
	 * @param host
	 * 			the profiler
	 */
	public ActionStateUpdater(final ProfilerWindow host) {
		super(host);
		addListeners();
	}
	
	@Override
	public void dispose() {
		removeListeners();
		super.dispose();
	}
	
	/** Disables the actions unless compounds are loading, the meta-profile is active or the library reports so. */
	private void updateActionState() {
		OverlaySettings settings = (OverlaySettings) getContext();
		MetaProfile metaSpec = settings.getMetaProfile();
		// Enabled if compounds are loading, the meta-profile is active, or the library call
		// returns true; that call runs on every update.
		boolean isEnabled = settings.getCompoundModel().isLoading() || metaSpec != null && metaSpec.isActive() || LibraryDatabase.getCompounds().isEnabled();
		// Disables or re-enables the actions to match the current state; without a spectrum the
		// overview stays disabled, as GraphOverview.refresh leaves it.
		setDisable(!isEnabled || settings.getSpectrum() == null || !settings.isEnabled());
	}
	
	/** Registers the listeners that trigger a state update. */
	private void addListeners() {
		OverlaySettings settings = (OverlaySettings) getContext();
		compoundListener = new NoOpProfileListener() {

			@Override
			public void onXformChanged(ClusterKey key, Factor oldAdj, Factor newAdj, boolean isUserAction) {
				ActionStateUpdater.this.updateActionState();
			}
			
			
			@Override
			public void onAnnChanged(Compound compound, Annotations oldAnn, Annotations newAnn, boolean isUserAction) {
				ActionStateUpdater.this.updateActionState();
			}

			
			@Override
			public void onStateChanged(Compound compound, Concentration oldState, Concentration newState,
					boolean isUserAction) {
				ActionStateUpdater.this.updateActionState();
				
			}

			@Override
			public void onBatch(boolean isUserAction) {
				ActionStateUpdater.this.updateActionState();
			}
		};
		settings.getOverlayFilter().addListener(false, compoundListener);
		metaProfileListener = key -> updateActionState();
		settings.addListener(metaProfileListener, MetaProfileSelector.ChangeEvent.METAPROFILE,
                                                  OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);
		
		libraryListener = new ConnectionListener() {
			@Override
			public void onReload(boolean isSilent) {
				ActionStateUpdater.this.updateActionState();
			}
		};
		LibraryDatabase.getCompounds().addListener(libraryListener);

		profilerListener = new CompoundCacheListenerAdapter() {
			@Override
			public void onCompoundChanged(final Compound compound, final boolean loading) {
				ActionStateUpdater.this.updateActionState();
			}

			@Override
			public void onLoadFinished() {
				ActionStateUpdater.this.updateActionState();
			}
		};
		settings.getCompoundModel().addListener(profilerListener);
	}

	/** Unregisters the listeners. */
	private void removeListeners() {
		OverlaySettings settings = (OverlaySettings) getContext();
		settings.getOverlayFilter().removeListener(compoundListener);
		settings.removeListener(metaProfileListener);
		LibraryDatabase.getCompounds().removeListener(libraryListener);
		settings.getCompoundModel().removeListener(profilerListener);
	}	
}
