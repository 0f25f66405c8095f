/*
 * Selects every cluster whose origin lies in the range spanned by the origins of two given cluster
 * indices. run checks each cluster's origin against that range and gathers matches in a sorted
 * set. It then executes a SelectIndicesTask through the session, which selects those lines along
 * with all of their cells. Indices must be non-negative when the task is built, and a dataset must
 * exist when it runs.
 */
package bratenia.ccma.sensitivity.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Task to select clusters by PPM range
 */
public final class SelectRangeTask extends BackgroundTask
  {

    // PRIVATE

    private final CustomizerController session;
    private final int fromIndex;
    private final int toIndex;

    // CONSTRUCTOR

    public SelectRangeTask (CustomizerController session, int fromIndex, int toIndex)
      {
        // Initialize ancestor
        super (true, false);

        // Check parameters
        Preconditions.checkNotNull (session);
        // Only the lower bound of each index is checked here.
        Preconditions.checkArgument (fromIndex > -1);
        Preconditions.checkArgument (toIndex > -1);

        // Save parameters
        this.session = session;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    // OVERRIDDEN BEHAVIOR OF BackgroundTask

    @Override
    public void run()
      {
        // Inherited behavior
        super.run();
        FxThread.assertThread (true);

        // Load cluster indices that fall in selection range
        Compound compound = session.getDocumentStore().getDataset();
        Preconditions.checkNotNull (compound);
        final Set<Integer> clusters = Sets.newTreeSet();
        final double minPos = compound.getClusterOrigin (fromIndex);
        final double maxPos = compound.getClusterOrigin (toIndex);
        // With origin 100.0 at fromIndex and 140.0 at toIndex, a cluster whose origin is 120.0 is
        // included.
        final DoubleRange pixelSelRange = new DoubleRange (minPos, maxPos);
        for (int f = 0, lim = compound.getClusterCount(); f < lim; f++)
          {
            final double origin = compound.getClusterOrigin (f);
            if (pixelSelRange.contains (origin))
                clusters.add (f);
          }

        // Select them
        final Command selector = new SelectIndicesTask (session, clusters);
        // SelectIndicesTask adds every peak of each matched cluster, so whole clusters are
        // selected.
        session.execute (selector);
      }

  } // end class SelectRangeTask
