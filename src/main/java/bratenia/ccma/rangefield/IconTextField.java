/*
 * Text field that can show a clickable image at its left and right ends. Each image lives in an
 * unmanaged IconButton child. layoutChildren sizes that child to a square of the field's height
 * and pins it to its edge, while an inline -fx-padding style keeps the text clear of it. Actions
 * and popups are stored per side on the field and copied into a side's button when the button is
 * created, so they may be set before or after the icon. A button with a popup toggles the popup
 * below the field on press; without a popup, a button with an action fires an ActionEvent on
 * click.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.PopupWindow;

/**
 * A TextField that can display icons in the text field's interior.
 */
public class IconTextField extends TextField
{
    /**
     * Padding for a side without an icon, scaled by UiScale. A side with an icon uses the field
     * height instead.
     */
    private final static Insets iconPadding = new Insets(UiScale.scale(0.333333), UiScale.scale(0.583), UiScale.scale(0.333333), UiScale.scale(0.583));

    /**
     * Null while that side shows no icon. setLeftIcon and setRightIcon create and remove these
     * buttons.
     */
    private IconButton leftIcon;
    private IconButton rightIcon;

    private EventHandler<ActionEvent> leftAction;
    private EventHandler<ActionEvent> rightAction;

    /**
     * Kept per side so that an icon created later picks them up.
     */
    private PopupWindow leftPopup;
    private PopupWindow rightPopup;

    /** Padding style last appended to the inline style by layoutChildren. */
    private String iconCss = "";

    public IconTextField()
    {
        installContextMenu();
    }

    public void setLeftIcon(Image icon, Tooltip toolTip)
    {
        // Setting the image already shown does nothing, not even a tooltip change. Passing null
        // while no icon exists is also a no-op, so the null branch below always has a button to
        // remove.
        if (!ObjectUtils.areEqual(icon, leftIcon == null ? null : leftIcon.getImage()))
        {
            if (icon == null)
            {
                getChildren().remove(leftIcon);
                leftIcon.popup = null;
                leftIcon.setAction(null);
                leftIcon = null;
                requestLayout();
            }
            else if (leftIcon != null)
            {
                // A different image removes the old button and builds a new one, so the old
                // tooltip and handlers go with it.
                setLeftIcon(null, null);
                setLeftIcon(icon, toolTip);
            }
            else
            {
                // The new button takes this side's stored popup and action.
                leftIcon = new IconButton(icon);
                leftIcon.popup = leftPopup;
                leftIcon.setAction(leftAction);
                getChildren().add(leftIcon);
                requestLayout();
                if (toolTip != null)
                {
                    Tooltip.install(leftIcon, toolTip);
                }
            }
        }
    }

    public void setRightIcon(Image icon, Tooltip toolTip)
    {
        // Same rules as setLeftIcon, for the right side: the same image is a no-op, null removes
        // the button, and a new image replaces it.
        if (!ObjectUtils.areEqual(icon, rightIcon == null ? null : rightIcon.getImage()))
        {
            if (icon == null)
            {
                getChildren().remove(rightIcon);
                rightIcon.popup = null;
                rightIcon.setAction(null);
                rightIcon = null;
                requestLayout();
            }
            else if (rightIcon != null)
            {
                setRightIcon(null, null);
                setRightIcon(icon, toolTip);
            }
            else
            {
                rightIcon = new IconButton(icon);
                rightIcon.popup = rightPopup;
                rightIcon.setAction(rightAction);
                getChildren().add(rightIcon);
                requestLayout();
                if (toolTip != null)
                {
                    Tooltip.install(rightIcon, toolTip);
                }
            }
        }
    }

    /**
     * Shows a help icon with its tooltip on the left of the text; a null icon removes it.
     */
    public void setHelpIcon(Image icon, Tooltip toolTip)
    {
        setLeftIcon(icon, toolTip);
    }

    /** @see #setHelpIcon(Image, Tooltip) */
    public void setHelp(Image icon, Tooltip toolTip)
    {
        setHelpIcon(icon, toolTip);
    }

    /**
     * Shows a status indicator, such as a busy spinner, on the right of the text; a null icon
     * removes it.
     */
    public void setIndicator(Image icon, Tooltip toolTip)
    {
        setRightIcon(icon, toolTip);
    }

    public void setRightAction(EventHandler<ActionEvent> action)
    {
        rightAction = action;

        // The right icon may not exist yet
        if (rightIcon != null)
        {
            rightIcon.setAction(rightAction);
        }
    }

