/*
 * Selects or deselects a whole peak: its line id together with every cluster of that peak. The
 * constructor requires an existing dataset that contains the peak. run treats the peak as selected
 * only when its line id and all its clusters are selected. It then either clears them all or adds
 * them all, and applies both sets in one setSelection call.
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
class TogglePeakSelectionAction
	extends BackgroundTask
{
	//----------------------------------------------------------------------
	// INSTANCE FIELDS
	//----------------------------------------------------------------------

	private final CustomizerController document;
	private final int peakIndex;

	//----------------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param document   the customizer document
	 * @param peakIndex  the peak being selected
	 */
	public TogglePeakSelectionAction(
	    final CustomizerController document, 
	    final int peakIndex)
	{
		super(true, false);

		//==============
		// Preconditions
		//==============

		Preconditions.checkNotNull(document);
		final Compound compound = document.getDocumentStore().getDataset();
		Preconditions.checkNotNull(compound);
		Preconditions.checkArgument(compound.containsPeak(peakIndex));

		//======
		// Logic
		//======

		this.document = document;
		this.peakIndex = peakIndex;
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

		if(compound == null)
		{
			// there is no compound; cancel
			setCancelled(true);
		}

		else
		{
			final Set<Integer> selectedLineIds = new TreeSet<>(state.getSelectedLineIds());
			final Set<CellIndex> selectedClusters = new HashSet<>(state.getSelectedClusters());
			
			final int peakCount = ((PeakClusterSet) compound).getPeakCount(peakIndex);

			// The flag starts from line-id membership and is forced to false by any unselected
			// cluster, so a partly selected peak counts as unselected.
			boolean selected = selectedLineIds.contains(peakIndex);

			// determine whether all the clusters are selected
			for(int clusterIndex = 0; clusterIndex < peakCount; clusterIndex++)
			{
				if(!selectedClusters.contains(new CellIndex(peakIndex, clusterIndex)))
				{
					selected = false;
				}
			}

			// Example: peak 2 has three clusters, and its line id, (2,0) and (2,1) are selected.
			// selected ends false, so the else branch adds (2,2) and the peak becomes fully
			// selected. With zero clusters the result depends only on the line id.
			if(selected)
			{
				selectedLineIds.remove(peakIndex);

				for(int clusterIndex = 0; clusterIndex < peakCount; clusterIndex++)
				{
					selectedClusters.remove(new CellIndex(peakIndex, clusterIndex));
				}
			}
			else
			{
				selectedLineIds.add(peakIndex);

				for(int clusterIndex = 0; clusterIndex < peakCount; clusterIndex++)
				{
					selectedClusters.add(new CellIndex(peakIndex, clusterIndex));
				}
			}

			// Both sets go to the state in one call, unlike the cluster toggle, which sets them
			// one after the other.
			state.setSelection(selectedLineIds, selectedClusters);
		}
	}
}
