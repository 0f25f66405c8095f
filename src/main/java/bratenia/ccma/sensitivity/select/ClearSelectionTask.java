package bratenia.ccma.sensitivity.select;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import java.util.Set;

/**
 * Task to clear cluster and line selection in dataset
 */
public final class ClearSelectionTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;

    // CONSTRUCTOR

    public ClearSelectionTask (CustomizerController session)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        if (session == null) throw new IllegalArgumentException();

        // Save parameters
        this.session = session;
    }

    // OVERRIDDEN BEHAVIOR OF BackgroundTask

    @Override
    public void run()
      {
        // Inherited behavior
        super.run();
        // Selection state is changed only on the JavaFX thread.
        FxThread.assertThread (true);

        // Clear any prior selection
        final OverlayLinesCustomizer dataset = session.getDocumentStore();
        // When there is no dataset or nothing is selected, the task finishes right away.
        if (dataset.getDataset() == null)
            setCancelled (true);
        else if (!dataset.getSelectedLineIds().isEmpty()
                ||  !dataset.getSelectedClusters().isEmpty())
          {
            // Clusters are cleared before line IDs, and null is passed to mean an empty selection.
            dataset.setSelectedClusters ((Set<CellIndex>) null);
            dataset.setSelectedLineIds ((Set<Integer>) null);
          }
        else
            setCancelled (true);
      }

  } // end class ClearSelectionTask
