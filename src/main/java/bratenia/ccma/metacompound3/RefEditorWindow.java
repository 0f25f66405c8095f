/*
 * Builds the reference editor's fixed-size window: menu bar and toolbar on top, the reference pane
 * and compound edit pane side by side in a split-pane style row, and the editor's status bar at
 * the bottom. A listener on the edited compound rebuilds a compound from it whenever its ID, name,
 * formula, weight, optional fields or document file change, and passes the result to the reference
 * pane. Disposal removes that listener first, then disposes the child parts, then the base window.
 * The title stays plain while the compound has no file.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.app.ui.refpane.RefPane;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.utils.fxthread.FxThread;

import javafx.css.PseudoClass;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class RefEditorWindow
    extends DocumentWindowTitle
{
    /**
     * Publishes the inherited DEFAULT_SIZE under this class's name.
     */
    public static final Dimension2D defaultSize = DEFAULT_SIZE;

    private final RefCardModule editor;

    private RefEditorMenuBar menuBar;
    private CompoundEditPane cardsController;
    private RefPane spectrumPane;

    private StateListener listener;

    public RefEditorWindow( RefCardModule editor )
    {
        // The edited compound is handed to the base window here; the third argument is passed as
        // null.
        super( ModuleId.REFEDITOR, editor.getRefCard(), null );
        this.editor = editor;
        // Layout must be built before listeners are registered, because the listener writes to
        // spectrumPane, which buildLayout creates.
        buildLayout();
        setPrefKey( "refeditor.window.geometry" );
        // The window keeps its computed size: the size is locked and resizing is turned off.
        setSizeLocked(true);
        setResizable(false);
        registerListeners();
    }

    @Override
    public void dispose()
    {
        // The listener goes first so that no compound change can reach the reference pane after it
        // has been disposed.
        unregisterListeners();
        menuBar.dispose();
        cardsController.dispose();
        spectrumPane.dispose();
        super.dispose();
    }

    @Override
    protected String buildTitle()
    {
        // an unsaved compound has no location to show, so keep the plain title
        if( editor != null && editor.getRefCard().getFile() == null )
        {
            return getTitle();
        }
        return super.buildTitle();
    }

    private void buildLayout()
    {
        BorderPane contentPane = new BorderPane();
        getContentPane().setContent( contentPane );

        // MenuBar
        menuBar = new RefEditorMenuBar( editor );
        contentPane.setTop( new VBox( menuBar, menuBar.createToolBar() ) );

        // The override ignores the id it receives and loads the structure from whatever compound
        // the pane currently holds.
        spectrumPane = new RefPane()
        {
            @Override
            protected Object compoundFromId( long id )
            {
                return MetaCompoundManager.loadStructure( this.getCompound(), null );
            }
        };
        // In JavaFX, negative infinity equals Region.USE_PREF_SIZE, so the pane's width is pinned
        // to its preferred width.
        spectrumPane.setMaxWidth( Double.NEGATIVE_INFINITY );
        spectrumPane.setMinWidth( Double.NEGATIVE_INFINITY );

        cardsController = new CompoundEditPane( editor );

        StackPane divider = new StackPane();
        divider.getStyleClass().add( "split-pane-divider" );
        // A plain HBox is given the split-pane style class, a divider node and the horizontal
        // pseudo-class, so it takes the theme's split-pane look.
        HBox panes = new HBox( spectrumPane, divider, cardsController );
        panes.getStyleClass().add( "split-pane" );
        panes.pseudoClassStateChanged( PseudoClass.getPseudoClass( "horizontal" ), true );
        contentPane.setCenter( panes );
        contentPane.setBottom(editor.getStatusBar() );


        // Sizing is queued with runLater rather than called directly, so it runs after the
        // constructor has finished building the layout.
        FxThread.runLater( () -> sizeToScene() );
    }

    private void registerListeners()
    {
        // Captured once; the listener keeps reading this compound instance for as long as it stays
        // registered.
        MetaCompound compound = editor.getRefCard();
        // The argument o is ignored: any of the listed changes causes a full rebuild with
        // buildCompound(null).
        listener = o -> {
            bratenia.ccma.metacompound2.MetaCompound loadedCompound = compound.buildCompound( null );
            // When the compound cannot be built, the pane gets MetaCompound.UNKNOWN rather than
            // null.
            spectrumPane.setCompound( loadedCompound != null ? loadedCompound : bratenia.ccma.metacompound2.MetaCompound.UNKNOWN );
        };
        // Same property set as the pane displays, plus the document-file event so a change of file
        // also refreshes the pane.
        compound.addListener( listener, MetaCompound.Property.CCID, MetaCompound.Property.COMMON_NAME, MetaCompound.Property.MOL_FORMULA, MetaCompound.Property.MOL_WEIGHT,
                MetaCompound.Property.OPT_FIELDS, DocumentState.DocumentEvent.DOCUMENT_FILE);
    }

    private void unregisterListeners()
    {
        // Removal uses the same listener reference that registerListeners stored.
        editor.getRefCard().removeListener( listener );
    }
}
