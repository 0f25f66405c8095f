package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * An undoable change of the profiler's list of profiles: it replaces the list with a new one built
 * from the list the factory saw (a profile added, one made the default, a range removed). Its
 * inverse puts back the list that was there when it ran.
 */
public final class ProfileSetup extends BackgroundTask<Void> {

    private final ProfilerWindow context;
    private final List<MetaProfile> profiles;
    /**
     * Stays null until run, so a change that never ran has no inverse.
     */
    private List<MetaProfile> previous = null;

    private ProfileSetup(final ProfilerWindow context, final List<MetaProfile> profiles) {
        super(false, true);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(profiles);
        this.context = context;
        this.profiles = profiles;
    }

    /**
     * @return the change that adds the given profile after the existing ones
     */
    public static ProfileSetup create(final ProfilerWindow context, final MetaProfile profile) {
        Preconditions.checkNotNull(profile);
        // A copy, so the model's list is not changed until run.
        final List<MetaProfile> profiles = new ArrayList<>(context.getModel().getProfiles());
        profiles.add(profile);
        return new ProfileSetup(context, profiles);
    }

    /**
     * @param index zero-based index of the profile to make the default
     * @return the change that moves that profile to the front of the list
     */
    public static ProfileSetup fromIndex(final ProfilerWindow context, final int index) {
        final List<MetaProfile> profiles = new ArrayList<>(context.getModel().getProfiles());
        // Throws IndexOutOfBoundsException for an index outside the list. Example: [A, B, C] with
        // index 2 gives [C, A, B].
        profiles.add(0, profiles.remove(index));
        return new ProfileSetup(context, profiles);
    }

    /**
     * @param range zero-based indexes of the profiles to remove, both ends included
     * @return the change that removes those profiles from the list
     */
    public static ProfileSetup fromRange(final ProfilerWindow context, final IntegerRange range) {
        Preconditions.checkNotNull(range);
        // The list is read now; run later sets this filtered copy even if the model's list has
        // changed since.
        final List<MetaProfile> current = context.getModel().getProfiles();
        final List<MetaProfile> profiles = new ArrayList<>();
        for (int i = 0; i < current.size(); i++) {
            if (!range.contains(i)) {
                profiles.add(current.get(i));
            }
        }
        return new ProfileSetup(context, profiles);
    }

    @Override
    public void run() {
        super.run();

        final OverlaySettings settings = context.getModel();
        // Saved before the replace so the inverse can put it back.
        previous = new ArrayList<>(settings.getProfiles());
        // A copy is set so the model never shares this change's own list, and running again sets
        // the same contents.
        settings.setMetaProfiles(new ArrayList<>(profiles));
        settings.setStale(true);
    }

    @Override
    public Command createInverse() {
        // The inverse is a ProfileSetup too, so undoing the inverse sets this change's list again.
        return previous == null ? null : new ProfileSetup(context, previous);
    }
}
