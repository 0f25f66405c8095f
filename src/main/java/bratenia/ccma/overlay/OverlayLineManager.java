/*
 * Keeps one OverlayLine widget per overlay key on a graph canvas. Store add and remove events call
 * syncOverlayLines. That method compares the map's keys with the store's ids, disposes lines whose
 * keys left and creates lines for new keys, and requests layout only if something changed. Map and
 * widget changes assert the FX thread. getSeries appends each overlay spectrum to the base series
 * list, and dispose removes and disposes every line before detaching the store listener.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverlayLineManager extends GraphCanvas
{
    private final Component model;

    /**
     * The map and the canvas widget list must hold the same lines; addLine and removeLine change
     * both together.
     */
    private final Map<FileLine, OverlayLine> overlayLines = Maps.newHashMap();
    /**
     * Built on the first sync and reused by later calls.
     */
    private Callback2 updateTask = null;
    private OverlayListener overlayListener;

    /**
     * Constructs a new overlay line manager.
     * @param model The model whose overlays this view will display
     */
    public OverlayLineManager(final Component model)
    {
        super(model);
        Preconditions.checkNotNull(model);
        this.model = model;
        registerListeners();
        syncOverlayLines();
    }

    @Override
    public void dispose()
    {
        clearLines();
        unregisterListeners();
        super.dispose();
    }

    /**
     * Registers a listener that updates the lines when overlays change.
     */
    private void registerListeners()
    {
        overlayListener =
            new DataSetAdapter()
            {
                @Override
                public void overlayAdded(FileLine dataset, String tag, Spectrum2 spectrum, Path path)
                {
                    syncOverlayLines();
                }

                @Override
                public void overlayRemoved(FileLine dataset)
                {
                    syncOverlayLines();
                }
            };
        model.getOverlayCommand().getOverlayStore().addListener(overlayListener);
    }

    /**
     * Remove the listeners added during registerListeners.
     */
    private void unregisterListeners()
    {
        model.getOverlayCommand().getOverlayStore().removeListener(overlayListener);
    }

    /**
     * Schedules a task that adds and removes lines to match the currently loaded overlays.
     */
    private void syncOverlayLines()
    {
        FxThread.assertThread(true);
        if (updateTask == null)
        {
            updateTask =
                new Callback2()
                {
                    @Override
                    public void call()
                    {
                        boolean changed = false;
                        final Set<FileLine> currentIds = model.getOverlayCommand().getOverlayStore().ids();
                        // The copy is needed because removeLine changes the map inside the first
                        // loop; previous {A, B} and current {B, C} remove A and then add C.
                        final Set<FileLine> previousIds = new HashSet<>(overlayLines.keySet());
                        for (FileLine datasetId : previousIds)
                        {
                            if (!currentIds.contains(datasetId))
                            {
                                removeLine(datasetId);
                                changed = true;
                            }
                        }

                        for (FileLine datasetId : currentIds)
                        {
                            if (!previousIds.contains(datasetId))
                            {
                                addLine(datasetId);
                                changed = true;
                            }
                        }
                        // Layout is requested only when at least one line was added or removed.
                        if (changed)
                        {
                            requestLayout();
                        }
                    }
                };
        }
        updateTask.invoke();
    }

    /**
     * Add a new overlay line to this OverlayLineManager. Used internally during data load notifications.
     * @param   datasetId   the key of the line to add
     */
    private void addLine(FileLine datasetId)
    {
        FxThread.assertThread(true);
        Preconditions.checkArgument(datasetId != null);
        // A key that already has a line is rejected, so one key never gets two widgets.
        Preconditions.checkArgument(!overlayLines.containsKey(datasetId));
        OverlayLine line = new OverlayLine(model, datasetId);
        overlayLines.put(datasetId, line);
        getWidgets().add(line);
    }

    /**
     * Removes an overlay line from this OverlayLineManager. Used during the unload update task.
     * @param   datasetId   the key of the line to remove
     */
    private void removeLine(FileLine datasetId)
    {
        FxThread.assertThread(true);
        OverlayLine line = overlayLines.get(datasetId);
        assert(line != null) : "line should be there to remove!";
        // The line leaves the canvas and the map before dispose removes its listeners.
        getWidgets().remove(line);
        overlayLines.remove(datasetId);
        line.dispose();
    }

    /**
     * Remove all lines from the OverlayLineManager
     */
    private void clearLines()
    {
        // Iterates over a copy because removeLine deletes from the map being walked.
        for (FileLine datasetId : ImmutableSet.copyOf(overlayLines.keySet()))
        {
            removeLine(datasetId);
        }
        assert overlayLines.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    protected List<Spectrum2> getSeries()
    {
        final List<Spectrum2> series = super.getSeries();
        // Guards calls made before the field is assigned, such as from the super constructor.
        if (model != null)
        {
            OverlayStore store = model.getOverlayCommand().getOverlayStore();
            for (FileLine dataset : store)
            {
                Spectrum2 spectrum = store.getSpectrum(dataset);
                assert spectrum != null;
                series.add(spectrum);
            }
        }
        return series;
    }
}
