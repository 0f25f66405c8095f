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
 * Task to select all clusters in compound
 */
public final class SelectAllTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;

    // CONSTRUCTOR

    public SelectAllTask (CustomizerController session)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        Preconditions.checkNotNull (session);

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

        // Get dataset
        final OverlayLinesCustomizer dataset = session.getDocumentStore();
        final Compound compound = dataset.getDataset();
        // Line IDs are kept in a sorted set; with no compound, both sets stay empty and the
        // selection is cleared.
        final Set<Integer> lineIds = Sets.newTreeSet();
        final Set<CellIndex> cells = Sets.newHashSet();

        // Create cell index sets for all clusters in dataset
        if (compound != null)
          {
            // Add all clusters to selection set
            for (int f = 0, lim = compound.getClusterCount(); f < lim; f++)
                lineIds.add (f);

            // Add all cells in all clusters to selection set
            for (int f : lineIds)
                for (int p = 0, lim = ((PeakClusterSet) compound).getPeakCount(f); p < lim; p++)
                  cells.add (new CellIndex (f, p));
          }

        // Select them
        dataset.setSelection (lineIds, cells);
      }

  } // end class SelectAllTask
