/*
 * Keeps a colour picker's colour in line with the annotation colour of the compound held in a
 * property, and turns a pick into a colour command. updateColor reads that compound's colour from
 * the current meta profile. It runs whenever the property is invalidated, whenever a non-anchor
 * annotation change names the held compound, and on every non-anchor batch. resetColor copies the
 * selection line colour preference into the picker's custom colour, and runs again when that
 * preference changes. The constructor registers all of this, and dispose removes the profile
 * listener, the preference listener and the action handler.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfileColorPicker;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;

/**
 * Binds a ProfileColorPicker to a selected compound.
 *
 * The picker's color follows the color of the compound's annotations in the
 * MetaProfile. Choosing a color in the picker submits a color adjustment
 * command to the profiler.
 */
final class SelectedCompoundBinding extends ProfileColorPicker {
    private final ProfilerWindow profiler;
    private final SimpleObjectProperty<Compound> selectedCompound;
    private ProfileListener selectionListener;
    private PreferenceListener colorListener;

    SelectedCompoundBinding(ProfilerWindow profiler, Compound compound) {
        super(profiler);

        Preconditions.checkNotNull(compound);

        this.profiler = profiler;
        // updateColor runs before the superclass's invalidation handling, so the picker already
        // shows the new compound's colour when property listeners are told.
        selectedCompound = new UniqueObjectProperty<Compound>(compound) {
            @Override
            protected void invalidated() {
                updateColor();
                super.invalidated();
            }
        };
        // The first updateColor and resetColor calls seed the picker, because the listeners only
        // react to later changes.
        addListeners();
        updateColor();
        resetColor();
    }

    /** Removes the listeners of this binding and of the picker; the button no longer follows the profile. */
    public void dispose() {
        unregisterListeners();
        super.dispose();
    }

    ObjectProperty<Compound> selectedCompoundProperty() {
        return selectedCompound;
    }

    private void addListeners() {
        final OverlaySettings overlay = profiler.getClusterModel();
        selectionListener = new NoOpProfileListener() {
            @Override public void onAnnChanged(Compound k, Annotations newAnnotations, Annotations oldAnnotations, boolean anchor) {
                // Anchor events are ignored, as in CompoundLegendController.
                if (anchor) return;
                final Compound selectedKey = selectedCompound.get();
                // Only changes to the held compound recolour the picker. A batch may touch any
                // compound, so onBatch recolours without checking.
                if (ObjectUtils.equals(k,selectedKey)) {
                    updateColor();
                }
            }
            @Override public void onBatch(boolean anchor) {
                if (!anchor) {
                    updateColor();
                }
            }
        };
        overlay.getOverlayFilter().addListener(false, selectionListener);

        colorListener = s -> resetColor();
        Prefs.addListenerFor(colorListener, "profiler.color.selectline");

        getModel().setOnAction((ActionEvent event) -> {
            final Compound compound = selectedCompound.get();
            // With no compound held, a pick changes only the picker and issues no command.
            if (compound != null && profiler != null) {
                profiler.execute(ColorAdjustCommand.createSingle(profiler, compound, getModel().getColor()));
            }
        });
    }

    private void unregisterListeners() {
        profiler.getClusterModel().getOverlayFilter().removeListener(selectionListener);
        Prefs.removeListener(colorListener);
        // Clearing the handler stops picks made after disposal from issuing commands.
        getModel().setOnAction(null);
    }

    private void updateColor() {
        final MetaProfile profile = profiler.getClusterModel().getMetaProfile();
        // Requires the cluster model to hold a meta profile, since it is read without a check.
        // Whatever colour the annotations hold, null included, is set as is.
        getModel().colorProperty().set(profile.getAnnotations(selectedCompound.get()).getColor());
    }

    private void resetColor() {
        // Without a color of its own the button shows the selection color preference.
        getModel().customColorProperty().set(Prefs.getColor("profiler.color.selectline"));
    }
}
