/*
 * Adds or removes one peak cluster from the customizer selection and keeps the selected line ids
 * consistent with it. A peak's line id stays selected while at least one of its clusters is
 * selected. The constructor checks that the dataset exists and contains the cluster. run edits
 * copies of both selection sets and writes them back at the end.
 */
package bratenia.ccma.b.b.a.action;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final
class ToggleClusterSelectionAction
	extends BackgroundTask
{
	//----------------------------------------------------------------------
	// INSTANCE FIELDS
	//----------------------------------------------------------------------

	private final CustomizerController document;
	private final CellIndex clusterPeak;

	//----------------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param document     the document
	 * @param clusterPeak  the cluster to toggle
	 */
	public ToggleClusterSelectionAction(
			final CustomizerController document, 
			final CellIndex clusterPeak)
	{
		super(true, false);

		//==============
		// Preconditions
		//==============

		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(clusterPeak);
		final Compound compound = document.getDocumentStore().getDataset();
		Preconditions.checkNotNull(compound);
		// The cluster must belong to the current dataset when the action is built; otherwise Guava
		// throws IllegalArgumentException.
		Preconditions.checkArgument(compound.containsCluster(clusterPeak));

		//======
		// Logic
		//======

		this.document = document;
		this.clusterPeak = clusterPeak;
	}

	//----------------------------------------------------------------------
	// IMPLEMENTATION - BackgroundTask
	//----------------------------------------------------------------------

	@Override
	public void 
	run()
	{
		//----------------
		// Ensure FX thread
		//----------------

		super.run();
		FxThread.assertThread(true);

		//======
		// Logic
		//======

		final OverlayLinesCustomizer state = document.getDocumentStore();
		final Compound compound = state.getDataset();

		// The dataset can be gone by the time the task runs, so it is checked again here.
		if(compound == null)
		{
			// there is no compound; cancel
			setCancelled(true);
		}

		else
		{
			// Copies are edited so that the state's own sets change only through the two setters
			// at the end.
			final Set<Integer> _selectedLineIds = new TreeSet<>(state.getSelectedLineIds());
			final Set<CellIndex> _selectedClusters = new HashSet<>(state.getSelectedClusters());
			final int peakTrueIndex = clusterPeak.getPeakIndex();
			// The dataset is cast to PeakClusterSet to read how many clusters this peak has; a
			// dataset of another type would throw ClassCastException.
			final int peakCount = ((PeakClusterSet) compound).getPeakCount(peakTrueIndex);

			if(_selectedClusters.contains(clusterPeak))
			{
				_selectedClusters.remove(clusterPeak);
				boolean allClustersOfPeakDeselected = true;
				
				for(int clusterIndex = 0; clusterIndex < peakCount &&
						allClustersOfPeakDeselected; clusterIndex++) {
					if(_selectedClusters.contains(new CellIndex(peakTrueIndex, clusterIndex))) {
						allClustersOfPeakDeselected = false;
					}
				}
				
				if(allClustersOfPeakDeselected)	{
					_selectedLineIds.remove(peakTrueIndex);
				}
			}
			else
			{
				_selectedClusters.add(clusterPeak);

				if (!_selectedLineIds.contains(peakTrueIndex)) {
					_selectedLineIds.add(peakTrueIndex);
				}
			}

			state.setSelectedLineIds(_selectedLineIds);
			state.setSelectedClusters(_selectedClusters);
		}
	}
}
