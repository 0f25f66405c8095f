package bratenia.ccma.g.legend;

import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfileColorPicker;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Color button of one compound row in the profiler legend. It shows the compound's annotation
 * color (none while the compound has no color of its own) and a color picked by the user is
 * applied to the compound through an undoable command. The compound can be replaced, so the
 * selected-compound row keeps one button while the selection changes.
 */
class CompoundColorButton extends ColorPickerButton {
	private final ProfilerWindow workspace;
	private final ObjectProperty<Compound> compound = new SimpleObjectProperty<>();
	private final InvalidationListener compoundListener = observable -> refreshColor();
	private ProfileListener profileListener;

	CompoundColorButton(final ProfilerWindow workspace, final Compound compound) {
		Preconditions.checkNotNull(workspace);
		this.workspace = workspace;
		this.compound.set(compound);

		// Null stands for "no color of its own", which the clear item gives back.
		getModel().allowNullProperty().set(true);
		getModel().setOnAction(event -> {
			final Compound target = this.compound.get();
			if (target != null && workspace.getModel().getMetaProfile() != null) {
				workspace.execute(ColorAdjustCommand.createSingle(workspace, target, getModel().getColor()));
			}
		});

		profileListener = new NoOpProfileListener() {
			@Override
			public void onAnnChanged(final Compound key, final Annotations oldAnnotations,
					final Annotations newAnnotations, final boolean batchNext) {
				if (!batchNext) {
					refreshColor();
				}
			}

			@Override
			public void onBatch(final boolean batchNext) {
				if (!batchNext) {
					refreshColor();
				}
			}
		};
		workspace.getModel().getOverlayFilter().notifyChanged(false, profileListener);
		this.compound.addListener(compoundListener);
		refreshColor();
	}

	/** The compound whose color this button shows and changes. */
	ObjectProperty<Compound> compoundProperty() {
		return compound;
	}

	/** Stops following the profile; the button no longer changes after this. */
	void detach() {
		if (profileListener != null) {
			workspace.getModel().getOverlayFilter().notifyListener(profileListener);
			profileListener = null;
		}
		compound.removeListener(compoundListener);
	}

	/** Shows the compound's current color and offers the colors used by the other compounds. */
	private void refreshColor() {
		final MetaProfile profile = workspace.getModel().getMetaProfile();
		final Compound current = compound.get();
		final Color color = (profile == null || current == null) ? null
				: profile.getAnnotations(current).getColor();
		getModel().setColor(color);
		ProfileColorPicker.fillColorSet(getModel(), workspace.getModel());
	}
}
