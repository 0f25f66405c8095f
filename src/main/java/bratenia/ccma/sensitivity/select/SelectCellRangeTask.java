/*
 * Selects every peak cell whose position falls in the range spanned by the positions of two given
 * cells. run reads both endpoint positions from the compound and scans each peak of each cluster,
 * collecting matching cell indices. It then hands that set to a SelectCellsTask executed through
 * the session, which updates both the line and cell selection. A dataset must be present both when
 * the task is built and when it runs, and run must execute on the JavaFX thread.
 */
package bratenia.ccma.sensitivity.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Task to select cluster cells whose positions lie between those of two given cells
 */
public final class SelectCellRangeTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;
    /**
     * Endpoint cells whose positions bound the selection range.
     */
    private final CellIndex fromCell;
    private final CellIndex toCell;

    // CONSTRUCTOR

    public SelectCellRangeTask (CustomizerController session, CellIndex fromCell, CellIndex toCell)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        Preconditions.checkNotNull (session);
        Preconditions.checkNotNull (fromCell);
        Preconditions.checkNotNull (toCell);
        // Construction fails at once if no dataset is loaded.
        Preconditions.checkNotNull (session.getDocumentStore().getDataset());

        // Save parameters
        this.session = session;
        this.fromCell = fromCell;
        this.toCell = toCell;
    }

    // OVERRIDDEN BEHAVIOR OF BackgroundTask

    @Override
    public void run()
      {
        // Inherited behavior
        super.run();
        FxThread.assertThread (true);

        // Load cell indices that fall in selection range
        Compound compound = session.getDocumentStore().getDataset();
        // Rechecked here because run happens after construction.
        Preconditions.checkNotNull (compound);
        final double minPos = compound.getPosition (fromCell);
        final double maxPos = compound.getPosition (toCell);
        // Bounds come from the endpoint positions; with fromCell at 2.5 and toCell at 4.0, a peak
        // at 3.1 is selected and one at 4.6 is not.
        final DoubleRange pixelSelRange = new DoubleRange (minPos, maxPos);
        final Set<CellIndex> cells = Sets.newHashSet();
        for (int f = 0, flim = compound.getClusterCount(); f < flim; f++)
            for (int p = 0, plim = ((PeakClusterSet) compound).getPeakCount(f); p < plim; p++)
              {
                final double position = compound.positionValue (f, p);
                // Each peak is tested on its own, so a cluster can end up only partly selected.
                if (pixelSelRange.contains (position)) cells.add (new CellIndex (f, p));
              }

        // Select them
        final Command selectTask = new SelectCellsTask (session, cells);
        // Selection goes through a SelectCellsTask run by the session rather than by setting the
        // dataset directly.
        session.execute (selectTask);
      }

  } // end class SelectCellRangeTask
