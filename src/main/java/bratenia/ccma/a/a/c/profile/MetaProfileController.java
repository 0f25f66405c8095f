package bratenia.ccma.a.a.c.profile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.utils.fxthread.ListenerRegistry;

/**
 * Listens to a MetaProfileSelector and keeps its own listener registry merged into whichever meta
 * profile the selector currently exposes.
 */
public class MetaProfileController extends SpectrumController {
    private final MetaProfileSelector profileSource;
    private MetaProfile currentMetaProfile;
    private final ListenerRegistry<ProfileListener> profileListeners = new ListenerRegistry<>();

    public MetaProfileController(MetaProfileSelector ps) {
        super(ps);
        profileSource = ps;
        // Observes METAPROFILE as well as SPECTRUM, so accepts moves the listeners to each meta
        // profile the selector exposes.
        observeKey(MetaProfileSelector.ChangeEvent.METAPROFILE);
    }

    @Override
    public synchronized void onDispose() {
        // Every listener added through registerListener must have been removed before disposal.
        profileListeners.assertNoListeners();
        currentMetaProfile = null;
        super.onDispose();
    }

    @Override
    protected boolean accepts(Object event) {
        boolean refresh = super.accepts(event);
        if (MetaProfileSelector.ChangeEvent.METAPROFILE.equals(event)) {
            // A METAPROFILE event forces a refresh even when the superclass would not accept the
            // event.
            refreshMetaProfile();
            refresh = true;
        }
        return refresh;
    }
    
    public synchronized void registerListener(boolean flag, ProfileListener listener) {
    	// The listener is kept in the local registry so it survives a later switch to another meta
    	// profile.
    	profileListeners.addListener(flag, listener);
    	if(currentMetaProfile!= null) {
    		currentMetaProfile.addListener(flag, listener);
    	}
    }
    
    public synchronized void unregisterListener(ProfileListener listener) {
    	profileListeners.removeListener(listener);
    	if(currentMetaProfile!= null) {
    		currentMetaProfile.removeListener(listener);
    	}
    }

    /** Adds a profile listener; the flag is passed to the profile's listener registry. */
    public void addListener(boolean flag, ProfileListener listener) {
        registerListener(flag, listener);
    }

    public void addProfileListener(boolean flag, ProfileListener listener) {
        registerListener(flag, listener);
    }

    /** Removes a profile listener added with one of the methods above. */
    public void removeListener(ProfileListener listener) {
        unregisterListener(listener);
    }

    public void removeProfileListener(ProfileListener listener) {
        unregisterListener(listener);
    }

    // Moves the registered listeners from the previous meta profile to the current one
    private synchronized void refreshMetaProfile() {
        MetaProfile mp = profileSource.getMetaProfile();
        if (currentMetaProfile != null) {
        	// The old profile gives up the merged listeners before the new one receives them, so
        	// no listener stays attached to two profiles.
        	currentMetaProfile.getListeners().unmergeFrom(profileListeners);
        }

        if (mp != null) {
        	mp.getListeners().mergeFrom(profileListeners);
        }
        currentMetaProfile = mp;
    }
}
