package bratenia.ccma.sensitivity.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Task to select clusters in dataset
 */
public final class SelectIndicesTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;
    /**
     * This set is used as given; a null set is not rejected here and would fail when run iterates
     * over it.
     */
    private final Set<Integer> indices;

    // CONSTRUCTORS

    public SelectIndicesTask (CustomizerController session, int index)
      {
        // Delegate
        this (session, singletonSet (index));
      }

    public SelectIndicesTask (CustomizerController session, Set<Integer> indices)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        Preconditions.checkNotNull (session);

        // Save parameters
        this.session = session;
        // The caller's set is stored by reference, so later changes to it affect this task.
        this.indices = indices;
    }

    // OVERRIDDEN BEHAVIOR OF BackgroundTask

    @Override
    public void run()
      {
        // Inherited behavior
        super.run();
        // Selection state is changed only on the JavaFX thread.
        FxThread.assertThread (true);

        // Create selection sets
        final OverlayLinesCustomizer dataset = session.getDocumentStore();
        final Set<Integer> lineIds = Sets.newTreeSet();
        final Set<CellIndex> cells = Sets.newHashSet();
        final Compound compound = dataset.getDataset();
        // A compound is required when the task runs; every index must be a valid cluster index.
        Preconditions.checkNotNull (compound);
        // Selecting a cluster also selects every peak cell in that cluster.
        for (int i : indices)
          {
            // Add index to line IDs
            lineIds.add (i);

            // Add cells for cluster to cell set
            for (int p = 0, lim = ((PeakClusterSet) compound).getPeakCount (i); p < lim; p++)
              cells.add (new CellIndex (i, p));
          }

        // Select them
        dataset.setSelection (lineIds, cells);
      }

    // PRIVATE

    // Constructs a set with a single element
   private static final Set<Integer> singletonSet (int index)
      {
        // Create set
        final Set<Integer> set = Sets.newTreeSet();

        // Add index
        set.add (index);

        // Return result
        return set;
      }

  } // end class SelectIndicesTask
