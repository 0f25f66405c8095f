/*
 * Builds undoable commands that pin or unpin compounds of the active profile: a single compound,
 * the current selection, or all currently pinned compounds at once. Each factory maps each
 * compound to its replacement Annotations with the pinned flag set and passes the map to the
 * AnnotationChangeCommand constructor. It then replaces the constructor's default menu names with
 * singular or plural ones. After the superclass run(), a first forward run can queue a task that
 * offers the pinned column.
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

/**
 * A pin action, which is undo-safe.
 */
public final class PinAction extends AnnotationChangeCommand {
    // Construction
    public static AnnotationChangeCommand setPinned(ProfilerWindow document, Compound compound, boolean pinned) {
        Preconditions.checkNotNull(compound);

        MetaProfile profile = document.getModel().getActiveProfile();
        Preconditions.checkNotNull(profile);

        Annotations annotations = profile.getAnnotations(compound).withPinned(pinned);

        // The single-entry immutable map restricts the command to this compound. The add-pin names
        // set by the constructor are replaced just below.
        PinAction command = new PinAction(document, profile, ImmutableMap.of(compound, annotations), false, false);

        if (pinned) {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustPinsUndoAddPinMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustPinsRedoAddPinMenuName$));
        } else {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustPinsUndoUnpinMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustPinsRedoUnpinMenuName$));
        }

        return command;
    }

    public static AnnotationChangeCommand pinSelected(ProfilerWindow document) {
        OverlaySettings model = document.getModel();

        MetaProfile profile = model.getActiveProfile();
        Preconditions.checkNotNull(profile);

        Set<Compound> comps = model.getSelectedCompounds();
        // An empty selection throws IllegalStateException here, so this factory needs at least one
        // selected compound.
        Preconditions.checkState(!comps.isEmpty());

        Map<Compound, Annotations> annotations = pin(profile, comps, true);

        PinAction command = new PinAction(document, profile, annotations, false, false);

        // Plural wording applies to any selection size other than one: 1 gives singular, 2 or more
        // gives plural.
        boolean havePlural = comps.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoAddPinMenuName$, havePlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoAddPinMenuName$, havePlural));

        return command;
    }

    public static AnnotationChangeCommand unpinSelected(ProfilerWindow document) {
        OverlaySettings model = document.getModel();

        MetaProfile profile = model.getActiveProfile();
        Preconditions.checkNotNull(profile);

        Set<Compound> comps = model.getSelectedCompounds();
        Preconditions.checkState(!comps.isEmpty());

        Map<Compound, Annotations> annotations = pin(profile, comps, false);

        PinAction command = new PinAction(document, profile, annotations, false, false);

        boolean havePlural = comps.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoUnpinMenuName$, havePlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoUnpinMenuName$, havePlural));

        return command;
    }

    public static AnnotationChangeCommand unpinAll(ProfilerWindow document) {
        MetaProfile profile = document.getModel().getActiveProfile();
        Preconditions.checkNotNull(profile);

        Set<Compound> comps = profile.getConcs();
        Preconditions.checkState(!comps.isEmpty());

        Map<Compound, Annotations> annotations = Maps.newHashMap();
        for (Compound comp : comps) {
            Annotations a = profile.getAnnotations(comp);
            // Only compounds pinned now enter the map, so the command leaves unpinned compounds
            // alone. With nothing pinned, the map is empty.
            if (a.isPinned()) {
                annotations.put(comp, a.withPinned(false));
            }
        }

        PinAction command = new PinAction(document, profile, annotations, false, false);

        // The plural choice counts every compound in the profile rather than the entries changed.
        // For example, 5 compounds with 1 pinned give plural wording.
        boolean havePlural = comps.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoUnpinMenuName$, havePlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoUnpinMenuName$, havePlural));

        return command;
    }

    protected PinAction(ProfilerWindow document, MetaProfile profile, Map<Compound, Annotations> annotations,
            boolean wasUndone, boolean isUndo) {
        super(document, profile, annotations, wasUndone, isUndo);

        // Every instance starts with the add-pin labels, without a singular or plural form. The
        // factories overwrite them, but copies built in copyWith keep these defaults unless their
        // caller renames them.
        setUndoName(ProfilerMessages.adjustPinsUndoAddPinMenuName$);
        setRedoName(ProfilerMessages.adjustPinsRedoAddPinMenuName$);
    }

    // AnnotationChangeCommand
    @Override
    protected AnnotationChangeCommand copyWith(
    ProfilerWindow document, MetaProfile profile, Map<Compound, Annotations> annotations, boolean wasUndone, boolean isUndo) {
        // Builds a PinAction with the given state, so copies keep this class's run() behaviour and
        // its default labels.
        return new PinAction(document, profile, annotations, wasUndone, isUndo);
    }

    // BackgroundTask
    @Override
    public void run() {
        super.run();

        // Display introduction if: this is not an undo/redo and user is evaluating
        boolean hidden = !isChained() && !isUndo()
                && (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.pins"));

        // The pref is turned off before the task is queued, so afterwards the introduction returns
        // only while the activation is unlicensed. Undo and chained runs never show it.
        if (hidden) {
            Prefs.setBoolean("profiler.introduce.pins", false);
            getDocument().runTask(new ConfirmColumnToggleTask(getDocument(), ComparisonColumn.PINNED));
        }

    }

    /**
     * Each compound in the set gets an entry forced to the requested pinned value, even when it
     * already has that value. An empty set returns an empty new HashMap.
     */
    public static Map<Compound, Annotations> pin(MetaProfile profile, Set<Compound> comps, boolean pinned) {
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(comps);

        Map<Compound, Annotations> annotations = Maps.newHashMap();
        for (Compound comp : comps) {
            Annotations a = profile.getAnnotations(comp).withPinned(pinned);
            annotations.put(comp, a);
        }

        return annotations;
    }
}
