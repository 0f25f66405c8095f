/*
 * Keeps a most-recent-first list of paths, saves it to a text file and rebuilds the menu items
 * from it. The constructor loads the file in a background task that then calls refreshItems;
 * refreshItems prunes invalid entries in a task and rebuilds the items once that finishes.
 * addRecentPath moves a path to the front, refreshes the menu and writes the file from its own
 * thread. These threads share recentPaths, and every edit, read and write of the list in the tasks
 * holds its monitor. Subclasses supply the item limit, the storage location and how a chosen path
 * is opened.
 */
package bratenia.ccma.dualist;

import static bratenia.utils.log.Log.logObjectWithThrowable;

import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.NamedThread;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A menu that allows selection and keeps track of recently accessed files.
 */
public abstract class RecentFilesMenu extends DisableableMenu {

    /**
     * Most recent first. addRecentPath caps the list at ten, while loadRecent takes every
     * non-blank line of the file.
     */
    private final LinkedList<Path> recentPaths = Lists.newLinkedList();
    /**
     * One handler serves every item, and each item carries its path as user data. The list is
     * refreshed after opening so that paths which have become invalid drop out.
     */
    private final ActionHandler itemHandler = e -> {
        Path p = (Path) ((MenuItem) e.getTarget()).getUserData();
        openRecent(p);
        refreshItems();
    };

    public RecentFilesMenu(String label, String iconPath) {
        super();
        setText(label);
        Node img = iconPath == null ? null : ImageUtils.loadImageView(iconPath);
        this.setGraphic(img);
        setPropagatesDisable(true);
        // Loading starts here, so a new menu stays empty until the background read finishes and
        // refreshes it.
        loadRecent();
    }

    /**
     * The number of entries shown in the menu; at most 10 are shown.
     *
     * @return the maximum number of menu entries
     */
    protected abstract int getMaxItems();

    /**
     * A path representing a location to store the serialized recent items
     *
     * @return Path
     */
    protected abstract Path getStoragePath();

    /**
     * Actually open a recent file in the manner defined by the subclass. This will be invoked
     * when one of the recent file menu items is clicked. The path passed in is guaranteed to
     * be non-null.
     *
     * @param path
     */
    protected abstract void openRecent(Path path);

    /**
     * refreshItems removes entries that fail this check; by default it keeps the paths that
     * FileUtils.isReadableFile accepts.
     */
    protected boolean isValidEntry(Path path) {
        return FileUtils.isReadableFile(path);
    }

    public void refreshItems() {
        new BackgroundTask<Object>() {

            @Override
            public Object compute() {
                synchronized (recentPaths) {
                    // Index loop with i-- after each removal, so the element that shifts into slot
                    // i is checked as well.
                    for (int i = 0; i < recentPaths.size(); i++) {
                        Path p = recentPaths.get(i);
                        if (!isValidEntry(p)) {
                            recentPaths.remove(p);
                            i--;
                        }
                    }
                }
                return null;
            }

            @Override
            public void onResult(Object o) {
                List<MenuItem> items = getItems();
                // Old items lose the handler before the menu is emptied and rebuilt from the
                // current list.
                for (MenuItem item : items) {
                    // Detach the handler from items that are about to be removed from the menu
                    item.setOnAction(null);
                }
                items.clear();
                int i = 0;
                // Shows at most min(getMaxItems(), 10) paths: 5 if a subclass returns 5, and 10 if
                // it returns 20.
                int maxItems = Math.min(getMaxItems(), 10);
                for (Path p : recentPaths) {
                    if (i >= maxItems)
                        break;
                    String label = FileUtils.toDisplayPath(p).toString();
                    ActionMenuItem menuItem;
                    menuItem = new ActionMenuItem(label);
                    // Mnemonic parsing is off so that underscores in a path appear literally.
                    menuItem.setMnemonicParsing(false);
                    Image icon = FileType.detect(p).getIcon();
                    if (icon != null) {
                        ImageView img = new ImageView(icon);
                        menuItem.setGraphic(img);
                    }
                    menuItem.setUserData(p);
                    menuItem.setOnAction(itemHandler);
                    items.add(menuItem);
                    i++;
                }
            }
        }.start();
    }

    /**
     * A null path is ignored. An existing path moves to the front, so [a, b, c] plus b gives [b,
     * a, c], and an eleventh path pushes the oldest off the end.
     */
    public void addRecentPath(Path path) {
        if (path != null) {
            synchronized (recentPaths) {
                if (recentPaths.contains(path)) {
                    recentPaths.remove(path);
                }
                recentPaths.addFirst(path);
                while (recentPaths.size() > 10) {
                    recentPaths.removeLast();
                }
            }
            refreshItems();
            saveRecent();
        }
    }

    private void loadRecent() {
        // BackgroundTask because file I/O
        new BackgroundTask<Object>() {
            @Override
            protected Object compute() {
                // Nothing is loaded without a storage path or a readable file. Otherwise the list
                // is replaced by the file's lines, one path per line, trimmed, with blank lines
                // skipped. A read error is logged and keeps the lines read before it.
                Path storagePath = getStoragePath();
                if (storagePath != null && FileUtils.isReadableFile(storagePath)) {
                    synchronized (recentPaths) {
                        recentPaths.clear();
                        try (Reader reader = FileUtils.openReader(storagePath, StandardCharsets.UTF_8);
                             LineNumberReader lnr = new LineNumberReader(reader)) {
                            String line = lnr.readLine();
                            while (line != null) {
                                String t = line.trim();
                                if (!"".equals(t))
                                    recentPaths.addLast(Paths.get(t));
                                line = lnr.readLine();
                            }
                        } catch (IOException e) {
                            logObjectWithThrowable("ERROR: can't read " + storagePath, e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onResult(Object o) {
                refreshItems();
            }
        }.start();
    }

    private void saveRecent() {
        new NamedThread("RecentFilesMenuPersistence") {
            @Override
            public void run() {
                Path storagePath = getStoragePath();
                synchronized (recentPaths) {
                    // Overwrites the storage file with each path that still exists, written as its
                    // real path. An IOException, including one from toRealPath, stops the writing
                    // and is logged, which can leave the file partly written.
                    try (Writer writer = Files.newBufferedWriter(storagePath, StandardCharsets.UTF_8)) {
                        for (Path p : recentPaths) {
                            if (Files.exists(p))
                                writer.write(p.toRealPath() + FileUtils.LINE_SEPARATOR);
                        }
                    } catch (IOException e) {
                        logObjectWithThrowable("ERROR writing " + storagePath, e);
                    }
                }
            }
        }.start();
    }
}
