package bratenia.ccma.sidebar;

import static bratenia.ccma.ui.input.UiScale.SCALE;
import static bratenia.ccma.ui.input.UiScale.scale;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.window.OverlayPane;
import bratenia.ccma.ui.window.TrackingScene;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.SortedMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Provides a ComboBox for selecting the current side panel, which shows the selected panel below it.
 */
public final class PanelSelector extends Region
{
    /** Minimum width of this control. */
    private static final double MIN_WIDTH = scale(16.666);

    /** Preferred width of this control. */
    private static final double PREFERRED_WIDTH = scale(20.417);

    /**
     * Creates a new {@code PanelSelector}.
     */
    public PanelSelector()
    {
        // The layout is built first so the combo exists with its cells and skin before the
        // property is bound to it.
        this.buildLayout();

        /* Establish the data flow from the combo selector to this control's property, and vice-versa. */
        this.selectedPanel.bindBidirectional(this.panelSelector.valueProperty());
    }

    // ****************************************************************************************
    // * API
    // ****************************************************************************************

    /**
     * Get the list of side panels.
     * 
     * @return <code>SideBarItem[]</code>.
     */
    protected final SideBarItem[] getPanels()
    {
        // The array follows the sorted key order of the panel map.
        return panels.keySet().toArray(new SideBarItem[panels.size()]);
    }

    // ******************************************************************
    // * Lifecycle
    // ******************************************************************

    /**
     * Stores the id of the selected panel in the preferences, removes all children and panels and releases the binding
     * to the combo selector.
     */
    public void refresh()
    {
        // Only checked with assertions enabled; the null test below still guards the store when
        // they are off.
        assert this.selectedPanel.get() != null;
        
        // No key is known until selectPanelById has run, so nothing is stored before that.
        if(this.selectedPanelId != null)
        {
            if(this.selectedPanel.get() != null)
            {
                Prefs.setValue(this.selectedPanelId, this.selectedPanel.get().getId());
            }
        }
        
        /*
         * Clearing the children also removes the listeners from the children whose references are only
         * being kept by those listeners.
         */
        this.getChildren().clear();
        // Iterates over a copied array, because removePanel changes the map being walked.
        for(final SideBarItem panel: this.getPanels())
        {
            this.removePanel(panel);
        }

        // Unbinding last keeps the clearing of the selection during removal in step with the combo
        // value.
        this.selectedPanel.unbindBidirectional(this.panelSelector.valueProperty());
    }

    // ******************************************************************
    // * Helpers
    // ******************************************************************

