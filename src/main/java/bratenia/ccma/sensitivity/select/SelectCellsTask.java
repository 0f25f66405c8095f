package bratenia.ccma.sensitivity.select;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Task to select cells in dataset
 */
public final class SelectCellsTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;
    /**
     * The caller's set is stored by reference.
     */
    private final Set<CellIndex> cells;

    // CONSTRUCTORS

    public SelectCellsTask (CustomizerController session, CellIndex cell)
      {
        // Delegate
        this (session, Sets.newHashSet (cell));

        // Check local parameters
        if (cell == null) throw new IllegalArgumentException();
    }

    /**
     * The single-cell constructor checks for a null cell only after delegating, and
     * Sets.newHashSet accepts null, so the check still happens.
     */
    public SelectCellsTask (CustomizerController session, Set<CellIndex> cells)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        if (session == null || cells == null) throw new IllegalArgumentException();

        // Save parameters
        this.session = session;
        this.cells = cells;
    }

    // OVERRIDDEN BEHAVIOR OF BackgroundTask

    @Override
    public void run()
      {
        // Inherited behavior
        super.run();
        FxThread.assertThread (true);

        // Get cell indices for selected cells and line IDs for corresponding clusters
        final OverlayLinesCustomizer dataset = session.getDocumentStore();
        final Set<CellIndex> selectedCells = Sets.newHashSet();
        final Set<Integer> clusterIndices = Sets.newTreeSet();
        // This is compared with the new clusters, so line IDs are only set when a new cluster
        // appears.
        final Set<Integer> priorIndices = dataset.getSelectedLineIds();
        boolean selectionChanged = false;
        for (CellIndex ind : cells)
          {
            final Integer lineId = ind.getClusterIndex();
            selectedCells.add (ind);
            clusterIndices.add (lineId);
            // If the new cells cover only a subset of the previously selected clusters, the line
            // selection is left as it was.
            if (!priorIndices.contains (lineId))
              selectionChanged = true;
          }

        // If line selection has changed, update line selection
        if (selectionChanged)
            dataset.setSelectedLineIds (clusterIndices);

        // Update cell selection
        dataset.setSelectedClusters (selectedCells);
      }

  } // end class SelectCellsTask
