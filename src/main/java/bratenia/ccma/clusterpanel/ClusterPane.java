package bratenia.ccma.clusterpanel;

import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Customizer panel showing the cluster list, the peak list and the information pane for the selection.
 * The panel is only visible while both a spectrum and a compound are loaded.
 */
public final class ClusterPane extends HBox
{
    private final CustomizerController host;
    private final ClusterListView clusterList;
    private final ClusterPeakListView peakList;
    private final ClusterInfoPane infoPane;
    private StateListener listener;

    public ClusterPane(final CustomizerController owner)
    {
        super(UiScale.scale(1.0));
        Preconditions.checkNotNull(owner);
        this.host = owner;
        peakList = new ClusterPeakListView(owner);
        clusterList = new ClusterListView(owner);
        infoPane = new ClusterInfoPane(owner);
        buildLayout();
        // Visibility is set once here from the current document state, because the listener
        // registered next only reacts to later changes.
        updateVisibility();
        registerListener();
    }

    /**
     * Removes the listeners of this pane and of its child views, as well as the context menu of the cluster list.
     *
     * After calling dispose(), this pane should not be used further.
     */
    public void dispose()
    {
        // Listeners are removed before the child views are torn down, so a spectrum or compound
        // change arriving during disposal no longer reaches updateVisibility.
        unregisterListener();
        // On the cluster list this call clears the context menu and detaches its selection,
        // document and compound listeners.
        clusterList.tearDown();
        peakList.dispose();
        // On the info pane this call unregisters its document and compound listeners.
        infoPane.dispose();
    }

    //listens for changes to spectrum and compound, and sets visibility to match
    private void registerListener()
    {
        final OverlayLinesCustomizer customizer = host.getDocumentStore();
        // The change kind is ignored: any spectrum or compound change re-evaluates both
        // conditions.
        listener = kind -> updateVisibility();
        customizer.addListener(listener, ChangeKind.SPECTRUM, Change.COMPOUND);
    }

    //removes this instance of peak pane from listeners
    private void unregisterListener()
    {
        host.getDocumentStore().removeListener(listener);
    }

    private void buildLayout()
    {
        //add labels
        final VBox clusterBox = new VBox(UiScale.scale(0.4), new Label(CustomizerMessages.peakPaneClustersLabelText$), clusterList);
        clusterBox.setAlignment(Pos.CENTER);
        final VBox peakBox = new VBox(UiScale.scale(0.4), new Label(CustomizerMessages.peakPanePeaksLabelText$), peakList);
        peakBox.setAlignment(Pos.CENTER);
        final Insets switchPadding = new Insets(UiScale.scale(0.35), 0, UiScale.scale(1.0), 0);
        //Add some padding
        HBox.setMargin(peakBox, switchPadding);
        // Both list columns get the same top and bottom margins so their labels and lists line up.
        HBox.setMargin(clusterBox, switchPadding);
        setPadding(new Insets(0, UiScale.scale(1.0), 0, UiScale.scale(1.0)));
        //Peak and Cluster lists should end up being a fixed size.
        //Only the info pane grows horizontally.
        HBox.setHgrow(infoPane, Priority.ALWAYS);
        getChildren().addAll(clusterBox, peakBox, infoPane);
    }

    //the pane is shown only while both a spectrum and a compound are present
    private void updateVisibility()
    {
        OverlayLinesCustomizer customizer = host.getDocumentStore();
        Compound compound = customizer.getDataset();

        // Hidden when either the settings (spectrum) or the dataset (compound) is null; visible
        // only when both are present.
        setVisible((customizer.getSettings() == null || compound == null) ? false : true);// NOPMD : Ternaries are highly readable.
    }
}
