package bratenia.ccma.profiler;

import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.colorpicker.ColorPickerMenu;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.overlay.OverlaySettings;

/** Menu for changing the stain (color) of the selected compounds. */
class ApplyColorMenu extends ColorPickerMenu {
	
	/** The profiler module. */
	private final ProfilerWindow profiler;
	
	/**
	 * The event handler that synchronizes the color menu contents with the selected
	 * Profiler Compounds.
	 */
	private StateListener profileListener;
	
	/** Listener for annotation changes on the profile. */	  
	private ProfileListener metaListener;
	

	/**
	 * Create a color picking menu to change the stain of a selected compound.
	 * 
	 * @param profiler
	 *            the profiler (not null)
	 * @throws NullPointerException
	 *             if <code>profiler</code> is null
	 */
	ApplyColorMenu(final ProfilerWindow profiler) {
		// Throws NullPointerException on a null profiler before any field is set.
		super(profiler.getProfilerState().assignColorsAction);
		this.profiler = profiler;
		
		/* Hide clear button. */
		this.getModel().allowNullProperty().setValue(true);
		// Null colours are allowed but the clear item is hidden, so this menu cannot clear
		// colours.
		this.getModel().getClearMenuItem().setVisible(false);
		
		/* Register listeners. */
		registerListeners();
		// Initial state is set after the listeners are registered so the menu opens matching the
		// selection.
		ProfileColorPicker.updateSelectedColor(getModel(), profiler.getModel());
		ProfileColorPicker.fillColorSet(getModel(), profiler.getModel());
	}
	
	/** Remove menu items and disconnect listeners. */
	public void dispose() {
		/* Remove items. */
		this.getItems().clear();
		
		/* Disconnect listeners. */
		unregisterListeners();
	}
	
	/** Register event listeners. */
	private void registerListeners() {
		assert profileListener == null;
		
		final OverlaySettings settings = profiler.getModel();
		
		/* Update the model when the user changes compound selection. */
		profileListener = key -> ProfileColorPicker.updateSelectedColor(getModel(), profiler.getModel());
		// Only selection changes in the profile refresh the shown colour here.
		settings.addListener(profileListener, OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);
		
		/* Recalculate the model when annotations change. */

		metaListener = new NoOpProfileListener() {
			@Override
			public void onBatch(final boolean isUserAction) {
				if (!isUserAction) {
					ProfileColorPicker.updateSelectedColor(getModel(), profiler.getModel());
					ProfileColorPicker.fillColorSet(getModel(), profiler.getModel());
				}
			}

			@Override
			public void onAnnChanged(final Compound compound, 
									final Annotations oldA,
									final Annotations newA, 
									final boolean isUserAction) {
				if (!isUserAction) {
					ProfileColorPicker.updateSelectedColor(getModel(), profiler.getModel());
					ProfileColorPicker.fillColorSet(getModel(), profiler.getModel());
				}
			}
		};

		/* Register for annotation changes. */
		settings.getOverlayFilter().addListener(false, metaListener);
		
		/* Apply the chosen color to the selected compounds. */
		getModel().setOnAction(e -> {
				// Applies the chosen colour to all selected compounds as one command.
				profiler.execute(ColorAdjustCommand.createSelected(profiler, getModel().getColor()));
		});
	}
	
	
	/** Unregister the event listeners. */
	private void unregisterListeners() {
		OverlaySettings settings = profiler.getModel();
		settings.removeListener(profileListener);
		settings.getOverlayFilter().removeListener(metaListener);
		
		// Clearing the action stops colour choices from applying after unregistering.
		getModel().setOnAction(null);
	}
	
}
