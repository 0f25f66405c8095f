/*
 * Base side panel that stacks a growing content area above a bottom row, which holds a status bar
 * and right-aligned side buttons. Subclasses put their single content node in with setContent,
 * report through getStatusBar and add buttons with addSideControl. dispose runs releasePanel,
 * which runs clear, so a subclass's overriding clear that removes listeners is reached from either
 * entry point.
 */
package bratenia.ccma.processor.sidepanel;

import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.UiScale;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class PanelBase extends Region {
    private final HBox sideBox;
    private final StackPane contentHolder;
    private final StatusPanel statusBar;
    /**
     * Scaled spacing used between the content and the bottom row, around the bottom row, and after
     * the status bar.
     */
    public final double gap = UiScale.scale(0.6666666666666666D);

    protected PanelBase() {
        this.sideBox = new HBox(this.gap);
        this.contentHolder = new StackPane();
        this.statusBar = new StatusPanel();

        this.buildLayout();
    }

    public void clear() {
        this.getChildren().removeAll(new Node[0]);
        this.sideBox.getChildren().removeAll(new Node[0]);
        // Emptying the holder drops the node set by setContent, while the status bar and layout
        // stay in place.
        this.contentHolder.getChildren().clear();
    }

    /**
     * Releases the panel. The panels' own clean-up runs through releasePanel, which ends by clearing
     * the content.
     */
    public void dispose() {
        releasePanel();
    }

    /**
     * Clean-up step of the modulet panels; subclasses that hold listeners remove them here before
     * calling this, which clears the content.
     */
    public void releasePanel() {
        clear();
    }

    protected void layoutChildren() {
        List managed = this.getManagedChildren();
        double w = this.getWidth();
        double h = this.getHeight();
        double top = this.getInsets().getTop();
        double right = this.getInsets().getRight();
        double left = this.getInsets().getLeft();
        double bottom = this.getInsets().getBottom();
        int i = 0;

        for(int length = managed.size(); i < length; ++i) {
            Node child = (Node)managed.get(i);
            // Each managed child gets the whole inner area, centred both ways. For example, a 200
            // by 100 panel with insets of 5 gives a 190 by 90 area at (5, 5).
            layoutInArea(child, left, top, w - left - right, h - top - bottom, h / 2.0D, HPos.CENTER, VPos.CENTER);
        }

    }

    private void buildLayout() {
        BorderPane bottomPane = new BorderPane();
        bottomPane.setCenter(this.statusBar);
        // The right padding keeps the status text one gap away from the side buttons.
        this.statusBar.setPadding(new Insets(0.0D, this.gap, 0.0D, 0.0D));
        BorderPane.setAlignment(this.statusBar, Pos.CENTER_LEFT);
        bottomPane.setRight(this.sideBox);
        VBox layout = new VBox(this.gap);
        VBox.setVgrow(bottomPane, Priority.NEVER);
        // There is no top margin because the VBox spacing already separates this row from the
        // content.
        VBox.setMargin(bottomPane, new Insets(0.0D, this.gap, this.gap, this.gap));
        // The content holder takes all the extra height, while the bottom row keeps its preferred
        // size.
        VBox.setVgrow(this.contentHolder, Priority.ALWAYS);
        layout.getChildren().add(this.contentHolder);
        layout.getChildren().add(bottomPane);
        layout.setAlignment(Pos.BOTTOM_CENTER);
        this.getChildren().add(layout);
    }

    protected void addSideControl(MnemonicButton control) {
        if(control != null) {
            this.sideBox.getChildren().add(control);
        }

    }

    protected void setContent(Node node) {
        this.contentHolder.getChildren().setAll(new Node[]{node});
    }

    protected StatusPanel getStatusBar() {
        return this.statusBar;
    }

    /** @deprecated */
    @Deprecated
    public ObservableList<Node> getChildrenUnmodifiable() {
        return super.getChildrenUnmodifiable();
    }
}
