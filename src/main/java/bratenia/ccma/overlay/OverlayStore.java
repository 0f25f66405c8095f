package bratenia.ccma.overlay;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds information about overlays added to a Profile module and notifies
 * registered Overlay Listeners when overlays are added or removed
 *
 */
public class OverlayStore implements Iterable<FileLine> {

    private final Map<FileLine, String> names = Maps.newHashMap();
    private final Map<FileLine, Spectrum2> spectra = Maps.newHashMap();
    private final Map<FileLine, Path> paths = Maps.newHashMap();

    private final Map<FileLine, SpectrumOverlayTask.OverlayType> types = Maps.newHashMap();

    private final Map<FileLine, DoubleRange[]> primarySpectra = Maps.newHashMap();
    private final Map<FileLine, DoubleRange[]> secondarySpectra = Maps.newHashMap();

    private final Map<FileLine, Double> ratios = Maps.newHashMap();

    private final Set<OverlayListener> listeners = Sets.newHashSet();
    private int nextId = 0;

    /**
     * Constructs new instance of OverlayStore
     */
    public OverlayStore() {
        // The store is used through FxThread-asserting methods; add and notifications must run on
        // the FX thread.
        assert this.spectra != null;
    }

    /**
     * removes all, clears maps and sets, etc
     */
    public void clear() {
        this.removeAll();

        assert this.spectra.isEmpty() && this.names.isEmpty() && this.ratios
                .isEmpty();

        // Listeners are dropped only after removeAll, so they still get a removal notice for each
        // overlay.
        this.listeners.clear();
    }

    // ******* Data Searches ******** //
    /**
     * Adds an overlay
     *
     * @param name
     *            added
     * @param overlay
     *            added
     * @param file associated with overlay
     * @param initOverlayType
     * @param initPrimarySpectra in ppm
     * @param initSecondarySpectra in ppm
     * @param initRatio
     * @return new overlay id
     */
    public final FileLine add(final String name,
                              final Spectrum2 overlay,
                              final Path file,
                              final SpectrumOverlayTask.OverlayType initOverlayType,
                              final DoubleRange[] initPrimarySpectra,
                              final DoubleRange[] initSecondarySpectra,
                              final double initRatio) {
        FxThread.assertThread(true);

        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(overlay);

        // Ids only ever increase and are never reused, even after a removal.
        final FileLine id = new FileLine(nextId++);

        if (this.contains(id)) {
            throw new IllegalStateException("something is horribly wrong");
        }

        this.spectra.put(id, overlay);
        this.names.put(id, name);
        this.paths.put(id, file);
        this.ratios.put(id, initRatio);

        assert this.names.size() == this.spectra.size()
                && this.names.size() == this.paths.size()
                && this.ratios.size() == this.names.size();

        // Types and regions are kept beside the core maps; region entries may be null.
        this.types.put(id, initOverlayType);

        this.primarySpectra.put(id, initPrimarySpectra);
        this.secondarySpectra.put(id, initSecondarySpectra);

        // Listeners are notified after every map is filled, so they may read any property of the
        // new id.
        this.notifyAdded(id, name, overlay, file);

        return id;
    }

    /**
     * Removes overlay
     *
     * @param id id of overlay
     */
    public final void remove(final FileLine id) {
        if (id != null && this.contains(id)) {
            this.spectra.remove(id);
            this.names.remove(id);
            this.paths.remove(id);
            this.ratios.remove(id);
            this.types.remove(id);
            this.primarySpectra.remove(id);
            this.secondarySpectra.remove(id);

            // Notified after removal, so contains(id) is already false inside overlayRemoved.
            this.notifyRemoved(id);
        }
    }

    /**
     * removes all from list
     */
    public final void removeAll() {
        // ids() returns a copy, so removing while looping is allowed.
        for (final FileLine id : this.ids()) {
            this.remove(id);
        }
    }

    /**
     * checks if overlay id already exists
     *
     * @param id
     * @return true if id exists
     */
    public final boolean contains(final FileLine id) {
        boolean result = false;

        if (id != null) {
            assert this.spectra.containsKey(id) == this.names
                    .containsKey(id);
            assert this.spectra.containsKey(id) == this.paths
                    .containsKey(id);
            assert this.spectra.containsKey(id) == this.ratios
                    .containsKey(id);
            assert this.spectra.containsKey(id) == this.types
                    .containsKey(id);

            result = this.spectra.containsKey(id);
        }
        return result;
    }

