/*
 * Shows the legend categories of a chart host as a vertical stack inside a scroll pane, hidden
 * until a document is opened. The constructor mirrors the categories list into the VBox, builds
 * the layout and then registers listeners. Model content events add or remove categories through
 * the abstract createCategory. Mouse enter and exit events on the legend or any child recompute
 * which category is highlighted, and document open and close events toggle visibility. Dropped CNX
 * files or folders are walked, filtered and handed to the host as an overlay task, and dispose
 * releases the categories and removes the model, host and mouse listeners.
 */
package bratenia.ccma.legend;

import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.legend2.LegendContentListener;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.controls.FitScrollPane;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class LegendBase extends Region
{
    /**
     * Built once when the class loads, so the icon is loaded then and the same item is shared by
     * every legend.
     */
    public static final SideBarItem legendTab = new SideBarItem(
            CommonMessages.legendSideBarName$,
            "legend",
            ImageUtils.loadImage("/graphics/icons/common/legend/24x24/legend.png"),
            10
    );

    private final ChartContext host;

    private final FitScrollPane scrollPane;
    private final VBox categoryPanes;
    /**
     * Holds the categories that are shown; the VBox children follow it through the content
     * binding, so categories are added and removed here and never directly on the VBox.
     */
    private final ObservableList<LegendCategory> categories;

    /**
     * Kept so that detachListeners can remove exactly the instances that attachListeners
     * registered.
     */
    private LegendContentListener dataListener;
    private DocumentListener visibilityListener;
    private MouseHandler hoverHandler;

    public LegendBase(final ChartContext w) {
        super();
        
        scrollPane = new FitScrollPane();
        categoryPanes = new VBox();
        categories = FXCollections.observableArrayList();

        this.host = w;
        
        checkNotNull(this.host);
            
        // Copies the current list and then keeps the VBox children equal to categories, with each
        // LegendCategory used as a Node.
        Bindings.bindContent(categoryPanes.getChildren(), categories);
        
        buildLayout();

        // Stays hidden until the host reports an opened document through the visibility listener.
        setVisible(false);
        
        attachListeners();
    }

    /**
     * Categories are disposed and cleared before unbinding, so the clear also empties the VBox;
     * afterwards the legend no longer reacts to the model, the host or the mouse.
     */
    public void dispose() {
        for ( LegendCategory category : categories )
        {
            category.dispose();
        }
        categories.clear();        
        Bindings.unbindContent(categoryPanes.getChildren(), categories);        
        detachListeners();
    }
    
    protected ChartContext getHost()
    {
        return host;
    }
    
    /**
     * Linear search by equals on each category's key; returns null when no category has that key,
     * and a null key is rejected.
     */
    protected final LegendCategory findCategory( Object key )
    {
        checkNotNull(key);
        
        LegendCategory category = null;
        for ( LegendCategory legendCategory : categories ) {
            if ( legendCategory.getKey().equals(key) ) {
                category = legendCategory;
                break;
            }
        }        
        return category;        
    }
    
    /**
     * Called only from the content listener, and only when no category exists yet for the key, so
     * an implementation can always build a fresh one.
     */
    protected abstract LegendCategory createCategory( Object key );        
    
    @Override
    protected void layoutChildren() {
        final List<Node> managed = getManagedChildren();
        final double width = getWidth();
        final double height = getHeight();

        final double top = getInsets().getTop();
        final double right = getInsets().getRight() ;
        final double left = getInsets().getLeft();
        final double bottom = getInsets().getBottom();

        // Every managed child gets the full content box, the size minus the insets, placed
        // top-centred, with half the height as baseline offset; for example, a 200 by 300 legend
        // with 10 px insets on each side offers 180 by 280.
        for ( int i = 0, size = managed.size(); i < size; i++ ) {
            final Node child = managed.get(i);
            layoutInArea(child, left, top, width - left - right, height - top - bottom, height / 2, HPos.CENTER, VPos.TOP);
        }
    }

    private void buildLayout() {
        
        // Assemble the layout
        this.getStyleClass().add("legend");
        
        this.setMaxHeight(Double.MAX_VALUE);
                
        categoryPanes.getStyleClass().add("legend-category-panes");
        categoryPanes.setAlignment( Pos.TOP_CENTER );
        categoryPanes.setFillWidth(true);
        
        scrollPane.setContent(categoryPanes);
        // Content is fitted to the viewport width, so only vertical scrolling is possible.
        scrollPane.setHbarPolicy( javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER );
        scrollPane.setFitToWidth( true );
        
        // USE_PREF_SIZE as the maximum keeps the scroll pane and its border pane at their
        // preferred height instead of filling the legend, and layoutChildren keeps them at the
        // top.
        scrollPane.setMaxHeight( Double.NEGATIVE_INFINITY );
        
        final StackPane borderPane = new StackPane(scrollPane);
        borderPane.getStyleClass().add("legend-border-pane");
        borderPane.setMaxHeight( Double.NEGATIVE_INFINITY );
        borderPane.setAlignment( Pos.TOP_LEFT );
        
        getChildren().add( borderPane );
    }

    private void addCategory(LegendCategory category) {
        checkNotNull( category );
        categories.add(category);
        // Sorting after each insert keeps the VBox in LegendCategory.ORDER, whatever order the
        // keys arrive in.
        categories.sort(LegendCategory.ORDER);
        updateCategoryHover();
    }

    private void removeCategory(LegendCategory category) {
        checkNotNull( category );
        categories.remove(category);
        // Removed from the list first, so the VBox drops the node before the category is disposed.
        category.dispose();
        updateCategoryHover();
    }

    // While the pointer is over the legend but over no category, highlight the first or last category
    private void updateCategoryHover() {
        checkNotNull(categoryPanes);
        if ( isHover() ) {
            boolean childHover = false;
            // Scans every category, and the flag stops changing once one reports hover, so
            // childHover is true when any category is under the pointer.
            for (int i = 0; i < categories.size(); i++) {
                final LegendCategory lc = categories.get(i);
                if ( ! childHover ) {
                    childHover = lc.isHover();
                }
            }
            if ( ! childHover && ! categories.isEmpty() ) {
                final LegendCategory firstCategory = categories.get(0);
                final LegendCategory lastCategory = categories.get(categories.size() - 1);
                boolean above = false;
                if ( categoryPanes != null ) {
                    // The scene must be a TrackingScene, or this cast throws; when it gives no
                    // pointer position in categoryPanes, above stays false and the last category
                    // is highlighted.
                    if (((TrackingScene) getScene()).getMousePositionIn(categoryPanes) != null) {
                        // A pointer at or above the first category's top edge picks the first
                        // category, and any lower pointer picks the last; with the first category
                        // at layoutY 4, y 2 picks the first and y 400 the last.
                        above = ((TrackingScene) getScene()).getMousePositionIn(categoryPanes).getY() <= firstCategory.getLayoutY();
                    } else {
                        Log.logObject("JavaFX bug prevented!");
                    }
                }
                if ( above ) {
                    firstCategory.highlightedProperty().set( true );
                } else {
                    lastCategory.highlightedProperty().set( true );
                }
            } else {
                // Once the pointer is over a category, the fallback highlight is cleared from all
                // categories.
                for (LegendCategory category : categories) {
                    category.highlightedProperty().set(false);
                }
            }

        } else {
            for ( LegendCategory category : categories ) {
                category.highlightedProperty().set(false);
            }
        }
    }

    private void attachListeners() {
        
        // detachListeners looks the model up again the same way, so the host has to keep returning
        // this model for the removal to find the listener.
        final LegendModel model = host.getLegendHost().getLegend();
        
        // Fired per key. When the model has children for the key, a category is created only if
        // none exists yet, so repeated events make no duplicates. When it has no children, the
        // existing category, if there is one, is removed.
        dataListener = ( key ) -> {
            if ( model.hasChildren( key ) ) {
                if ( findCategory( key ) == null ) {
                    final List children = model.getChildren( key );
                    // With assertions enabled, a key that has anything other than exactly one
                    // child stops here.
                    assert children.size() == 1;
                    addCategory( createCategory( key ) );
                }
            } else {
                final LegendCategory existing = findCategory( key );
                if ( existing != null ) {
                    removeCategory( existing );
                }
            }
        };
        
        model.addContentListener(null, dataListener);

        visibilityListener = new ChangeListenerAdapter() {
            @Override
            public void onDocumentOpened(DocumentState.DocumentLocation location) {
                setVisible( true );
            }
            @Override
            public void onDocumentClosed() {
                setVisible( false );
            }
        };
        
        host.addChangeListener(visibilityListener);

        hoverHandler = ( evt ) -> { updateCategoryHover(); };
        addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, hoverHandler);
        addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, hoverHandler);

        // Only the PROCESSOR and PROFILER modules accept more than one dropped path.
        final boolean multiFileAllowed = host.getType() == ModuleId.PROCESSOR || host.getType() == ModuleId.PROFILER;
        
        DragDropHandler dragHandler = new DragDropHandler(multiFileAllowed, FileType.CNX.getExtension() ) {
            @Override
            protected void onFilesDropped(final List<Path> rawPaths) {
                // In a module without multi-file support, a drop of several paths only shows a
                // warning, and nothing is walked or overlaid.
                if (rawPaths.size() > 1 && !multiFileAllowed) {
                    MessageDialog.showWarning(
                            host.getWindow(),
                            "You can only drag a single CNX file to overlay",
                            host.getType().getModuleName() + " Overlay", true);
                } else {
                    final PathMatcher matcher = new ExtensionPathMatcher( FileType.CNX.getExtension() );
                    
                    // A TreeSet sorts the collected paths and drops duplicates, so a folder
                    // dropped together with a CNX file inside it yields that file once.
                    final TreeSet<Path> paths = new TreeSet<Path>();

                    final SimpleFileVisitor<Path> finder = new SimpleFileVisitor<Path>()
                    {
                        @Override
                        public FileVisitResult visitFileFailed(Path file,
                                                               IOException exc) throws IOException {
                            return handleFailure(file, exc);
                        }
                        
                        @Override
                        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                            return collectFile(path, attrs);
                        }
                        
                        @Override
                        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                            return skipIgnoredDirectory(path, attrs);
                        }
                        
                        public FileVisitResult handleFailure(Path file, IOException exc) throws IOException {
                            // Unreadable or vanished entries are logged and skipped, so one bad
                            // entry does not end the walk; a link cycle, possible because links
                            // are followed, skips that subtree; any other error is rethrown by the
                            // superclass and ends the walk.
                            if (exc instanceof AccessDeniedException) {
                                Log.logObject("Warning: AccessDeniedException while in recurseAndFilter: " + file.toString());
                                return FileVisitResult.CONTINUE;
                            }
                            else if (exc instanceof FileNotFoundException || exc instanceof NoSuchFileException) {
                                Log.logObject("Warning: NoSuchFileException while in recurseAndFilter: " + file.toString());
                                return FileVisitResult.CONTINUE;
                            }
                            else if (exc instanceof FileSystemLoopException) {
                                Log.logObject("Warning: FileSystemLoopException while in recurseAndFilter: " + file.toString());
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            else {
                                return super.visitFileFailed(file, exc);
                            }
                        }
                        
                        public FileVisitResult skipIgnoredDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                            if (FileUtils.isIgnored(path)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            else {
                                return super.preVisitDirectory(path, attrs);
                            }
                        }
                        
                        public FileVisitResult collectFile(Path path, BasicFileAttributes attrs) {
                            boolean isIgnored = FileUtils.isIgnored(path);
                            // With a depth limit, walkFileTree reports directories at the deepest
                            // level through visitFile, so they are filtered out here.
                            boolean isDirectory = attrs.isDirectory();
                            boolean isMatched = matcher == null ||  matcher.matches(path);
                            
                            if (!isIgnored && !isDirectory && isMatched) {
                                paths.add(path);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    };

                    Path realPath;
                    for (Path rawPath : rawPaths) {
                        // Each dropped path is made absolute and normalized before walking; a
                        // dropped file is visited on its own, and a folder is searched up to 5
                        // levels down.
                        realPath = rawPath.toAbsolutePath().normalize();

                        try {
                            Files.walkFileTree(realPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 5, finder);
                        } catch (IOException she) {
                            // A failure discards everything found so far, including files from
                            // earlier dropped paths, and no overlay task is started.
                            paths.clear();
                            throw new RuntimeException("Error encountered while in recurseAndFilter", she);
                        }
                    }
                    
                    // Nothing runs when no matching file was found; the host must be a Component
                    // for this cast, and the task receives the paths in sorted order.
                    if ( ! paths.isEmpty() ) {
                        host.execute(new SpectrumOverlayTask((Component)host, null, new ArrayList(paths)));
                    }
                }
            }
        };
        
        this.setOnDragOver( dragHandler );
        this.setOnDragDropped( dragHandler );
    }

    private void detachListeners() {
        // Undoes the model, visibility and hover registrations made in attachListeners, using the
        // fields that kept those instances.
        host.getLegendHost().getLegend().removeContentListener(dataListener);
        host.removeChangeListener(visibilityListener);
        removeEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, hoverHandler);
        removeEventHandler(MouseEvent.MOUSE_EXITED_TARGET, hoverHandler);
    }
}
