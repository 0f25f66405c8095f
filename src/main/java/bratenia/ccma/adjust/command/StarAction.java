/*
 * Builds undoable commands that star or unstar compounds of the active profile, either one
 * compound or the whole current selection. Each factory maps each compound to its replacement
 * Annotations, hands the map to the AnnotationChangeCommand constructor, and names the undo and
 * redo entries in singular or plural form. run() applies the change through the superclass and, on
 * a first forward run, may queue a task that offers the starred column.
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
 * A star action, which is undo-safe.
 */
public final class StarAction extends AnnotationChangeCommand {
    // Construction
    public static AnnotationChangeCommand setStarred(ProfilerWindow document, Compound compound, boolean starred) {
        Preconditions.checkNotNull(compound);

        MetaProfile profile = document.getModel().getActiveProfile();
        Preconditions.checkNotNull(profile);

        Annotations annotations = profile.getAnnotations(compound).withStarred(starred);

        // The immutable one-entry map keeps this command to a single compound. The flag then picks
        // add or remove wording in singular form.
        StarAction command = new StarAction(document, profile, ImmutableMap.of(compound, annotations), false, false);

        if (starred) {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustStarsUndoAddStarMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustStarsRedoAddStarMenuName$));
        } else {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustStarsUndoUnstarMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustStarsRedoUnstarMenuName$));
        }

        return command;
    }

    public static AnnotationChangeCommand starSelected(ProfilerWindow document) {
        OverlaySettings model = document.getModel();

        MetaProfile profile = model.getActiveProfile();
        Preconditions.checkNotNull(profile);

        Set<Compound> comps = model.getSelectedCompounds();
        // An empty selection fails here with IllegalStateException, so these factories need at
        // least one selected compound.
        Preconditions.checkState(!comps.isEmpty());

        Map<Compound, Annotations> annotations = star(profile, comps, true);

        StarAction command = new StarAction(document, profile, annotations, false, false);

        // Any selection size other than one uses plural wording, so 1 compound reads singular and
        // 4 read plural.
        boolean havePlural = comps.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsUndoAddStarMenuName$, havePlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsRedoAddStarMenuName$, havePlural));

        return command;
    }

    public static AnnotationChangeCommand unstarSelected(ProfilerWindow document) {
        OverlaySettings model = document.getModel();

        MetaProfile profile = model.getActiveProfile();
        Preconditions.checkNotNull(profile);

        Set<Compound> comps = model.getSelectedCompounds();
        Preconditions.checkState(!comps.isEmpty());

        Map<Compound, Annotations> annotations = star(profile, comps, false);

        StarAction command = new StarAction(document, profile, annotations, false, false);

        boolean havePlural = comps.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsUndoUnstarMenuName$, havePlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsRedoUnstarMenuName$, havePlural));

        return command;
    }

    protected StarAction(ProfilerWindow document, MetaProfile profile, Map<Compound, Annotations> annotations,
            boolean wasUndone, boolean isUndo) {
        super(document, profile, annotations, wasUndone, isUndo);
    }

    // AnnotationChangeCommand
    @Override
    protected AnnotationChangeCommand copyWith(ProfilerWindow document, MetaProfile profile, Map<Compound, Annotations> annotations,
            boolean wasUndone, boolean isUndo) {
        // Builds a StarAction with the given state, so every copy keeps this class's run()
        // behaviour.
        return new StarAction(document, profile, annotations, wasUndone, isUndo);
    }

    // BackgroundTask
    @Override
    public void run() {
        super.run();

        // Display introduction if: this is not an undo/redo and user is evaluating
        boolean hidden = !isChained() && !isUndo()
                && (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.stars"));

        // The pref is cleared before queuing the task, so later the introduction appears only
        // while unlicensed, and never for undo or chained runs.
        if (hidden) {
            Prefs.setBoolean("profiler.introduce.stars", false);
            getDocument().runTask(new ConfirmColumnToggleTask(getDocument(), ComparisonColumn.STARRED));
        }

    }

    /**
     * Every compound in the set receives an entry forced to the requested starred value, whatever
     * it held before. An empty set returns an empty new HashMap.
     */
    public static Map<Compound, Annotations> star(MetaProfile profile, Set<Compound> comps, boolean starred) {
        Preconditions.checkNotNull(profile);
        Preconditions.checkNotNull(comps);

        Map<Compound, Annotations> annotations = Maps.newHashMap();
        for (Compound comp : comps) {
            Annotations a = profile.getAnnotations(comp).withStarred(starred);
            annotations.put(comp, a);
        }

        return annotations;
    }
}
