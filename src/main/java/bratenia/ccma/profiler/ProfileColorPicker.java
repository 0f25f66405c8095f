package bratenia.ccma.profiler;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.colorpicker.ColorPickerModel;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

/** Specific color picker for staining compounds on the profile chart. */
public class ProfileColorPicker extends ColorPickerButton {
	
	/** Profiler module for this ColorPickerButton. */
	private final ProfilerWindow profiler;
	
	/** Listener for selected compounds' color change.  */
	private StateListener selectionListener;
	
	/** Listener for  profile change. */
	private ProfileListener profileListener;

	/** Construct the ProfileColorPicker For Model And Profiler.
	 * 
	 * @param profiler
	 * 				the profiler module (not null)
	 * @throws NullPointerException
	 * 			if <code>profiler</code> is null
	 */
	public ProfileColorPicker(final ProfilerWindow profiler) {
		super();
		Preconditions.checkNotNull(profiler);
		
		this.profiler = profiler;
		
		// Null is allowed so the clear item can remove a compound's custom colour.
		getModel().allowNullProperty().setValue(true);
		getModel().getClearMenuItem().setText(ProfilerMessages.profilerColorPickerClearName$);
		getModel().getClearMenuItem().setGraphic(ImageUtils.loadImageView("/graphics/icons/profiler/24x24/clear.custom.color.png"));

		addListeners();
		// Fills the colour set once at construction; later updates come only from non-user profile
		// changes.
		fillColorSet(getModel(), this.profiler.getModel());
	}
	
	/**
	 * Unregisters the profile listener.
	 */
	public void dispose() {
		removeProfileListener();
	}

	/** Register event listeners.   */
	private void addListeners() {
		assert selectionListener == null;

		final OverlaySettings settings = profiler.getModel();

		profileListener = new NoOpProfileListener() {
			@Override
			public void onBatch(final boolean isUserAction) {
				// Only changes not made by the user refill the colour set.
				if (!isUserAction) {
					fillColorSet(getModel(), settings);
				}
			}

			@Override
			public void onAnnChanged(final Compound compound, 
					final Annotations oldA,
					final Annotations newA, 
					final boolean isUserAction) {
				if (!isUserAction) {
					fillColorSet(getModel(), settings);
				}
			}
		};

		/* Register for annotation changes. */
		settings.getOverlayFilter().addListener(false, profileListener);
	}

	/** Unregisters the profile listener. */
	private void removeProfileListener() {
		profiler.getModel().getOverlayFilter().removeListener(profileListener);
	}

	/** Fill available colors in the color picker. */
	public static void fillColorSet(final ColorPickerModel model, OverlaySettings settings) {
		Preconditions.checkNotNull(model);
		Preconditions.checkNotNull(settings);
		
		final MetaProfile metaSpec = settings.getMetaProfile();

		// With no meta-profile the custom colours are emptied.
		if (metaSpec == null) {
			model.getCustomColors().clear();
		} else {
			model.getCustomColors().clear();
			// Collected into a set, so each colour appears once; compounds without a colour are
			// skipped.
			model.getCustomColors().addAll(metaSpec.streamAnnotations()
					.map(Annotations::getColor)
					.filter(Objects::nonNull)
					.collect(Collectors.<Color>toSet()));
		}
	}
	
	
	/** Updates the model's color to reflect the displayed spectrum and selection state.
	 * 
	 * @param model
	 * 			the color picker's model (not null) 
	 * @param settings
	 * 			the settings for showing profile
	 * @throws NullPointerException
	 * 			if <code>model</code> or <code>settings</code> is null
	 */
	public static void updateSelectedColor(final ColorPickerModel model, final OverlaySettings settings) {
		Preconditions.checkNotNull(model);
		Preconditions.checkNotNull(settings);
		
		/* Colors of selected compound. */
		final Set<Compound> selectedComps = settings.getSelectedCompounds();
		
		MetaProfile metaSpec = settings.getMetaProfile();
		if (metaSpec != null) {
			/* Avoid retrieving whole list if more than one color encountered. */ 
			Set<Color> compColors = Sets.newHashSet();
			for(Compound compound : selectedComps) {			
				compColors.add(metaSpec.getAnnotation(compound).getColor());
				if (compColors.size() > 1) {
					break;
				}
			}
			// One shared colour is shown; none or mixed colours show no colour.
			model.setColor((compColors.size() == 1 ? Iterables.get(compColors, 0) : null));
		} else {
			model.setColor((Color)null);
		}
	}
	
}
