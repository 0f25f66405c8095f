package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.libman2.CompoundSelectionState;

import javafx.geometry.Dimension2D;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The Compound Library document window.
 */
public final class LibManWindow extends DocumentWindowTitle {

    /**
     * The module handling library management.
     */
    private final LibmanModule libMan;

    /**
     * The menu bar.
     */
    private LibManMenuBar menuBar;

    /**
     * Updates the title when the active compound set changes.
     */
    private StateListener titleListener;

    /**
     * Default window size.
     */
    public static final Dimension2D defaultSize = DEFAULT_SIZE;

    /**
     * Create window.
     * 
     * @param libMan currently handling library management
     */
    public LibManWindow(final LibmanModule libMan) {
        // The base constructor can call buildTitle before the libMan field is set, which is why it
        // checks libMan for null.
        super(ModuleId.LIBMAN, libMan.getModel(), "/graphics/icons/libman/32x32/libman.png");
        this.libMan = libMan;
        // The layout is built immediately; the title listener is attached afterwards, in
        // addActiveSetTitleListener.
        buildLayout();
        // set default geometry
        setDefaultSize(defaultSize);
        setPrefKey("libman.window.geometry");

        addActiveSetTitleListener();

        // Focus goes to the compound table view once the scene content has been built.
        libMan.getCompoundTableView().requestFocus();

    }

    /**
     * Clean up all listeners registered by view.
     */
    @Override
    public void dispose() {
        // The title listener is removed before the menu bar and the base class are disposed.
        removeActiveSetTitleListener();
        this.menuBar.dispose();
        super.dispose();
    }

    /**
     * Start listening for active compound set changes to update the title.
     */
    private void addActiveSetTitleListener() {
        final CompoundSelectionState libState = this.libMan.getModel();
        // register title listener
        this.titleListener = (changed) -> {
            // The title is rebuilt only when the active compound set changes.
            setTitle(buildTitle());
        };
        libState.addListener(this.titleListener, CompoundSelectionState.Change.ACTIVE_COMPOUNDSET);
    }

    /**
     * Stop listening for title changes.
     */
    private void removeActiveSetTitleListener() {
        final CompoundSelectionState filter = this.libMan.getModel();
        if (filter != null) {
            filter.removeListener(this.titleListener);
            this.titleListener = null;
        }
    }

    /**
     * Build the title of the document window.
     * 
     * @return String the new title
     */
    @Override
    protected String buildTitle() {
        // A title built with a non-null libMan reads like "<set type name><separator><base
        // title>".
        final StringBuffer sb = new StringBuffer();
        // the module may not be set yet while the base class is constructed
        if (this.libMan != null) {
            // Add essential data to title
            sb.append(this.libMan.getModel().getCompoundSetType().getName());
            sb.append(CommonMessages.documentStageTitleTextSeparator$);
        }
        // Append base class implementation
        sb.append(super.buildTitle());

        return sb.toString();
    }

    /**
     * Create the menu and layout panels.
     */
    private void buildLayout() {

        // Adds a root pane.
        final BorderPane rootPanel = new BorderPane();
        getContentPane().setContent(rootPanel);

        // Place menu bar in north.
        this.menuBar = new LibManMenuBar(this.libMan);
        // The menu bar must exist before createToolBar is called, because the toolbar reads
        // actions from the same module.
        rootPanel.setTop(new VBox(this.menuBar, this.menuBar.createToolBar()));

        // Create a sidebar split pane.
        final SideBarSplitPane sideBar = this.libMan.getMenuHandler();
        sideBar.setContent(createToolPane());
        rootPanel.setCenter(sideBar);

        // Add bottom panel.
        rootPanel.setBottom(this.libMan.getActions());
        buildTitle();
    }

    /**
     * Creates a tool pane for consumption by the sidebar split pane.
     * 
     * @return the created Node.
     */
    private Node createToolPane() {
        final BorderPane toolPane = new BorderPane();

        // Top pane.
        toolPane.setTop(this.libMan.getCompoundErrorView());

        // Center pane.
        toolPane.setCenter(this.libMan.getCompoundTableView());

        return toolPane;
    }

}
