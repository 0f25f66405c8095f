package bratenia.ccma.widget;

import com.google.common.base.Preconditions;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

/**
 * Holds the widgets that are in a WidgetPane, and partitions them between
 * a set of un-pinned widgets and a set of pinned widgets.
 */
class PartitionedWidgets {
	// All Widgets that are currently displayed.
	private ObservableSet<Widget> allWidgets ;
	// Widgets that are not pinned.
	private ObservableSet<Widget> firstSet;
	// Widgets that are pinned.
	private ObservableSet<Widget> secondSet;

	/**
	 * Creates a partitioned set of widgets.
	 *
	 * @param firstSet The set that will receive the widgets
	 * that are not pinned.
	 * @param secondSet The set that will receive the widgets
	 * that are pinned.
	 *
	 * @throws IllegalArgumentException if either set
	 * is not empty.
	 */
	public PartitionedWidgets(ObservableSet<Widget> firstSet, ObservableSet<Widget> secondSet) {
		Preconditions.checkArgument(secondSet.isEmpty());
		Preconditions.checkArgument(firstSet.isEmpty());
		this.allWidgets = FXCollections.observableSet();
		this.firstSet = firstSet;
		this.secondSet = secondSet;

		// Keep the two sets in step with this set.
		allWidgets.addListener((SetChangeListener<Widget>) change -> {
			// The removal is handled before the addition, so a change that carries both never
			// leaves a widget in two sets.
			if (change.wasRemoved()) {
				Widget widget = change.getElementRemoved();
				// Remove this widget from both sets.
				secondSet.remove(widget);
				firstSet.remove(widget);
			}

			if (change.wasAdded()) {
				Widget widget = change.getElementAdded();

				// Pinned widgets go to the second set, all others to the first.
				if (widget.isPinned()) {
					assert !secondSet.contains(widget);
					secondSet.add(widget);
				} else {
					assert !firstSet.contains(widget);
					firstSet.add(widget);
				}
			}
		});
	}

	/**
	 * @return The non-null set of all widgets. Widgets should
	 * be added and removed using this collection.
	 */
	public ObservableSet<Widget> getAll() {
		return allWidgets;
	}
}
