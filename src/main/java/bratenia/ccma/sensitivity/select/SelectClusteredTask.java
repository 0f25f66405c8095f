package bratenia.ccma.sensitivity.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Task to select clusters with peaks inside the dataset's PPM range
 */
public final class SelectClusteredTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;

    // CONSTRUCTOR

    public SelectClusteredTask (CustomizerController session)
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
        FxThread.assertThread (true);

        // Get dataset parameters
        final OverlayLinesCustomizer dataset = session.getDocumentStore();
        // The range is taken in PPM units, and a range that is a single point makes the task
        // finish with no change.
        final DoubleRange selRange = dataset.getRangeIn (Unit.PPM);
        final Set<Integer> lineIds = Sets.newTreeSet();
        final Set<CellIndex> sharedCells = Sets.newHashSet();
        final Compound compound = dataset.getDataset();
        // In CLUSTER mode, any overlap selects the whole cluster; otherwise only the peaks inside
        // the range are selected.
        final boolean selectionAll = (dataset.getSelectionMode() == OverlayLinesCustomizer.SelectionMode2.CLUSTER);

        // If dataset present and range is not a single point,
        if (compound != null && !selRange.isPoint())
          {
            // For each cluster that overlaps with selRange,
            for (int f = 0; f < compound.getClusterCount(); f++)
              {
                // Create cell index set for cluster
                final int peakRange = ((PeakClusterSet) compound).getPeakCount (f);
                // A fresh set for each cluster, so the check for overlap below applies to this
                // cluster alone.
                final Set<CellIndex> cells = Sets.newHashSet();

                // For each peak in cluster,
                for (int p = 0; p < peakRange; p++)
                  {
                    // If peak position lies in selRange,
                    if (selRange.contains (compound.positionValue (f, p)))

                        // Bookmark its cell index
                        cells.add (new CellIndex (f, p));
                  }

                // If some of cluster overlaps with range,
                 if (cells.size() > 0)
                  {
                    // If selection mode calls for adding entire cluster,
                    if (selectionAll)
                        // For each cell in cluster,
                        for (int p = 0; p < peakRange; p++)

                            // Add to set
                            cells.add (new CellIndex (f, p));

                    // Add line ID and this cluster's cell indices to selection
                    lineIds.add (f);
                    // Only clusters with at least one peak in the range contribute a line ID and
                    // cells.
                    sharedCells.addAll (cells);
                  }
              }

            // Save selection
            dataset.setSelectedLineIds (lineIds);
            // When no cluster overlaps, both selections are set to empty sets rather than left as
            // they were.
            dataset.setSelectedClusters (sharedCells);
          }

        // Nothing to find
        else setCancelled (true);
      }

  } // end class SelectClusteredTask