    /**
     * Returns the number of overlays
     *
     * @return number of overlays
     */
    public final int size() {
        assert this.spectra.size() == this.names.size();
        assert this.names.size() == this.paths.size();
        assert this.paths.size() == this.ratios.size();
        assert this.paths.size() == this.types.size();

        return this.spectra.size();
    }

    /**
     * Returns the set of added overlays
     *
     * @return ids
     */
    public final SortedSet<FileLine> ids() {
        assert this.spectra.size() == this.names.size();

        // A new sorted copy each time, so callers may change the store while iterating it.
        return new TreeSet<FileLine>(this.spectra.keySet());
    }

    /**
     * Returns the name associated with the overlay id
     *
     * @param id of overlay
     * @return name
     */
    public final String getName(final FileLine id) {
        Preconditions.checkArgument(id != null && this.names.containsKey(id));

        return this.names.get(id);
    }

    /**
     * Returns the overlay associated with the overlay id
     *
     * @param id
     * @return overlay
     */
    public final Spectrum2 getSpectrum(final FileLine id) {
        Preconditions
                .checkArgument(id != null && this.spectra.containsKey(id));

        return this.spectra.get(id);
    }

    /**
     * Returns the scaling ration of the associated overlay
     *
     * @param id
     * @return ratio
     */
    public final double getRatio(final FileLine id) {
        Preconditions
                .checkArgument(id != null && this.ratios.containsKey(id));

        return this.ratios.get(id);
    }

    /**
     * Sets the scaling ratio of the associated overlay
     *
     * @param id
     * @param initRatio
     */
    public void setRatio(final FileLine id, final double initRatio) {
        Preconditions
                .checkArgument(id != null && this.ratios.containsKey(id));

        this.ratios.put(id, initRatio);
    }

    /**
     *
     * @param id
     * @return file associated with overlay.
     */
    public final Path getPath(final FileLine id) {
        Preconditions.checkArgument(id != null && this.paths.containsKey(id));

        return this.paths.get(id);
    }

    /**
     * @param id for primarySpectra
     * @return primarySpectra
     */
    public final DoubleRange[] getPrimarySpectra(final FileLine id) {
        Preconditions.checkArgument(
                  id != null && this.primarySpectra.containsKey(id));

        return this.primarySpectra.get(id);
    }

    /**
     * @param id for secondarySpectra
     * @return secondarySpectra
     */
    public final DoubleRange[] getSecondarySpectra(final FileLine id) {
        Preconditions.checkArgument(
                     id != null && this.secondarySpectra.containsKey(id));

        return this.secondarySpectra.get(id);
    }

    /**
     * @param id for overlaytype
     * @return overlayType
     */
    public final SpectrumOverlayTask.OverlayType getType(final FileLine id) {
        Preconditions.checkArgument(id != null && this.types.containsKey(id));

        return this.types.get(id);
    }

    // ******* Listener ******** //
    /**
     * adds an overlayListener for the OverlayStore
     *
     * @param listener
     */
    public final void addListener(final OverlayListener listener) {
        if (listener != null) {
            // A set, so adding the same listener twice keeps only one registration.
            this.listeners.add(listener);
        }
    }

    /**
     * Removes the listener from this data. No-op if the listener is null or not
     * registered
     *
     * @param listener
     */
    public final void removeListener(final OverlayListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notifies all listeners of the added spectrum
     *
     * @param id
     * @param name
     * @param specData
     * @param file
     */
    private void notifyAdded(final FileLine id,
                             final String name,
                             final Spectrum2 specData,
                             final Path file) {
        FxThread.assertThread(true);

        assert !StringUtils2.isBlank(name) && specData != null
                && this.contains(id);

        for (final OverlayListener listener : this.listeners) {
            listener.overlayAdded(id, name, specData, file);
        }
    }

    /**
     * Notifies all listeners of an overlay being removed from this model
     *
     * @param id
     */
    private void notifyRemoved(final FileLine id) {
        FxThread.assertThread(true);

        assert !this.contains(id);

        for (final OverlayListener listener : this.listeners) {
            listener.overlayRemoved(id);
        }
    }

    /**
     * Returns an iterator over the ids
     *
     * @return iterator
     */
    @Override
    public Iterator<FileLine> iterator() {
        // A live view over a hash map, in no fixed order; removing overlays while iterating it
        // will fail.
        return this.names.keySet().iterator();
    }
}
