/*
 * Dialog that lets the user choose one snapshot from a combo box filled from a flat list of
 * alternating IDs and labels. The combo box is built and filled through FxThread.runNowOrWait in
 * the constructor and later placed in the content pane. Pressing OK yields the selected item's ID
 * as the result, and any other button yields null.
 */
package bratenia.ccma.albumfile;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

final public class SelectSnapshotDialog extends ButtonDialog<Integer>
{

	private ComboBox<ComboItem> comboBox;
	
	private class ComboItem
	{
		private final int id;		
		private final String label;
		ComboItem(int id, String label)
		{
			this.id = id;
			this.label = label;
		}
		final int getId()
		{
			return id;
		}
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	public SelectSnapshotDialog(CustomizerController parent, final List<Object> snapshots) {
		super(parent.getFrame(), CommonMessages.selectSnapshotDialogTitle$, null, true, true);
		FxThread.runNowOrWait(new Runnable()
		{
			@Override
			public void run()
			{
				comboBox = new ComboBox<>();
				populateItems(snapshots);
			}
		});
	}
	
	// The list alternates snapshot IDs and their display labels
	private void populateItems(List<Object> snapIDs)
	{
		// The list must be non-null, non-empty and of even length; for example [3, "A", 7, "B"]
		// gives two items with IDs 3 and 7.
		Preconditions.checkNotNull(snapIDs);
		Preconditions.checkArgument(snapIDs.size()>0);
		Preconditions.checkArgument(snapIDs.size()%2==0);
		
		List<ComboItem> items = comboBox.getItems();
		items.clear();
		for(int i = 0; i < snapIDs.size(); i+=2)
		{
			// Even slots must hold Integer and odd slots String, or the casts throw
			// ClassCastException.
			ComboItem comboItem = new ComboItem((int)snapIDs.get(i), (String)snapIDs.get(i+1));
			items.add(comboItem);
		}
		
		// The first item is selected up front, so OK has a value to read without any user choice.
		comboBox.setValue(items.get(0));
	}
	
	@Override
	protected Region buildContent()
	{
		BorderPane pane = new BorderPane();
		Label label = new Label(CommonMessages.selectSnapshotDialogLabelText$);
		label.setAlignment(Pos.CENTER);
		BorderPane.setMargin(label, new Insets(UiScale.scale(1.0d/2.0d), 
					UiScale.scale(1.0d), UiScale.scale(1.5d), UiScale.scale(1.0d)));
		pane.setTop(label);
		pane.setCenter(comboBox);
		getOkButton().setText(CommonMessages.selectSnapshotDialogOKButtonText$);
		getButtonBar().setVisible(false);
		return pane;
	}

	@Override
	protected void onButtonPressed(ButtonBase button)
	{
		if(button == getOkButton())
		{
			// OK closes with close(false) and the selected ID, while any other button closes with
			// close(true) and a null result.
			setResult(comboBox.getValue().getId());
			close(false);
		}
		else
		{
			setResult(null);
			close(true);
		}
	}

	@Override
	protected void cleanup()
	{
		comboBox.getItems().clear();
		super.cleanup();
	}
}