    public void setLeftPopup(PopupWindow leftPopup)
    {
        this.leftPopup = leftPopup;

        // The left icon may not exist yet
        if (leftIcon != null)
        {
            leftIcon.popup = leftPopup;
        }
    }

    public void setRightPopup(PopupWindow rightPopup)
    {
        this.rightPopup = rightPopup;

        // The right icon may not exist yet
        if (rightIcon != null)
        {
            rightIcon.popup = rightPopup;
        }
    }

    @Override
    protected void layoutChildren()
    {
        // Icons are squares with sides equal to the field height. For example, a field 24 high and
        // 200 wide places a right icon at x 176 with size 24.
        double iconSize = getHeight();

        String beforeEditCss;

        if (leftIcon == null && rightIcon == null)
        {
            beforeEditCss = "";
        }
        else
        {
            // CSS padding order is top, right, bottom, left. A side with an icon reserves
            // iconSize: a right icon alone at height 24 gives right padding 24.0 and the scaled
            // default on the left.
            beforeEditCss =
                "-fx-padding: " +
                iconPadding.getTop() + " " +
                (rightIcon == null ? iconPadding.getRight() : iconSize) + " " +
                iconPadding.getBottom() + " " +
                (leftIcon == null ? iconPadding.getLeft() : iconSize);
        }

        String css = beforeEditCss;
        // Applied in a later runnable rather than during this layout pass. It strips the
        // previously appended padding from the inline style, then appends the new padding, adding
        // a separating semicolon when the remaining style lacks one.
        FxThread.runLater(() -> {
            String style = getStyle() == null ? "" : getStyle();
            if (!iconCss.isEmpty())
            {
                style = style.replace(iconCss, "");
            }
            iconCss = css.isEmpty() ? "" : css + ";";
            setStyle(style.trim().isEmpty() || style.trim().endsWith(";") ? style + iconCss : style + ";" + iconCss);
        });

        super.layoutChildren();

        // The icons are unmanaged, so they are placed here, after the base layout, rather than by
        // it.
        if (leftIcon != null)
        {
            leftIcon.resizeRelocate(0, 0, iconSize, iconSize);
        }

        if (rightIcon != null)
        {
            rightIcon.resizeRelocate(getWidth() - iconSize, 0, iconSize, iconSize);
        }
    }

    private void installContextMenu()
    {
        setContextMenu(new TextInputContextMenu(this));
    }

    // ===========================================================
    // ****************** Private Inner Classes ******************
    // ===========================================================

    private class IconButton extends StackPane
    {
        /**
         * Applied to the image while the pointer is over a button that has a popup or an action.
         */
        private final Effect hoverEffect = ImageUtils.createDimEffect();
        /**
         * Lowers the saturation and contrast of the whole button while it is disabled.
         */
        private final Effect disabledEffect = new ColorAdjust(0.0, -0.5, 0.0, -0.5);

        /**
         * Popup toggled by presses. While it is set, clicks fire no ActionEvent.
         */
        private PopupWindow popup;
        private ImageView imageView;
        private boolean hasAction = false;

        private IconButton(Image image)
        {
            Preconditions.checkNotNull(image);

            imageView = new ImageView(image);
            getChildren().add(imageView);

            setCursor(Cursor.DEFAULT);
            getStyleClass().add("icon-button");

            imageView.setCursor(Cursor.DEFAULT);

            InvalidationListener sizeListener = observable -> {

                // An image larger than the button in either dimension is fitted to the button
                // size; a 32x32 image in a 24x24 button becomes 24x24. Otherwise, -1 leaves the
                // image at its own size.
                if (image.getHeight() > getHeight() || image.getWidth() > getWidth())
                {
                    imageView.setFitHeight(getHeight());
                    imageView.setFitWidth(getWidth());
                }
                else
                {
                    imageView.setFitHeight(-1.0);
                    imageView.setFitWidth(-1.0);
                }

            };

            widthProperty().addListener(sizeListener);
            heightProperty().addListener(sizeListener);

            // Unmanaged, so the field's own layout ignores it and layoutChildren can place it over
            // the padding.
            setManaged(false);

            setOnMouseClicked(event -> {

                // A click fires only when there is an action and no popup. The event is consumed
                // so that it does not bubble to the field.
                if (popup == null && hasPopupOrAction())
                {
                    event.consume();
                    fireEvent(new ActionEvent(this, IconTextField.this));
                }

            });

            final PseudoClass pseudoClass = PseudoClass.getPseudoClass("armed");
            // Mirrors the pressed state into the armed pseudo-class.
            pressedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> pseudoClassStateChanged(pseudoClass, isPressed()));

