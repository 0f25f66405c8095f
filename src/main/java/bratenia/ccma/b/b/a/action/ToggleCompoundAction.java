/*
 * Flips the navigator visibility flag of the overlay customizer state on the FX thread; each run
 * shows the navigator if it was hidden and hides it if it was shown.
 */
package bratenia.ccma.b.b.a.action;

import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final
class ToggleCompoundAction
    extends BackgroundTask
{
    //----------------------------------------------------------------------
    // INSTANCE FIELDS
    //----------------------------------------------------------------------

    private final OverlayLinesCustomizer state;

    //----------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param state  the state
     */
    public ToggleCompoundAction(
        final OverlayLinesCustomizer state)
    {
        super(true, false);

        //==============
        // Preconditions
        //==============

        if (state == null)
        {
            // A null state is rejected here, so run never has to check it.
            throw new IllegalArgumentException("received null parameter");
        }

        //======
        // Logic
        //======

        this.state = state;
    }

    //----------------------------------------------------------------------
    // IMPLEMENTATION - BackgroundTask
    //----------------------------------------------------------------------

    @Override
    public void
    run()
    {
        //----------------
        // Ensure FX thread
        //----------------

        super.run();
        FxThread.assertThread(true);

        //======
        // Logic
        //======

        final boolean show = !state.isShowNavigator();
        // The new value is derived from the current one, so two runs in a row restore the original
        // visibility.
        state.setShowNavigator(show);
    }

    //----------------------------------------------------------------------
}