    /**
     * Build the layout.
     */
    private void buildLayout()
    {
        /* Establish the size properties for the root pane. */
        this.setMinWidth(MIN_WIDTH);
        this.setPrefWidth(PREFERRED_WIDTH);
        this.setMaxWidth(Double.MAX_VALUE);

        /* Establish the combo selector, which is used to select the active panel. */
        this.panelSelector.setCellFactory(listView -> new PanelCell());
        this.panelSelector.setButtonCell(new PanelCell());
        // The combo may grow to 1.3 times the preferred width, about 26.5 scaled units, but no
        // wider.
        this.panelSelector.setMaxWidth(PREFERRED_WIDTH * 1.3);
        // The combo itself keeps focus while its skin children are made non-focusable below.
        this.panelSelector.setFocusTraversable(true);

        /* Establish the layout with the combo at the top of the border-container. */
        VBox topBox = new VBox(this.panelSelector);
        topBox.setStyle(
                "-fx-background-color: derive(-fx-color, -8%);" 
                + "-fx-border-width: 0 0 1 0;" 
                + "-fx-border-color: -fx-box-border;");
        topBox.setAlignment(Pos.CENTER);
        // The extra VBox wrapper holds the styled bar at the top of the border pane; panels go in
        // the center.
        this.layout.setTop(new VBox(topBox));
        this.getChildren().add(this.layout);
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutChildren()
    {
        List<Node> listEntries = this.getManagedChildren();
        double width = this.getWidth();
        double height = this.getHeight();
        Insets insets = this.getInsets();
        double top = insets.getTop();
        double right = insets.getRight();
        double left = insets.getLeft();
        double bottom = insets.getBottom();

        for(int i = 0, listEntriesSize = listEntries.size(); i < listEntriesSize; i++)
        {
            Node sibling = listEntries.get(i);
            double drawWidth = width - left - right;
            double drawHeight = height - top - bottom;
            // Each child is laid out over the whole inner area, with a baseline offset of half the
            // full height.
            double newHeight = height / 2.0;
            this.layoutInArea(sibling, left, top, drawWidth, drawHeight, newHeight, HPos.CENTER, VPos.CENTER);
        }
    }

    /**
     * Model object holding the selected panel.
     * 
     * @return <code>ObjectProperty&lt;SideBarItem&gt;</code>
     */
    protected final ObjectProperty<SideBarItem> selectedPanelProperty()
    {
        return this.selectedPanel;
    }

    /**
     * Add a side panel to the panel selector.
     * 
     * @param panel <code>SideBarItem</code> containing the panel to be added.
     * @param node <code>Node</code> containing the panels root node.
     */
    protected final void addPanel(SideBarItem panel, Node node)
    {
        checkNotNull(panel);
        checkNotNull(node);
        this.panels.put(panel, node);
        // The item list is rebuilt from the map after every add so the combo keeps the map's
        // sorted order.
        this.panelSelector.getItems().clear();
        this.panelSelector.getItems().addAll(this.panels.keySet());
    }

    /**
     * Remove a side panel from the panel selector.
     * 
     * @param panel <code>SideBarItem</code> containing the panel to be removed.
     */
    protected final void removePanel(SideBarItem panel)
    {   
        checkNotNull(panel, "received null panel!");
        
        // Unknown panels are ignored, so removing twice is harmless.
        if(this.panels.containsKey(panel))
        {
            this.panels.remove(panel);
            this.panelSelector.getItems().remove(panel);
            // Identity comparison: only the exact selected instance clears the selection, which
            // also empties the center.
            if(this.selectedPanel.get() == panel)
            {
                this.selectedPanelProperty().set(null);
            }
        }
    }

    /**
     * Select the panel whose id is stored in the preferences under the given key, or the default panel.
     * 
     * @param selectedPanelId <code>String</code> preference key holding the id of the panel to select.
     * @param defaultPanel <code>SideBarItem</code> selected when no stored panel matches.
     */
    void selectPanelById(String selectedPanelId, SideBarItem defaultPanel)
    {
        checkNotNull(selectedPanelId);
        checkNotNull(defaultPanel);

        // The key is kept so refresh can later store the selection under it.
        this.selectedPanelId = selectedPanelId;
        
        SideBarItem selectedPanel = null;
        for(SideBarItem panel: this.panels.keySet())
        {
            // The stored id is read again for every panel; the first panel whose id matches wins.
            if(panel.getId().equals(Prefs.getString(selectedPanelId)))
            {
                selectedPanel = panel;
                break;
            }
        }
        
        if(selectedPanel == null)
        {
            // The default is used only if it has been added; otherwise the selection becomes null
            // and no panel is shown.
            if(this.panels.containsKey(defaultPanel))
            {
                selectedPanel = defaultPanel;
            }
        }
        
        this.selectedPanel.set(selectedPanel);
    }

    // ******************************************************************
    // * Helper classes
    // ******************************************************************

    /**
     * Renderer class for panel entries in the combo-box.
     */
    private class PanelCell extends ListCell<SideBarItem>
    {
        // ****************************************************************************************
        // * Constructor
        // ****************************************************************************************

        /**
         * Create a PanelCell.
         */
        private PanelCell()
        {
            /* Establish the padding between the image and text. */
            this.setGraphicTextGap(scale(0.6));

            /* Establish the style for the text, noting that the graphic does not scale by FONT. */
            this.setStyle("-fx-font-size: 1.1em;");

            /* Turn off focus for this region. */
            this.icon.setFocusTraversable(false);
            // Cells stay out of focus traversal so keyboard focus remains on the combo.
            this.setFocusTraversable(false);

            /* Establish a blank placeholder image of the icon size. */
            this.setMinHeight(Double.NEGATIVE_INFINITY);
            // A blank image of 24 by 24 scaled pixels reserves the icon size, so height can be
            // measured before any real icon is known; at scale 1.5 it is 36 by 36.
            this.icon.setImage(
                    new WritableImage(((int) (24.0 * SCALE)), ((int) (24.0 * SCALE))));

            /* Compute the height of this cell by rendering the entire cell which includes icon and text. */
            Label label = new Label("test", this.icon);
            label.getStyleClass().add("list-cell");
            OverlayPane pane = new OverlayPane(label);
            // The scene is built only so CSS and layout can run on the detached pane.
            new TrackingScene(pane);
            pane.applyCss();
            pane.layout();
            // The measured height becomes this cell's preferred height.
            this.setPrefHeight(label.getHeight());
            // The label and icon are detached after measuring so the icon can become this cell's
            // graphic.
            pane.setContent(null);
            label.setGraphic(null);
        }

        /**
         * Show the panel's icon and title, or clear the cell when it is empty.
         * 
         * @param panel <code>SideBarItem</code> to show; may be null.
         * @param empty boolean, true if the cell is empty.
         */
        protected void updateCellItem(SideBarItem panel, boolean empty)
        {
            super.updateItem(panel, empty);
            // Empty and null items both show an empty icon and blank text, so reused cells never
            // keep an old panel.
            if(panel != null && !empty)
            {
                this.icon.setImage(panel.getIcon());
                this.setGraphic(this.icon);
                this.setText(panel.getTitle());
            }
            else
            {
                this.icon.setImage(null);
                // The graphic stays set even when empty so empty cells keep the reserved icon
                // width.
                this.setGraphic(this.icon);
                this.setText("");
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void updateItem(SideBarItem item, boolean empty)
        {
            // All updates are routed through updateCellItem, which calls the superclass first as
            // ListCell requires.
            this.updateCellItem(item, empty);
        }

        // ****************************************************************************************
        // * Attributes
        // ****************************************************************************************

        /** Icon shown in the cell. */
        private ImageView icon = new ImageView();
    }

    // ******************************************************************
    // * Content
    // ******************************************************************

    /** Preference key under which the id of the selected panel is stored. */
    private String selectedPanelId = null;

    /** <code>BorderPane</code> holding the combobox and panels. */
    private final BorderPane layout = new BorderPane();

    /** <code>SortedMap&lt;SideBarItem, Node&gt;</code> containing all of the panels. */
    private final SortedMap<SideBarItem, Node> panels = Maps.newTreeMap();

    /** <code>ObjectProperty&lt;SideBarItem&gt;</code> holding the currently selected panel. */
    private ObjectProperty<SideBarItem> selectedPanel = new SimpleObjectProperty<SideBarItem>()
    {
        /** {@inheritDoc} */
        @Override
        protected void invalidated()
        {
            /* Show the node of the selected panel, or nothing when no panel is selected. */
            Node node = null;
            // Runs on every change of the selection, including changes coming from the combo
            // through the binding.
            if(this.get() != null)
            {
                Node previousPanel = panels.get(this.get());
                node = panels.get(this.get());
            }
            layout.setCenter(node);
        }
    };

    /** <code>ComboBox&lt;SideBarItem&gt;</code> containing the list of side panels. */
    private final ComboBox<SideBarItem> panelSelector = new ComboBox<SideBarItem>()
    {
        /** {@inheritDoc} */
        @Override
        protected Skin<?> createDefaultSkin()
        {
            Skin<?> skin = super.createDefaultSkin();
            // The default skin is assumed to be a SkinBase; its parts are made non-focusable so
            // Tab lands on the combo only.
            for(Node child: ((SkinBase<?>)skin).getChildren())
            {
                child.setFocusTraversable(false);
            }
            return skin;
        }
    };
}