            setOnMousePressed(event -> {

                if (popup == null)
                {
                    return;
                }

                // A press shows a hidden popup and hides a shown one.
                if (!popup.isShowing())
                {
                    // The popup opens just below the field, with the field height as its y offset.
                    double sizeOffset = IconTextField.this.getLayoutBounds().getHeight();
                    double xOffset = 0;

                    // A button in the left half of the field aligns the popup with the field's
                    // left edge; a button in the right half aligns it with the right edge.
                    boolean isLeftAligned = getLayoutX() < IconTextField.this.getWidth() - getLayoutX();
                    ChangeListener<Bounds> listener = null;

                    Node anchor = getPopupAnchor();

                    // If the popup should be right aligned, we need to calculate the width of the popup's
                    // contents in order to determine the X offset to use when displaying the popup.
                    if (!isLeftAligned && anchor != null)
                    {
                        // If the content has no measured width yet, a listener moves the popup
                        // once its bounds change, and is removed as soon as show returns.
                        if (anchor.getBoundsInLocal().getWidth() <= 0)
                        {
                            listener = (observable, oldValue, newValue) ->
                            {
                                double width = anchor.getBoundsInLocal().getWidth();
                                if (IconTextField.this.getWidth() > width)
                                {
                                    popup.setX(IconTextField.this.localToScreen(IconTextField.this.getWidth() - width, 0).getX());
                                }
                                else
                                {
                                    popup.setX(IconTextField.this.localToScreen(0, 0).getX());
                                }
                            };

                            anchor.layoutBoundsProperty().addListener(listener);
                        }
                        else
                        {
                            double width = anchor.getBoundsInLocal().getWidth();
                            // With a field 200 wide and content 80 wide, xOffset is 120, which
                            // lines up the right edges. Content at least as wide as the field
                            // stays at x 0.
                            if (IconTextField.this.getWidth() > width)
                            {
                                xOffset = IconTextField.this.getWidth() - width;
                            }
                        }
                    }

                    Point2D screenPoint = IconTextField.this.localToScreen(xOffset, sizeOffset);
                    popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
                    popup.show(IconTextField.this, screenPoint.getX(), screenPoint.getY());

                    if (listener != null)
                    {
                        anchor.layoutBoundsProperty().removeListener(listener);
                    }
                }
                else
                {
                    popup.hide();
                }

            });

            // This filter on the whole field hides an open popup on any press outside this button.
            // Presses on the button itself are left to the toggle above.
            IconTextField.this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

                // Event coordinates are in the field's space, which is this button's parent space,
                // so they are converted into the button's own space.
                Point2D localToSceneEventPoint = parentToLocal(event.getX(), event.getY());

                if (popup != null && popup.isShowing() && !contains(localToSceneEventPoint))
                {
                    popup.hide();
                }

            });

            EventHandler<MouseEvent> mouseHandler = event -> {

                // The hover effect appears only on enter and move events over a button with a
                // popup or an action. Exit events, or a button with neither, clear it.
                if ((event.getEventType() == MouseEvent.MOUSE_ENTERED ||
                    event.getEventType() == MouseEvent.MOUSE_MOVED) && hasPopupOrAction())
                {
                    imageView.setEffect(hoverEffect);
                }
                else
                {
                    imageView.setEffect(null);
                }
            };

            setOnMouseEntered(mouseHandler);
            setOnMouseMoved(mouseHandler);
            setOnMouseExited(mouseHandler);

            disabledProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> setEffect(newValue ? disabledEffect : null));
        }

        private Node getPopupAnchor()
        {
            Node anchor;

            // Reads the popup's scene without a null check. A root with exactly one child anchors
            // on that child, and a root with none or several anchors on itself. No root gives
            // null, which skips the right-alignment offset.
            Parent popupRoot = popup.getScene().getRoot();
            if (popupRoot != null && (popupRoot.getChildrenUnmodifiable().isEmpty() || popupRoot.getChildrenUnmodifiable().size() > 1))
            {
                anchor = popupRoot;
            }
            else if (popupRoot != null)
            {
                anchor = popupRoot.getChildrenUnmodifiable().get(0);
            }
            else
            {
                anchor = null;
            }

            return anchor;
        }

        private boolean hasPopupOrAction()
        {
            return popup != null || hasAction;
        }

        private Image getImage()
        {
            return imageView.getImage();
        }

        private void setAction(EventHandler<ActionEvent> action)
        {
            // A null action clears hasAction and removes the ACTION handler. hasAction feeds the
            // click and hover checks.
            hasAction = action != null;
            setEventHandler(ActionEvent.ACTION, action);
        }
    }
}
