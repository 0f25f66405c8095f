/*
 * Builds undoable commands that set or clear the peak-annotated flag on compounds of the model's
 * active profile. A command can cover one compound, the current selection, or every compound in
 * the profile that is now annotated. Each factory maps each compound to its replacement
 * Annotations, passes that map to the AnnotationChangeCommand constructor, and then sets the undo
 * and redo menu names. run() delegates to the superclass and, on a first forward run, may queue a
 * task that offers the peak-annotated column.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.ConfirmColumnToggleTask;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public final class AnnotationAction extends AnnotationChangeCommand {
	// Construction
	public static AnnotationChangeCommand setAnnotated(ProfilerWindow document, Compound compound, boolean isAnnotated) {
		Preconditions.checkNotNull(compound);

		MetaProfile profile = document.getModel().getActiveProfile();
		Preconditions.checkNotNull(profile);

		Annotations annotations = profile.getAnnotations(compound).withPeakAnnotated(isAnnotated);
		// The single-entry immutable map limits this command to exactly one compound. Both false
		// flags mark a fresh forward command; within this class only copyWith passes other values.
		AnnotationAction command = new AnnotationAction(document, profile, ImmutableMap.of(compound, annotations), false,
				false);

		// The singular message form is used because one compound changes, and the flag chooses
		// between add and remove wording.
		if (isAnnotated) {
			command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustPeakAnnotationsUndoAddAnnotationMenuName$));
			command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustPeakAnnotationsRedoAddAnnotationMenuName$));
		} else {
			command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustPeakAnnotationsUndoDeannotateMenuName$));
			command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustPeakAnnotationsRedoDeannotateMenuName$));
		}

		return command;
	}

	public static AnnotationChangeCommand annotateSelected(ProfilerWindow document) {
		OverlaySettings model = document.getModel();

		MetaProfile profile = model.getActiveProfile();
		Preconditions.checkNotNull(profile);

		Set<Compound> selectedCompounds = model.getSelectedCompounds();
		// An empty selection fails here with IllegalStateException before any command exists, so
		// callers must offer this action only while something is selected.
		Preconditions.checkState(!selectedCompounds.isEmpty());

		Map<Compound, Annotations> annotations = annotate(profile, selectedCompounds, true);
		AnnotationAction command = new AnnotationAction(document, profile, annotations, false, false);

		// Plural wording is chosen whenever the selection is not exactly one compound: 1 gives
		// singular, 3 gives plural.
		boolean havePlural = selectedCompounds.size() != 1;
		command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsUndoAddAnnotationMenuName$, havePlural));
		command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsRedoAddAnnotationMenuName$, havePlural));

		return command;
	}

	public static AnnotationChangeCommand deannotateSelected(ProfilerWindow document) {
		OverlaySettings model = document.getModel();

		MetaProfile profile = model.getActiveProfile();
		Preconditions.checkNotNull(profile);

		Set<Compound> selectedCompounds = model.getSelectedCompounds();
		Preconditions.checkState(!selectedCompounds.isEmpty());

		Map<Compound, Annotations> annotations = annotate(profile, selectedCompounds, false);
		AnnotationAction command = new AnnotationAction(document, profile, annotations, false, false);

		boolean havePlural = selectedCompounds.size() != 1;
		command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsUndoDeannotateMenuName$, havePlural));
		command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsRedoDeannotateMenuName$, havePlural));

		return command;
	}

	public static AnnotationAction deannotateAll(ProfilerWindow document) {
		MetaProfile profile = document.getModel().getActiveProfile();
		Preconditions.checkNotNull(profile);

		Set<Compound> selectedCompounds = profile.getConcs();
		Preconditions.checkState(!selectedCompounds.isEmpty());

		Map<Compound, Annotations> annotations = Maps.newHashMap();
		for (Compound compound : selectedCompounds) {
			Annotations annotationsA = profile.getAnnotations(compound);
			// Only compounds that are annotated now enter the map, and others are left out of the
			// command. If none are annotated, the map is empty.
			if (annotationsA.isPeakAnnotated()) {
				annotations.put(compound, annotationsA.withPeakAnnotated(false));
			}
		}

		AnnotationAction command = new AnnotationAction(document, profile, annotations, false, false);

		// Plural here follows the size of the profile's whole compound set, not the number of map
		// entries. For example, 4 compounds with 1 annotated still give plural wording.
		boolean havePlural = selectedCompounds.size() != 1;
		command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsUndoDeannotateMenuName$, havePlural));
		command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPeakAnnotationsRedoDeannotateMenuName$, havePlural));

		return command;
	}

	protected AnnotationAction(ProfilerWindow document, MetaProfile profile, Map<Compound, Annotations> annotations,
			boolean wasUndone, boolean isUndo) {
		super(document, profile, annotations, wasUndone, isUndo);
	}

	// AnnotationChangeCommand
	@Override
	protected AnnotationChangeCommand copyWith(ProfilerWindow document, MetaProfile profile,
			Map<Compound, Annotations> annotations, boolean wasUndone, boolean isUndo) {
		// Rebuilds the same subclass with the given state, so copies made through this hook keep
		// this class's run() behaviour.
		return new AnnotationAction(document, profile, annotations, wasUndone, isUndo);
	}

	// BackgroundTask
	@Override
	public void run() {
		super.run();

		// Display introduction if: this is not an undo/redo and user is evaluating
		boolean hidden = !isChained() && !isUndo()
				&& (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.peakannotations"));

		// The pref is cleared before the task is queued. Once it is false, only an unlicensed
		// activation brings the introduction back, and undo or chained runs never do.
		if (hidden) {
			Prefs.setBoolean("profiler.introduce.peakannotations", false);
			getDocument().runTask(new ConfirmColumnToggleTask(getDocument(), ComparisonColumn.PEAKANNOTATED));
		}
	}

	/**
	 * Every compound in the set gets an entry forced to isAnnotated, even if it already has that
	 * value. An empty set yields an empty new HashMap.
	 */
	public static Map<Compound, Annotations> annotate(MetaProfile profile, Set<Compound> selectedCompounds, boolean isAnnotated) {
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(selectedCompounds);

		Map<Compound, Annotations> annotations = Maps.newHashMap();
		for (Compound compound : selectedCompounds) {
			Annotations annotationsA = profile.getAnnotations(compound).withPeakAnnotated(isAnnotated);
			annotations.put(compound, annotationsA);
		}

		return annotations;
	}
}
