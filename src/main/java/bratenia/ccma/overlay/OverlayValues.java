package bratenia.ccma.overlay;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/** Maintains a value for each of the overlays in the overlay store, and notifies its listeners when
 *  a value changes.
 */
public class OverlayValues implements Iterable<FileLine>
{
    public OverlayValues(OverlayStore store)
    {
        // Checks the field initializer ran; the map exists before the constructor body.
        assert values != null;
        this.store = store;
        this.storeListener = new OverlayListener() {
            @Override public void overlayAdded(FileLine overlay, String name, Spectrum2 spectrum, Path dir) {
                // New overlays start at 0.0 until a value is set.
                values.put(overlay, 0.0d);
            }

            @Override public void overlayRemoved(FileLine overlay) {
                values.remove(overlay);
            }
        };
        // Overlays already in the store start at 0.0; ones added later get an entry from the listener.
        for (FileLine overlay : store.ids())
            values.put(overlay, 0.0d);
        this.store.addListener(storeListener);
    }

    public final SortedSet<FileLine> getIds() { return store.ids(); }

    /** Sets the value of the overlay given only if it has changed. */
    public void setValue(FileLine overlay, double value)
    {
        // Compares with getValue, which throws if the overlay has no entry, so only known overlays
        // can be set.
        if (overlay != null && getValue(overlay) != value) {
            values.put(overlay, value);
            notifyListeners(overlay, value);
        }
    }

    /** Returns the value of the overlay given, which must be present.
     * @throws IllegalArgumentException if the overlay is null or not present.
     */
    public final double getValue(FileLine overlay)
    {
        Preconditions.checkArgument(overlay != null && values.containsKey(overlay));
        return values.get(overlay);
    }

    public final void addListener(OverlayValueListener l)
    {
        if (l != null)
            listeners.add(l);
    }

    public final void removeListener(OverlayValueListener l)
    {
        if (l != null)
            listeners.remove(l);
    }

    private void notifyListeners(FileLine overlay, double value)
    {
        // Listeners are always notified on the FX thread; setValue must be called there.
        FxThread.assertThread(true);

        for (OverlayValueListener l : listeners)
            l.valueChanged(overlay, value);
    }

    /**
     * Iterates the map's keys, whose order is not that of getIds.
     */
    @Override public final Iterator<FileLine> iterator() { return values.keySet().iterator(); }

    private final OverlayStore store;
    private final Map<FileLine, Double> values = Maps.newHashMap();
    private final Set<OverlayValueListener> listeners = Sets.newHashSet();
    private OverlayListener storeListener;
}
