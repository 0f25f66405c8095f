/*
 * Lazily computes one Spectrum of lines per spin system of the overlay's model, caches it, and
 * tells LineCacheListeners when entries are dropped. getLines fills entries on demand. An edit to
 * one spin system clears only that entry, while adding or removing spin systems, or a SPECTRUM,
 * SIMULATION or SIM_MAGNET_FREQ change, empties the whole list. The constructor hooks into the
 * overlay and its line tracker, and clear must unhook them before the tracker is disposed.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class SpinLinesCache
{
  private final SimulationOverlay simulator;
  /**
   * The list index is the spin-system index, and a null slot means not yet computed. An empty list
   * means it hasn't been sized since the last full invalidation.
   */
  private final List<Spectrum> lineCache = Lists.newArrayList(); 
  private final Set<LineCacheListener> listeners = Sets.newHashSet();
  private final SelectionListener selectionListener = new SelectionListener();
  private final LineListener lineListener = new LineListener();

  public SpinLinesCache( SimulationOverlay simOl )
  {
    if (simOl == null)
      throw new IllegalArgumentException();

    simulator = simOl;
    register();
  }

  public void clear()
  {
    unregister();
    listeners.clear();
    lineCache.clear();
  }

  private void register()
  {
    // Invalidate lines when any action occurs that would
    // affect line data.
    simulator.addStateListener( selectionListener,
      GraphSettings.ChangeKind.SPECTRUM,
      SimulationOverlay.ChangeKind.SIMULATION,
      SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ );

    // Registered through the line tracker, so edits keep arriving after the model's collection is
    // swapped.
    simulator.getLineTracker().addPair( lineListener, true );
  }

  private void unregister()
  {
    simulator.removeStateListener( selectionListener );
    simulator.getLineTracker().removePair( lineListener );
  }

  public void addListener( LineCacheListener li )
  {
    if (li != null)
      listeners.add( li );
  }

  public void removeListener( LineCacheListener li )
  {
    if (li != null)
      listeners.remove( li );
  }

  public Spectrum getLines( int spinSysIndex )
  {
    BoundedSpinSystemCollection ss = simulator.getSpinSystem();
    Spectrum2 config = simulator.getSpectrum();

    Spectrum spectrum;
    if ((ss != null) && (config != null))
    {
      int nss = ss.getSpinSystemCount();
      // Sized on the first lookup after a clear. For example, 3 spin systems give [null, null,
      // null].
      if (lineCache.size() == 0)
        for (int i = 0; i < nss; i++)
          lineCache.add( null );
      // This holds because any change in the spin-system count empties the list through
      // invalidateAll.
      assert lineCache.size() == nss;

      spectrum = lineCache.get( spinSysIndex );
      if (spectrum == null)
      {
        // Compute new, lazily
        spectrum = ss.computeSpectrum( spinSysIndex, config );
        // Stored so that later calls reuse the result until an invalidation nulls this slot.
        lineCache.set( spinSysIndex, spectrum );
      }
    }
    else
      spectrum = Spectrum.empty();

    assert spectrum != null;
    return spectrum;
  }

  /**
   * @return The number of Spin Systems in current model.
   */
  public int getSpinSystemCount()
  {
    BoundedSpinSystemCollection ss = simulator.getSpinSystem();
    // Requires a spin system to be set; with none, this dereferences null.
    return ss.getSpinSystemCount();
  }

  /**
   * @return Number of spin system transitions in this overlay.
   */
  public int countLines()
  {
    BoundedSpinSystemCollection ss = simulator.getSpinSystem();
    int nss = ss.getSpinSystemCount();

    int transitions = 0;
    for (int spinsys = 0; spinsys < nss; spinsys += 1)
    {
      // Computes and caches any missing entries on the way, so the first call can be costly.
      Spectrum spectrum = getLines( spinsys );
      transitions += spectrum.getTransitionCount( -1 );
    }

    return transitions;
  }

  private void invalidate( final int spinsys )
  {
    // Must run on the FX thread, where the overlay's setters and notifications run.
    FxThread.assertThread( true );
    // An empty list has nothing to null, and indexing it would throw, so only the listeners are
    // told.
    if (!lineCache.isEmpty())
      lineCache.set( spinsys, null );
    for (LineCacheListener li : listeners)
      li.onLineInvalidated( spinsys );
  }

  private void invalidateAll()
  {
    FxThread.assertThread( true );
    // Clearing, rather than nulling each slot, lets getLines re-size the list to the new
    // spin-system count.
    lineCache.clear();
    for (LineCacheListener li : listeners)
      li.onInvalidatedAll();
  }

  private class LineListener implements SpinSystemListener
  {
    final SpinLinesCache owner = SpinLinesCache.this;

    @Override
    public void protonsChanged( int spinsys, int group )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void couplingChanged( int spinsys, int group, int newcplg )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void couplingAdded( int spinsys, int group, int cplg )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void couplingRemoved( int spinsys, int group, int cplg )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void spinDefRemoved( int spinsys, int group )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void spinSystemChanged( int spinsys )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void centerPpmChanged( int spinsys, int group )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void spinDefAdded( int spinsys, int insertionIndex )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void spinSystemAdded( int count )
    {
      // Adding or removing spin systems shifts indices, so no cached entry can be kept.
      owner.invalidateAll();
    }

    @Override
    public void spinSystemRemoved( int firstRemoved )
    {
      owner.invalidateAll();
    }

    @Override
    public void widthSwChanged( int spinsys, int group )
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void splitChanged( int spinsys, int group, int split)
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void splitAdded( int spinsys, int group, int split)
    {
      owner.invalidate( spinsys );
    }

    @Override
    public void splitRemoved( int spinsys, int group, int split)
    {
      owner.invalidate( spinsys );
    }
  }

  private class SelectionListener implements StateListener
  {
    final SpinLinesCache owner = SpinLinesCache.this;

    @Override
    public void stateChanged( Object action )
    {
      // Every subscribed action (SPECTRUM, SIMULATION, SIM_MAGNET_FREQ) drops the whole cache.
      owner.invalidateAll();
    }
  }
}
