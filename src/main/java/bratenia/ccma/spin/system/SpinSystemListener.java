package bratenia.ccma.spin.system;

/**
 * Receives the change notifications of a {@link SpinSystemCollection}. Every event names the
 * changed items by index, as they are right after the change.
 */
public interface SpinSystemListener
{
    /**
     * A spin system was inserted.
     *
     * @param spinsys index of the new spin system
     */
    public void spinSystemAdded( int spinsys );

    /**
     * A spin system was removed.
     *
     * @param spinsys index the removed spin system had
     */
    public void spinSystemRemoved( int spinsys );

    /**
     * The intensity of a spin system changed.
     *
     * @param spinsys index of the spin system
     */
    public void spinSystemChanged( int spinsys );

    /**
     * A spin definition was inserted.
     *
     * @param spinsys index of the spin system
     * @param spinDef index of the new spin definition
     */
    public void spinDefAdded( int spinsys, int spinDef );

    /**
     * A spin definition was removed.
     *
     * @param spinsys index of the spin system
     * @param spinDef index the removed spin definition had
     */
    public void spinDefRemoved( int spinsys, int spinDef );

    /**
     * The proton count of a spin definition changed.
     */
    public void protonsChanged( int spinsys, int spinDef );

    /**
     * The center (ppm) of a spin definition changed.
     */
    public void centerPpmChanged( int spinsys, int spinDef );

    /**
     * The width (Hz) of a spin definition changed.
     */
    public void widthSwChanged( int spinsys, int spinDef );

    /**
     * Two spin definitions were coupled.
     *
     * @param spinsys  index of the spin system
     * @param spinDef1 index of one spin definition
     * @param spinDef2 index of the other spin definition
     */
    public void couplingAdded( int spinsys, int spinDef1, int spinDef2 );

    /**
     * The coupling between two spin definitions was removed.
     */
    public void couplingRemoved( int spinsys, int spinDef1, int spinDef2 );

    /**
     * The J value of the coupling between two spin definitions changed.
     */
    public void couplingChanged( int spinsys, int spinDef1, int spinDef2 );

    /**
     * A split was added to a spin definition.
     *
     * @param spinsys index of the spin system
     * @param spinDef index of the spin definition
     * @param split   index of the new split
     */
    public void splitAdded( int spinsys, int spinDef, int split );

    /**
     * A split was removed from a spin definition.
     */
    public void splitRemoved( int spinsys, int spinDef, int split );

    /**
     * The J value of a split changed.
     */
    public void splitChanged( int spinsys, int spinDef, int split );
}
