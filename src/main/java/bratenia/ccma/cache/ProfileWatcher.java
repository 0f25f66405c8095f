package bratenia.ccma.cache;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.core.data.library.ConnectionAdapter;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * ProfileWatcher tracks changes to the compound library and to a window's
 * metaprofile, and refreshes the window's model when such changes occur.
 */
public final class ProfileWatcher {

    /** The window for which this object is attached. */
    final ProfilerWindow owner;

    /** Listener for compound cache changes. */
    private ConnectionListener cacheListener = null;

    /** Listener for metaprofile changes of the owner's model. */
    private StateListener profileListener = null;


    /**
     * Constructor.
     *
     * @param window  The owning window.
     * @throws NullPointerException  Thrown if the parameter is {@code null}.
     */
    public ProfileWatcher(ProfilerWindow window) {

        // The window must be non-null because both attach and refresh dereference its model.
        Preconditions.checkNotNull(window);

        owner = window;
        attach();

    } // end constructor(ProfilerWindow)


    /**
     * Dispose of this object and release resources.
     */
    public void dispose() {

        detach();

    } // end method dispose()


    /**
     * Attach listeners to the compound cache and owner window.
     *
     */
    private void attach() {

        //register against the compound cache
        cacheListener = new ConnectionAdapter() {

            // Suspended reloads are skipped so that a batch of library changes triggers one
            // refresh, not one per step.
            @Override
            public void onReload(boolean sspnd) {

                if (!sspnd) {

                    refresh();
                }
            }

            @Override
            public void onCompoundAdded(BaseCompound c, String s, boolean b) {

                // The boolean flag is treated as a suspend flag; a suspended add or remove does
                // not refresh.
                if (!b) {

                    refresh();
                }
            }

            @Override
            public void onCompoundRemoved(BaseCompound c, String s, boolean b) {

                if (!b) {

                    refresh();
                }
            }
        };
        // The library listener is registered on the FX thread, and the constructor blocks until it
        // is registered.
        FxThread.runNowOrWait(() -> {

            LibraryDatabase.getCompounds().addListener(cacheListener);
        });

        //track changes to an owner's active metaprofile
        profileListener = c -> { refresh(); };
        // A metaprofile change always refreshes, with no suspend check.
        owner.getModel().addStateListener(profileListener,
                                   MetaProfileSelector.ChangeEvent.METAPROFILE);

    } // end method attach()


    /**
     * Detach listeners from the compound cache and owner window.
     */
    private void detach() {

        // Unlike attach, removal from the library is not routed through the FX thread.
        LibraryDatabase.getCompounds().removeListener(cacheListener);
        owner.getModel().removeStateListener(profileListener);

    } // end method detach()


    /**
     * Reload the owner's model if it has a metaprofile with at least
     * one compound.
     */
    private void refresh() {

        // The metaprofile is read again on every refresh, so a change seen by the listener is
        // already in effect here.
        MetaProfile mp = owner.getModel().getMetaProfile();

        // A missing or empty metaprofile gives nothing to reload, so the model is left as it is.
        if (mp != null && mp.getCompoundCount() > 0) {

            owner.getModel().reload(true);
        }

    } // end method refresh()

} // end class ProfileWatcher
