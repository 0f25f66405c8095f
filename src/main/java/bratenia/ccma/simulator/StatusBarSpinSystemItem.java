package bratenia.ccma.simulator;

import bratenia.ccma.graph.canvas.GraphStatusBar;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

import com.google.common.base.Preconditions;

import javafx.scene.control.Label;

/**
 * The 'Spin System' status bar item that displays the current selected spin system by index.
 */
final class StatusBarSpinSystemItem extends GraphStatusBar {
	/**
	 * Created first and inserted at index 0 so the spin system number comes first in the item.
	 */
	private Label statusLabel = new Label ();

	private final Simulator simulation;
	private StateListener simulationListener;


	StatusBarSpinSystemItem (final Simulator simulation) {
		super (simulation);
		
		Preconditions.checkNotNull (simulation);
		this.simulation = simulation;

		// Size the label using a sample spin system number
		fitLabelWidth (statusLabel, SimulatorMessages.printf (SimulatorMessages.statusBarSpinSysText$, 99));
		// The width is reserved for a two-digit index, 99, so numbers up to that size do not shift
		// the bar.
		getNodes ().add (0, statusLabel);

		attachListeners ();
	}


	@Override
	public void dispose () {
		// Detach first so the listener does not fire on the model while the item is disposed.
		detachListeners ();

		super.dispose ();
	}

	private void attachListeners () {
		// Drops any earlier listener so repeated calls do not register two.
		detachListeners ();

		// Only changes to the simulation or the selected spin system refresh the label.
		simulationListener = state -> updateSpinSystemLabel ();
		simulation.getModel ().
			addStateListener (simulationListener, SimulationOverlay.ChangeKind.SIMULATION, SimulationOverlay.ChangeKind.SELECTED_SPINSYS);
	}

	private void detachListeners () {
		simulation.getModel ().removeStateListener (simulationListener);
	}

	/**
	 * Shows the index of the selected spin system, or nothing when no spin system is selected.
	 */
	private void updateSpinSystemLabel () {
		final SimulationOverlay model = simulation.getModel ();
		final BoundedSpinSystemCollection spinSystem = model.getSpinSystem ();
		final int selectedSpinSystemIndex = model.getSelectedSpinSystemIndex ();

		// -1 means no spin system is selected; the label is then left empty but still holds its
		// reserved width.
		if ((spinSystem != null) && (selectedSpinSystemIndex != -1))
			statusLabel.setText (SimulatorMessages.printf (SimulatorMessages.statusBarSpinSysText$, selectedSpinSystemIndex));
		else
			statusLabel.setText ("");
	}
}
