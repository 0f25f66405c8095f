package bratenia.ccma.adjust.command;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.ConfirmColumnToggleTask;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Undoable command for changing comparison table colors
 */
public final class ColorAdjustCommand extends AnnotationChangeCommand {

    /**
     * Creates a command to set the color for a single compound.
     *
     * @param profilerWindow project that contains the compound
     * @param compound the compound to recolor
     * @param color the new color to use (null to clear the color).
     * @return command to perform the color change
     */
    public static AnnotationChangeCommand createSingle(ProfilerWindow profilerWindow, Compound compound, Color color) {

        // Must be on the GUI thread
        FxThread.assertThread(true);
        
        checkNotNull(compound);

        // Assemble the updated annotations, with as many annotations as desired
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        checkNotNull(metaProfile);
        // Only the color is replaced; the other annotation fields come from the compound's current
        // annotations, so the map holds exactly one entry.
        Map<Compound, Annotations> annotationMap = ImmutableMap.of(compound, metaProfile.getAnnotations(compound).withColor(color));

        // The constructor sets the singular "change" text; the branch below overrides it so a null
        // color reads as a clear instead.
        ColorAdjustCommand command = new ColorAdjustCommand(profilerWindow, metaProfile, annotationMap, false, false);
        if (color == null) {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoClearMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoClearMenuName$));
        } else {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoChangeMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoChangeMenuName$));
        }
        return command;
    }

    /**
     * Create a command to change the color for multiple compounds.
     * 
     * @param profilerWindow the project
     * @param newColors For each compound to change, a new color
     * @return a command to perform the color change
     */
    public static AnnotationChangeCommand createMany(ProfilerWindow profilerWindow, Map<Compound, Color> newColors) {

        // Must be on the GUI thread
        FxThread.assertThread(true);
        
        // Rejects a null or empty map up front; an empty map would otherwise produce a command
        // that changes nothing but still shows an undo entry.
        checkArgument((newColors != null) && !newColors.isEmpty());

        // Assemble the updated annotations, with as many annotations as desired
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        checkNotNull(metaProfile);
        Map<Compound, Annotations> annotationMap = Maps.newHashMapWithExpectedSize(newColors.size());
        // Starts true and stays true only if every requested color is null, so a mix of clears and
        // real colors is labelled as a change.
        boolean allNull = true;
        for (Compound compound : newColors.keySet()) {
            Color color = newColors.get(compound);
            // A single non-null color turns allNull false for good; for example, colors {null,
            // red} give a "change" label.
            allNull &= (color == null);
            annotationMap.put(compound, metaProfile.getAnnotations(compound).withColor(color));
        }

        ColorAdjustCommand command = new ColorAdjustCommand(profilerWindow, metaProfile, annotationMap, false, false);
        // Pluralization follows the number of entries built, which equals the number of keys in
        // newColors.
        final boolean plural = annotationMap.size() != 1;
        if (allNull) {
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        } else {
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoChangeMenuName$, plural));
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoChangeMenuName$, plural));
        }
        return command;
    }

    /**
     * Creates a command to set the color for all selected compounds.
     *
     * @param profilerWindow project that contains the compound
     * @param color the new color to use (null to clear the color).
     * @return command to perform the color change
     */
    public static AnnotationChangeCommand createSelected(ProfilerWindow profilerWindow, Color color) {
    
        // Must be on the GUI thread
        FxThread.assertThread(true);

        // Compound must be selected
        Set<Compound> keys = profilerWindow.getModel().getSelectedCompounds();
        // The selection is read at creation time, so later selection changes do not alter what
        // this command recolors.
        checkNotNull(keys);
        checkArgument(!keys.isEmpty());

        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        checkNotNull(metaProfile);

        Map<Compound, Annotations> annotationMap = buildColorMap(metaProfile, keys, color);

        ColorAdjustCommand command = new ColorAdjustCommand(profilerWindow, metaProfile, annotationMap, false, false);
        final boolean plural = keys.size() != 1;
        if (color != null) {
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoChangeMenuName$, plural));
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoChangeMenuName$, plural));
        } else {
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        }
        return command;
    }

    /**
     * Creates a command to clear the color for all selected compounds.
     *
     * @param profilerWindow project that contains the compound
     * @return command to perform the color change
     */
    public static AnnotationChangeCommand createClear(ProfilerWindow profilerWindow) {
    
        // Must be on the GUI thread
        FxThread.assertThread(true);

        // Compound must be selected
        Set<Compound> keys = profilerWindow.getModel().getSelectedCompounds();
        // Only an assert guards an empty selection here, unlike createSelected; with assertions
        // off, an empty selection yields an empty map and the singular-less plural text, since
        // size 0 is not 1.
        assert (!keys.isEmpty());
        
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        checkNotNull(metaProfile);

        // Passing null as the color clears it on every selected compound while keeping their other
        // annotations.
        Map<Compound, Annotations> annotationMap = buildColorMap(metaProfile, keys, null);

        ColorAdjustCommand command = new ColorAdjustCommand(profilerWindow, metaProfile, annotationMap, false, false);
        final boolean plural = keys.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        return command;
    }

    /**
     * Creates a new instance.
     * @param profilerWindow The profilerWindow under edit.
     * @param metaProfile The metaprofile holding the annotations
     * @param annotationMap The annotationMap to edit
     * @param solo whether this command represents an isolated user action or is part of a larger operation
     * @param silent whether this action should be silent
     */
    protected ColorAdjustCommand(ProfilerWindow profilerWindow, MetaProfile metaProfile, Map<Compound, Annotations> annotationMap, boolean solo, boolean silent) {
        // Subclass text is set after super so these defaults replace whatever the base constructor
        // set; factory methods override them again afterwards.
        super(profilerWindow, metaProfile, annotationMap, solo, silent);
        setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoChangeMenuName$));
        setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoChangeMenuName$));
    }

    @Override
    protected AnnotationChangeCommand copyWith(
            ProfilerWindow profilerWindow,
            MetaProfile metaProfile,
            Map<Compound, Annotations> annotationMap,
            boolean solo, boolean silent) {

        // Keeps the concrete type on copy so that run() still shows the color column introduction
        // and the color undo text.
        return new ColorAdjustCommand(profilerWindow, metaProfile, annotationMap, solo, silent);
    }

    @Override
    public void run() {
        super.run();
        // The introduction is shown only after a successful top-level run, not when this command
        // is cancelled or runs as part of a chain.
        if (!isCancelled() && !isChained()) {
            boolean introductory = Activation.getInstance().isUnlicensed();
            // Unlicensed installs are shown the prompt every time; licensed ones only until the
            // preference has been cleared once.
            if (introductory || Prefs.getBoolean("profiler.introduce.colors")) {
                // The preference is cleared before scheduling, so a licensed user sees the prompt
                // at most once even if the task is dismissed.
                Prefs.setBoolean("profiler.introduce.colors", false);
                getDocument().schedule(new ConfirmColumnToggleTask(getDocument(), ComparisonColumn.COLOR));
            }
        }
    }

    /**
     * Creates a map of all compounds and annotations with the given color set.
     * 
     * @param metaProfile The metaprofile to read the current annotations from
     * @param compounds The compounds to set the color on
     * @param color The color to set
     * @return map of compounds with colors set
     */
    public static Map<Compound, Annotations> buildColorMap(MetaProfile metaProfile, Set<Compound> compounds, Color color) {
        checkNotNull(metaProfile);
        checkNotNull(compounds);
        // A fresh mutable map is built; an empty compound set gives an empty map rather than an
        // error.
        Map<Compound, Annotations> annotationMap = Maps.newHashMap();
        for (Compound key : compounds) {
            annotationMap.put(key, metaProfile.getAnnotations(key).withColor(color));
        }
        return annotationMap;
    }

}
