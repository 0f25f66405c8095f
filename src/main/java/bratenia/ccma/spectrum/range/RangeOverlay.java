package bratenia.ccma.spectrum.range;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Graph layer that renders each range of a list (composed of lower/upper value pairs) as a rectangle spanning the
 * height of the plot area, with invisible handle rectangles on its left and right edges.
 * 
 * Ranges are automatically displayed or removed as they are added or deleted in the internally maintained
 * {@linkplain #ranges} ObservableList object.
 */
public abstract class RangeOverlay extends StyledGraphNode {

    /** Width of the resizing handle. */
    protected static final int HANDLE_WIDTH = (int) UiScale.scale(0.5);

    /**
     * Sentinel returned for handle indexes past the end of the list; bodies bound to it are
     * hidden.
     */
    private static final DoubleRange NO_RANGE = new DoubleRange(-200.012, -294944.0);

    private final ObservableList<DoubleRange> ranges = FXCollections.observableArrayList();

    private int rangeCount = 0;

    public RangeOverlay(ChartContext parent, boolean limitToVisibleRectangle) {
        super(parent, limitToVisibleRectangle);

        // refresh whenever the list of ranges changes
        ranges.addListener((InvalidationListener) observable -> requestRefresh());

        setRefreshTriggers(RefreshingGraphNode.RefreshTrigger.SPECTRUM, RefreshingGraphNode.RefreshTrigger.SCREEN_SPACE,
                RefreshingGraphNode.RefreshTrigger.ZOOM);
        requestRefresh();
    }

    @Override
    protected void updateContent() {
        super.updateContent();

        // add or remove handle rectangles until they match the number of ranges
        while (rangeCount < ranges.size()) {
            addRangeHandles();
        }
        while (rangeCount > ranges.size()) {
            removeRangeHandles();
        }
    }

    private void addRangeHandles() {

        // Each triple of rectangles is tagged with its range index in user data; hit testing and
        // removal rely on this tag.
        final int index = rangeCount++;

        GraphCanvas canvas = getView();

        // create a binding to the range so it need not be re-queried for all four properties
        final ObjectBinding<DoubleRange> rangeBinding = new ObjectBinding<DoubleRange>() {

            protected DoubleRange rangeAt() {
                // The list can shrink before the handles are removed, so an out-of-range index
                // falls back to NO_RANGE instead of throwing.
                return index < ranges.size() ? ranges.get(index) : NO_RANGE;
            }

            {
                super.bind(ranges);
            }

            @Override
            protected DoubleRange computeValue() {
                return rangeAt();
            }
        };

        // vertical extent of the plot area, padded by half a scaled unit on each side
        final DoubleBinding visibleMinY = Bindings.selectDouble(canvas.plotBoundsProperty(), "minY").subtract(
                UiScale.scale(0.5));

        final DoubleBinding visibleMaxY = Bindings.selectDouble(canvas.plotBoundsProperty(), "height").add(visibleMinY)
                .add(UiScale.scale(1));

        final DoubleBinding leftX = new DoubleBinding() {

            // positions are truncated to whole pixels
            {
                super.bind(canvas.plotBoundsProperty());
                super.bind(canvas.visibleBoundsProperty());
                super.bind(rangeBinding);
            }

            @Override
            protected double computeValue() {
                DoubleRange range = rangeBinding.get();
                // Casting to int truncates toward zero, so a position of 12.7 becomes 12.
                return (int) getView().toBaseCoordinate(range.lowerValue(), true);
            }
        };

        final DoubleBinding rightX = new DoubleBinding() {

            // positions are truncated to whole pixels
            {
                super.bind(canvas.plotBoundsProperty());
                super.bind(canvas.visibleBoundsProperty());
                super.bind(rangeBinding);
            }

            @Override
            protected double computeValue() {
                DoubleRange range = rangeBinding.get();
                return (int) getView().toBaseCoordinate(range.upperValue(), true);
            }
        };

        Rectangle bodyRect = new Rectangle();
        bodyRect.setUserData(index);
        bodyRect.xProperty().bind(leftX);
        bodyRect.widthProperty().bind(rightX.subtract(leftX));
        bodyRect.yProperty().bind(visibleMinY);
        bodyRect.heightProperty().bind(visibleMaxY.subtract(visibleMinY));
        // Hides the rectangles while the index is past the end of the list.
        bodyRect.visibleProperty().bind(Bindings.notEqual(rangeBinding, NO_RANGE));

        bodyRect.setMouseTransparent(false);
        styleShape(bodyRect);

        Rectangle leftRect = new Rectangle();
        leftRect.setUserData(index);

        // the fill colour tells the left handle from the right one in hitTest
        leftRect.setFill(Color.BLUE);

        // Centres the handle on the body's left edge.
        leftRect.xProperty().bind(bodyRect.xProperty().subtract((int) (RangeOverlay.HANDLE_WIDTH / 2.0)));
        leftRect.setWidth(RangeOverlay.HANDLE_WIDTH);
        leftRect.yProperty().bind(bodyRect.yProperty());
        leftRect.heightProperty().bind(bodyRect.heightProperty());
        leftRect.visibleProperty().bind(bodyRect.visibleProperty());
        // mouse transparent so it lets mouse events pass to the body
        leftRect.setMouseTransparent(true);
        // Zero opacity is what hitTest uses to recognise a handle as opposed to a body.
        leftRect.setOpacity(0.0);

        Rectangle rightRect = new Rectangle();
        rightRect.setUserData(index);
        rightRect.setFill(Color.RED);
        rightRect.xProperty().bind(bodyRect.xProperty().add(bodyRect.widthProperty())
                .subtract((int) (RangeOverlay.HANDLE_WIDTH / 2.0)));
        rightRect.setWidth(RangeOverlay.HANDLE_WIDTH);
        rightRect.yProperty().bind(bodyRect.yProperty());
        rightRect.heightProperty().bind(bodyRect.heightProperty());
        rightRect.visibleProperty().bind(bodyRect.visibleProperty());
        // mouse transparent so it lets mouse events pass to the body
        rightRect.setMouseTransparent(true);
        rightRect.setOpacity(0);

        configureHandles(bodyRect, leftRect, rightRect);
        // Order matters: handles are added after the body so the reverse search in hitTest reaches
        // them first.
        getChildren().addAll(bodyRect, leftRect, rightRect);
    }

    private void removeRangeHandles() {
        final int index = --rangeCount;

        List<Node> list = getChildren();
        // Searches backwards so removing by position does not skip children.
        for (int i = list.size() - 1; i >= 0; i--) {
            // Removes all three rectangles tagged with the highest index.
            if (ObjectUtils.equal(index, list.get(i).getUserData())) {
                Rectangle shape = (Rectangle) list.remove(i);
                unstyleShape(shape);
            }
        }
    }

    /**
     * Override to configure the body rectangle and the left and right handle rectangles of a range.
     * 
     * @param bodyRect
     * @param leftRect
     * @param rightRect
     */
    protected void configureHandles(Rectangle bodyRect, Rectangle leftRect, Rectangle rightRect) {
        Preconditions.checkArgument(bodyRect != null);
        Preconditions.checkArgument(leftRect != null);
        Preconditions.checkArgument(rightRect != null);
    }

    /**
     * Returns the list of editable ranges that this view renders as rectangles.
     */
    public final ObservableList<DoubleRange> getRanges() {
        return ranges;
    }

    /** Returns the index of the range to which the point belongs, otherwise -1. */

    public final int findRangeIndex(Point2D modelPt) {

        int userIndex = -1;

        List<Node> children = getChildrenUnmodifiable();
        for (Node child : children) {

            // do a quick check for a rectangle node
            if (!(child instanceof Rectangle) || child.getUserData() == null
                    || !(child.getUserData() instanceof Integer)) {
                continue;
            }

            // at this point we know rect is for a range
            if (child.contains(modelPt)) {
                userIndex = (Integer) child.getUserData();
                break;
            }
        }
        return userIndex;
    }

    /**
     * Returns the zone of the range with the given index that contains the point, or OUTSIDE if none of its
     * rectangles contains it.
     */
    public final HitZone hitTest(Point2D modelPt, int userRangeIndex) {
        Preconditions.checkNotNull(modelPt);

        // search topmost first so the edge handles are found before the body
        for (Node child : Lists.reverse(getChildrenUnmodifiable())) {

            // do a quick check for a rectangle node
            if (!(child instanceof Rectangle) || child.getUserData() == null
                    || !(child.getUserData() instanceof Integer)) {
                continue;
            }

            if (userRangeIndex != (Integer) child.getUserData()) {
                continue;
            }

            Rectangle rect = (Rectangle) child;

            if (rect.contains(modelPt)) {

                // A zero-opacity rectangle is a handle, and its fill tells left from right.
                if (rect.getOpacity() == 0) {
                    return rect.getFill() == Color.BLUE ? HitZone.LEFT_BOUND : HitZone.RIGHT_BOUND;
                }
                return HitZone.INSIDE;
            }
        }
        return HitZone.OUTSIDE;
    }

    /** Hit testing zones used when the pointer enters a rectangle. */
    protected enum HitZone {

        /** Inside the range. */
        INSIDE,

        /** Near the lower boundary of the range. */
        LEFT_BOUND,

        /** Near the upper boundary of the range. */
        RIGHT_BOUND,

        /** Outside the range. */
        OUTSIDE
    }
}
