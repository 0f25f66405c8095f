package bratenia.ccma.dialog2;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.window.OverlayPane;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.ccma.dialog.HeaderPane;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public abstract class ButtonDialog<T>
{
    private static final String title = BuildInfo.getMarketingName();

    private static final double spacing = UiScale.scale(1.5D);

    private ManagedStage stage = null;
    private final StatusPanel statusPanel = new StatusPanel();
    private boolean cancelled = false;
    private T result = null;

    private List<ButtonEntry> buttons = Lists.newArrayList();

    // constructor parameters
    private final Window owner;
    private final String headerText;
    private final Image headerImage;
    private Modality modality;

    private EventHandler<WindowEvent> closeRequestHandler;
    private MouseHandler resizeFilter;
    private ChangeListener<Boolean> resizableListener;

  /**
   * Base class constructor. To create a custom dialog, derive from this class and implement {@link #buildContent}
   * methods.
   * @param owner The owner of this modal dialog.
   * @param headerText A header text to be shown in the dialog.
   * @param headerImage And a header image to be shown in the dialog.
   * @param windowModal Whether or not this dialog is modal to an owning window.
   * @param addDefaultButtons Whether or not the OK and Cancel buttons are added.
   */
  public ButtonDialog(
      Window owner,
      String headerText,
      Image headerImage,
      boolean windowModal,
      boolean addDefaultButtons)
  {
    this.owner = owner;
    this.headerText = headerText;
    this.headerImage = headerImage;
    modality = windowModal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL;
    // The default buttons are created on the FX thread, because JavaFX controls must be built
    // there.
    FxThread.runNowOrWait(() ->
    {
      if (addDefaultButtons)
      {
        addButton(CommonMessages.buttonDialogOKButtonText$, null, ButtonType.OK);
        addButton(CommonMessages.buttonDialogCancelButtonText$, null, ButtonType.CANCEL);
      }
    });
  }

    /**
     * Adds a button to the button bar with the specified text
     * and typed to attach it to the OK or Cancel role.  Must be 
     * called before the dialog is shown.
     *  
     * @param text The text of the button
     * @param tooltip The optional tooltip text for the button
     * @param type The role of the button
     * @return The created button
     */
    public final MnemonicButton addButton(String text, String tooltip, ButtonType type)
    {
        // The buttons are arranged only once, in buildDialog, so a button added while the dialog
        // is showing would never appear.
        assert stage == null || !stage.isShowing() : "you can't add buttons after intialization";
        Preconditions.checkNotNull(type);
        
        final MnemonicButton b = new MnemonicButton();
        
        if (text != null)
        {
            b.setText(text);
        }
        else
        {
            b.setText(type.getText());
        }
        
        if (tooltip != null)
        {
            b.setTooltip(new WrappingTooltip(tooltip));
        }

        addButton(b, type);
        return b;
    }
    
    /**
     * Adds the specified button to the dialog button bar 
     * and typed to attach it to the OK or Cancel role.  Must be 
     * called before the dialog is shown.
     *  
     * @param b The button
     * @param type The role of the button
     */
    public final void addButton(ButtonBase b, ButtonType type)
    {
        assert stage == null || !stage.isShowing() : "you can't add buttons after intialization";
        // The same button may be added only once; a second role for it would duplicate its action
        // handler.
        if (b == null || buttons.stream().anyMatch(e -> e.getButton() == b) || type == null)
        {
            throw new IllegalArgumentException();
        }
        
        b.addEventHandler(ActionEvent.ACTION, event -> {
            ButtonBase button = (ButtonBase)event.getSource();
            String logMsg = "  User pressed button: " + button.getText();
            if (button instanceof CheckBox)
            {
                logMsg += ((CheckBox)button).isSelected() ? " [X]" : " [ ]";
            }
            Log.logObject(logMsg);
            
            onButtonPressed(button);            
            // Consuming the action stops it from also reaching handlers further up the scene.
            event.consume();
        });
        // Binding managed to visible lets a hidden button give up its space in the button bar
        // instead of leaving a gap.
        b.managedProperty().bind(b.visibleProperty());
        buttons.add(new ButtonEntry(b, type));  
    }

    /**
     * @return Whether or not the dialog was cancelled
     */
    public final boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * The dialog will call this method when the user dismisses it.
     * The last chance for subclasses to do any pre-shutdown stuff
     * before the nodes are thrown out with the bath water.
     */
    protected void cleanup()
    {
        removeListeners();
        // Clearing the action handlers and the list drops references to the buttons once the
        // dialog is closed. After this, stage is null, so the dialog cannot be shown again.
        for (ButtonEntry entry : buttons)
        {
            entry.getButton().setOnAction(null);
        }
        buttons.clear();
        stage = null;

    }

    /**
     * Builds the dialog, shows it and waits until it is closed
     * @return This dialog
     */
    public ButtonDialog<T> show()
    {
        // The caller must not be on the FX thread, because showAndWait blocks the caller until the
        // dialog closes.
        FxThread.assertThread(false);
        
        // let's build the dialog
        FxThread.runNowOrWait(() ->{
            buildDialog();
            
            Log.logObject(StringUtils2.centerWithDashes(" " + "BUTTON STAGE" + " "));
            String description = describe();
            if (description != null)
            {
                final String manyDashes = StringUtils2.wrapText(
                        "  " + description, 76, 1000).replaceAll("\\n", "\n  ");
                Log.logObject(manyDashes);
            }
        });
        
        // This blocks until close() hides the stage; cancelled and result are read only after it
        // returns.
        stage.showAndWait();
        
        // log some information about the results
        FxThread.runNowOrWait(() -> {
            cleanup();
            if (isCancelled() == false)
            {
                final String text = getResultText();
                if (text != null)
                {
                    final String msg1 = StringUtils2.wrapText(
                            "  ButtonStage returned: " + text, 76, 1000).replaceAll("\\n", "\n  ");
                    Log.logObject(msg1);
                }
            }
            
            final String logMsg3 = StringUtils2.centerWithDashes(null);
            Log.logObject(logMsg3);
        });
        
        return this;
    }
    
    
    /** @return The result of the dialog or null if the dialog was cancelled  */
    public final T getResult()
    {
        // A cancelled dialog always reports null, even if a result was stored earlier.
        return cancelled ? null : result;
    }

    /**
     * Stores the dialog result
     * @param result The result object
     */
    protected final void setResult(T result)
    {
        this.result = result;
    }
    
    /** @return The button that has the OK role, or null if no such button  */
    protected final ButtonBase getOkButton()
    {
        ButtonBase result = null;
        for (ButtonEntry entry : buttons)
        {
            if (entry.getType() == ButtonType.OK)
            {
                result = entry.getButton();
                break;
            }
        }
        
        return result;
    }    
    
    /** @return The button that has the Cancel role, or null if no such button */
    protected final ButtonBase getCancelButton()
    {
        ButtonBase result = null;
        for (ButtonEntry entry : buttons)
        {
            if (entry.getType() == ButtonType.CANCEL)
            {
                result = entry.getButton();
                break;
            }
        }
        
        return result;
    }
    
    /**
     * @return The panel shown between the content and the buttons.
     * This can be used by subclasses to add additional
     * components.
     */
    protected final StatusPanel getButtonBar()
    {
        return statusPanel;
    }
    
    /**
     * Close our popup dialog, and store the reason
     *  of the dismissal back into the parent class for
     *  later reporting.
     * @param cancelled If the user cancelled the dialog
     */
    protected final void close(boolean cancelled)
    {
        this.cancelled = cancelled;
        stage.hide();
    }


    /**
     * @return The common horizontal and vertical padding value for the default layout.
     */
    protected double getSpacing()
    {
        return spacing;
    }


    /** Builds the dialog.
     * 
     */
    private void buildDialog()
    {
        Preconditions.checkState(stage == null, "This method should only be called once!");
        stage = new ManagedStage(StageStyle.TRANSPARENT);
        stage.initOwner(owner);
        stage.setResizable(false);
        
        Preconditions.checkNotNull(modality); 
        Preconditions.checkState(modality != Modality.NONE);
        // A window-modal dialog needs an owner; without one only application-wide modality is
        // accepted.
        Preconditions.checkState(owner != null || modality == Modality.APPLICATION_MODAL);
        
        stage.initModality(modality);
        if (owner == null)
        {
            stage.getIcons().add(ImageUtils.loadImage(
                    "/graphics/icons/nmrSuite/32x32/nmr.suite.png"));
        }
        
        stage.setTitle(title);
        
        VBox surroundingBox = new VBox();
        surroundingBox.getStyleClass().addAll("dialog-root", "dialog-rounded-top");

        final VBox root = new VBox();
        root.setId("root");
        root.getStyleClass().add("dialog-rounded-top");
        root.setStyle("-fx-background-color: -fx-background;");
        VBox.setVgrow(root, Priority.ALWAYS);
        surroundingBox.getChildren().add(root);
        stage.getScene().setFill(Color.TRANSPARENT);
        
        
        final Region content = buildContent();
        // buildContent runs after the stage exists but before the buttons are arranged, so a
        // subclass may still add buttons from inside it.
        assert !buttons.isEmpty() : "dialog should have at least one button!";
        Preconditions.checkNotNull(content, "build() returned null!");

        if (headerText == null && headerImage == null)
        {
            // With no header, the content is set here only if the subclass did not set stage
            // content during buildContent.
            if (stage.getContent() == null)
            {
                stage.setContent(content);
            }
        }
        else
        {
            HeaderPane headerPane = new HeaderPane(headerText, headerImage);
            root.getChildren().add(headerPane);
            stage.setContent(headerPane);
        }
        
        double buttonPadding = UiScale.scale(1.0);
        final HBox bottom = new HBox(buttonPadding);
        
        // grab the buttons into their own lists, for arranging
        List<ButtonBase> okButtons = Lists.newArrayList();
        List<ButtonBase> cancelButtons = Lists.newArrayList();
        List<ButtonBase> customLeftButtons = Lists.newArrayList();
        List<ButtonBase> customRightButtons = Lists.newArrayList();
        
        buttons.forEach((ButtonEntry e) ->
        {
            switch (e.getType())
            {
                case OK:
                    okButtons.add(e.getButton());
                    break;
                case CANCEL:
                    cancelButtons.add(e.getButton());
                    break;
                case CUSTOM_LEFT:
                    customLeftButtons.add(e.getButton());
                    break;
                case CUSTOM_RIGHT:
                    customRightButtons.add(e.getButton());
                    break;
                default:
                    break;
            }
        });

        // and then arrange them based on the desired left to right ordering
        // then reversed on the Mac
        for (int i = 0; i < customLeftButtons.size(); i++)
        {
            ButtonBase b = customLeftButtons.get(i);
            
            bottom.getChildren().add(b);
        }
        
        // The spring grows to take all free width, pushing the right-hand group against the right
        // edge.
        Region spring = new Region();
        spring.setMinWidth(0);
        spring.setMaxWidth(Double.MAX_VALUE);
        bottom.getChildren().add(spring);
        bottom.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(spring, Priority.ALWAYS);
        
        List<ButtonBase> reverse = Lists.newArrayList(okButtons);
        reverse.addAll(cancelButtons);
        reverse.addAll(customRightButtons);
        
        if (OperatingSystem.isMac())
        {
            Collections.reverse(reverse);
        }
        
        for (ButtonBase base : reverse)
        {
            bottom.getChildren().add(base);
        }

        root.setAlignment(Pos.CENTER_RIGHT);
        
        // The status panel's padding is two-thirds of the spacing on top with a small negative
        // bottom padding.
        statusPanel.setStyle("-fx-padding: " + spacing * 0.6667 + 
                "px 0px -" + UiScale.scale(0.3) + "px 0px;");
        statusPanel.managedProperty().bind(statusPanel.visibleProperty());
        
        double margin = getSpacing();
        VBox.setMargin(content, new Insets(margin, margin, 0, margin));
        VBox.setVgrow(content, Priority.ALWAYS);
        VBox.setMargin(statusPanel, new Insets(0, spacing, 0, spacing));
        VBox.setVgrow(statusPanel, Priority.ALWAYS);
        VBox.setMargin(bottom, new Insets(spacing, spacing, spacing, spacing));
        OverlayPane overlay = stage.getContentPane();
        root.getChildren().addAll(content, statusPanel, bottom);
        
        overlay.setContent(surroundingBox);
        
        // clip the root to a snapshot of a rounded shape
        
        final Region surround = new Region();
        surround.getStyleClass().add("dialog-rounded-top");
        surround.setStyle("-fx-background-color: black;");
        // The shape sits in a Group with auto-sizing so that setting its preferred size takes
        // effect on layout; the Group is given its own scene so that CSS style classes resolve and
        // the snapshot renders the rounded corners.
        Group group = new Group(surround);
        group.setAutoSizeChildren(true);

        // give the shape a scene of its own
        new TrackingScene(new OverlayPane(group));
        
        final SnapshotParameters fillTransparent = new SnapshotParameters();
        fillTransparent.setFill(Color.TRANSPARENT);
        // The clip is recomputed whenever the root's width or height changes, so the rounded-top
        // shape always matches the current size; until the root has a positive size the clip is
        // null and nothing is clipped.
        root.clipProperty().bind(new ObjectBinding<Node>()
        {
            private ImageView imageView;
            {
                bind(root.widthProperty(), root.heightProperty());
                imageView = new ImageView();
            }
            
            protected Node snapshotNode()
            {
                Node result = null;
                // The shape is sized to the root and laid out before the snapshot; without the
                // layout call its width and height would still be zero on the first pass and no
                // clip image would be produced.
                surround.setPrefSize(root.getWidth(), root.getHeight());
                group.layout();
                if (surround.getWidth() > 0 && surround.getHeight() > 0)
                {
                    // The snapshot fill is transparent so only the pixels of the rounded shape
                    // clip the root, and the corners outside it become see-through against the
                    // transparent stage fill.
                    imageView.setImage(surround.snapshot(fillTransparent, null));
                    result = imageView;
                }
                
                return result;
            }
            
            @Override
            protected Node computeValue()
            {
                return snapshotNode();
            }
        });
         
         ButtonBase okBase = getOkButton();
         ButtonBase cancelBase = getCancelButton();
         if (okBase != null)
         {
             if (okBase instanceof Button)
             {
                 ((Button)okBase).setDefaultButton(true);
             }
             okBase.requestFocus();
         }
         if (cancelBase != null)
         {
             if (cancelBase instanceof Button)
             {
                 ((Button)cancelBase).setCancelButton(true);
             }            
         }
         else
         {
             // if we have no cancel button, we'll set the OK btn as the cancel 
             if (okBase != null && okBase instanceof Button)
             {
                 ((Button)okBase).setCancelButton(true);
             }
         }
         
         // The listeners are attached last, because updateResizeFilter looks up "#root", which
         // exists only once the content has been installed.
         addListeners();
    }

    /** @return The stage of the dialog */
    protected ManagedStage getStage()
    {
        return stage;
    }

    /**
     * Allows subclasses to plug their own content in to the dialog.
     * @return A node to put in the 'working content' area of the dialog.
     */
    protected abstract Region buildContent();

    /**
     * This method is called when the user presses a button.
     * @param button The button that was pressed.
     */
    protected void onButtonPressed(ButtonBase button)
    {
        ButtonEntry entry = null;
        // Buttons are matched by identity. The assert relies on every pressed button having been
        // registered through addButton.
        for (ButtonEntry e : buttons)
        {
            if (e.getButton() == button)
            {
                entry = e;
                break;
            }
        }
        
        assert entry != null;
        switch(entry.getType())
        {
            case OK:
                // by default, the ok button closes the dialog and doesn't cancel.
                close(false);
                break;
            case CANCEL:
                // by default, the cancel button closes the dialog and cancels it.
                close(true);
                break;
            // Buttons with a custom role do nothing here; a subclass overrides this method to
            // handle them.
            default:
                break;
        }
    }
    
    /**
     * Describes the dialog for the log
     * @return The header title of the dialog, or its class name if there is no header
     */
    protected String describe()
    {
        String title = null;
        final Node content = getStage().getContentPane().getContent();
        if (content instanceof Parent)
        {
            // This is a breadth-first search: children are appended to the list while it is walked
            // by index, so the first HeaderPane found is the shallowest one. A blank header text
            // stops the search without setting a title.
            List<Node> nodes = Lists.newLinkedList(((Parent)content).getChildrenUnmodifiable());
            for (int i = 0; i < nodes.size(); i++)
            {
                final Node child = nodes.get(i);
                if (child instanceof HeaderPane)
                {
                    final String headerText = ((HeaderPane)child).getHeaderText();
                    if (StringUtils2.isBlank(headerText) == false)
                    {
                        // success
                        title = "Title: " + headerText;
                    }
                    break;
                }
                else if (child instanceof Parent)
                {
                    nodes.addAll(((Parent)child).getChildrenUnmodifiable());
                }
            }
        }
        
        // we didn't find a header
        if (title == null)
        {
            String className = getClass().getSimpleName();
            // An anonymous subclass has an empty simple name, so the full class name is used
            // instead.
            if (className.isEmpty())
            {
                className = getClass().getName();
            }
            title = "ButtonStage Class: " + className;
        }
        
        return title;
    }
    
    protected String getResultText()
    {
        T t = getResult();
        return t == null ? "null" : t.toString();
    }

    /** Adds listeners to the stage */
    private void addListeners()
    {
        // Close requests from the window system are consumed, so the dialog can only be dismissed
        // through close(), which records whether it was cancelled.
        closeRequestHandler = t -> t.consume(); 
        getStage().addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, closeRequestHandler);
            
        resizableListener = (ObservableValue<? extends Boolean> val, Boolean b1, Boolean b2) ->
        {
            updateResizeFilter();
        };
        getStage().resizableProperty().addListener(resizableListener);
        updateResizeFilter();
    }

    /** Disconnects all listeners  */
    private void removeListeners()
    {
        getStage().removeEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, closeRequestHandler);
        getStage().resizableProperty().removeListener(resizableListener);
    }
    
    /** If the stage resizable property changes, set or remove the mousehandler accordingly */
    private void updateResizeFilter()
    {
        final Node root = getStage().getContentPane().lookup("#root");
        final Scene scene = getStage().getScene();
        // The previous filter is always removed first, so toggling resizable several times never
        // leaves two filters attached to the scene.
        if (resizeFilter != null)
        {
            scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, resizeFilter);
            scene.removeEventFilter(MouseEvent.MOUSE_RELEASED, resizeFilter);
            scene.removeEventFilter(MouseEvent.MOUSE_MOVED, resizeFilter);
            scene.removeEventFilter(MouseEvent.MOUSE_DRAGGED, resizeFilter);
            scene.removeEventFilter(MouseEvent.MOUSE_CLICKED, resizeFilter);
        }
        // The border is the width of the band, inside and outside each edge, that counts as a
        // resize grip.
        final double border = UiScale.scale(0.5833D);
        
        // if the stage is resizable, add mouse filters to resize it at its edges
        if (getStage().isResizable())
        {
            resizeFilter = new MouseHandler()
            {
                private double sceneStartX = 0;
                private double sceneStartY = 0;
                private double screenStartX = 0;
                private double screenStartY = 0;
                private double startWidth = 0;
                private double startHeight = 0;
                private Cursor dragCursor = null;
                
                public void handleMouse(MouseEvent m)
                {
                    Node content = getStage().getContent();
            
                    boolean dragging = m.getEventType() == MouseEvent.MOUSE_DRAGGED;
                    double rootWidth = root.getBoundsInLocal().getWidth();
                    double rootHeight = root.getBoundsInLocal().getHeight();

                    // The mouse position is converted into the root's local coordinates, so the
                    // edge tests below compare against the root's own bounds rather than the
                    // stage's.
                    Point2D sceneClick = root.sceneToLocal(m.getSceneX(), m.getSceneY());
                    // An edge is hit when the pointer is within the border distance of it; the
                    // extra range checks stop a point far beyond the opposite end of that edge
                    // from counting. For example, with a border of 7 and a root 300 wide, x = 295
                    // hits the right edge.
                    boolean hitLeft = Math.abs(sceneClick.getX()) < border && 
                            sceneClick.getY() < rootHeight + border;
                    boolean hitRight = Math.abs(rootWidth - sceneClick.getX()) < border && 
                            sceneClick.getY() < rootHeight + border;
                    boolean hitTop = Math.abs(sceneClick.getY()) < border && 
                            sceneClick.getX() < rootWidth + border && 
                            sceneClick.getX() + border > 0;
                    boolean hitBottom = Math.abs(rootHeight - sceneClick.getY()) < border && 
                            sceneClick.getX() < rootWidth + border && 
                            sceneClick.getX() + border > 0;
                    
                    // The cursor shape is only updated while the primary button is up, so it stays
                    // fixed for the whole drag; the drag direction is taken from that cursor.
                    if (m.isPrimaryButtonDown() == false)
                    {
                        
                        if (hitRight || hitLeft || hitTop || hitBottom)
                        {
                            if (content != null)
                            {
                                content.setCursor(null);
                            }
                            if (hitTop && hitRight)
                            {
                                scene.setCursor(Cursor.NE_RESIZE);
                            }
                            else if (hitTop && hitLeft)
                            {
                                scene.setCursor(Cursor.NW_RESIZE);
                            }
                            else if (hitBottom && hitRight)
                            {
                                scene.setCursor(Cursor.SE_RESIZE);
                            }
                            else if (hitBottom && hitLeft)
                            {
                                scene.setCursor(Cursor.SW_RESIZE);
                            }
                            else if (hitTop)
                            {
                                scene.setCursor(Cursor.N_RESIZE);
                            }
                            else if (hitBottom)
                            {
                                scene.setCursor(Cursor.S_RESIZE);
                            }
                            else if (hitLeft)
                            {
                                scene.setCursor(Cursor.W_RESIZE);
                            }
                            else
                            {
                                scene.setCursor(Cursor.E_RESIZE);
                            }
                        }
                        else
                        {
                            if (content != null)
                            {                        
                                content.setCursor(Cursor.MOVE);
                            }
                            scene.setCursor(null);
                        }
                    }
                    
                    if ((hitRight || hitLeft || hitTop || hitBottom) && 
                            m.getEventType() == MouseEvent.MOUSE_PRESSED)
                    {
                        sceneStartX = m.getSceneX();
                        sceneStartY = m.getSceneY();
                        screenStartX = m.getScreenX();
                        screenStartY = m.getScreenY();
                        startWidth = getStage().getWidth();
                        startHeight = getStage().getHeight();
                        // The cursor in effect at the press decides which edges move during the
                        // drag. It is cleared on release so a later drag that starts in the
                        // interior moves nothing.
                        dragCursor = scene.getCursor();
                    }
                    else if (m.getEventType() == MouseEvent.MOUSE_RELEASED)
                    {
                        dragCursor = null;
                    }
                    
                    if (dragging)
                    {
                        double deltaX = m.getScreenX() - screenStartX;
                        double deltaY = m.getScreenY() - screenStartY;
                        
                        // Dragging the left edge moves the window's x to follow the pointer and
                        // shrinks the width by the same amount, so the right edge stays in place.
                        // For example, a start width of 400 and a drag 30 to the right gives a
                        // width of 370.
                        if (dragCursor == Cursor.W_RESIZE || 
                                dragCursor == Cursor.NW_RESIZE || 
                                dragCursor == Cursor.SW_RESIZE)
                        {
                            getStage().setX(m.getScreenX() - sceneStartX);
                            getStage().setWidth(startWidth - deltaX);
                        }
                        else if (dragCursor == Cursor.E_RESIZE || 
                                dragCursor == Cursor.NE_RESIZE || 
                                dragCursor == Cursor.SE_RESIZE)
                        {
                            getStage().setWidth(startWidth + deltaX);
                        }
                        // Vertical resizing is checked independently of horizontal resizing, so a
                        // corner cursor such as NW_RESIZE changes both axes within the same event.
                        if (dragCursor == Cursor.N_RESIZE || 
                                dragCursor == Cursor.NW_RESIZE || 
                                dragCursor == Cursor.NE_RESIZE)
                        {
                            getStage().setY(m.getScreenY() - sceneStartY);
                            getStage().setHeight(startHeight - deltaY);
                        }
                        else if (dragCursor == Cursor.S_RESIZE || 
                                dragCursor == Cursor.SW_RESIZE || 
                                dragCursor == Cursor.SE_RESIZE)
                        {
                            getStage().setHeight(startHeight + deltaY);
                        }
                        
                        // The event is consumed only during an edge drag, so drags in the interior
                        // still reach the content.
                        if (dragCursor != null)
                        {
                            m.consume();
                        }
                    }
                    
                    // A still double click with the primary button over the content toggles
                    // maximized; a click that moved since the press does not count.
                    if (m.getButton() == MouseButton.PRIMARY && m.getClickCount() == 2 && m.isStillSincePress())
                    {
                        if (content != null && content.isHover())
                        {
                            getStage().setMaximized(!getStage().isMaximized());
                            m.consume();
                        }
                    }
                }

                @Override
                public void handle(MouseEvent event)
                {
                    handleMouse(event);
                }
            };
            scene.addEventFilter(MouseEvent.MOUSE_PRESSED, resizeFilter);
            scene.addEventFilter(MouseEvent.MOUSE_RELEASED, resizeFilter);
            scene.addEventFilter(MouseEvent.MOUSE_MOVED, resizeFilter);
            scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, resizeFilter);
            scene.addEventFilter(MouseEvent.MOUSE_CLICKED, resizeFilter);
        }        
    }
}
