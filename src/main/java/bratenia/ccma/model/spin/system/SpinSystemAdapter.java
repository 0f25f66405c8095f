package bratenia.ccma.model.spin.system;

import bratenia.ccma.spin.system.SpinSystemListener;

/**
 * {@link SpinSystemListener} that ignores every event, so clients override only those they need.
 * The three value changes of a spin definition (protons, center, width) also arrive together at
 * {@link #spinDefChanged(int, int)}.
 */
public abstract class SpinSystemAdapter implements SpinSystemListener
{
    /**
     * Called whenever the protons, center or width of a spin definition changed.
     *
     * @param spinsys index of the spin system
     * @param spinDef index of the spin definition
     */
    public void spinDefChanged( int spinsys, int spinDef )
    {
        // ignored by default
    }

    @Override
    public void spinSystemAdded( int spinsys )
    {
        // ignored by default
    }

    @Override
    public void spinSystemRemoved( int spinsys )
    {
        // ignored by default
    }

    @Override
    public void spinSystemChanged( int spinsys )
    {
        // ignored by default
    }

    /**
     * Adding or removing a spin definition never reaches spinDefChanged; only the three value
     * changes below do.
     */
    @Override
    public void spinDefAdded( int spinsys, int spinDef )
    {
        // ignored by default
    }

    @Override
    public void spinDefRemoved( int spinsys, int spinDef )
    {
        // ignored by default
    }

    @Override
    public void protonsChanged( int spinsys, int spinDef )
    {
        // Overriding spinDefChanged catches protons, center and width together. An override of one
        // of these three that does not call super stops that change from reaching spinDefChanged.
        spinDefChanged( spinsys, spinDef );
    }

    @Override
    public void centerPpmChanged( int spinsys, int spinDef )
    {
        spinDefChanged( spinsys, spinDef );
    }

    @Override
    public void widthSwChanged( int spinsys, int spinDef )
    {
        spinDefChanged( spinsys, spinDef );
    }

    @Override
    public void couplingAdded( int spinsys, int spinDef1, int spinDef2 )
    {
        // ignored by default
    }

    @Override
    public void couplingRemoved( int spinsys, int spinDef1, int spinDef2 )
    {
        // ignored by default
    }

    @Override
    public void couplingChanged( int spinsys, int spinDef1, int spinDef2 )
    {
        // ignored by default
    }

    @Override
    public void splitAdded( int spinsys, int spinDef, int split )
    {
        // ignored by default
    }

    @Override
    public void splitRemoved( int spinsys, int spinDef, int split )
    {
        // ignored by default
    }

    @Override
    public void splitChanged( int spinsys, int spinDef, int split )
    {
        // ignored by default
    }
}
