/*
 * Stores legend lines by key and keeps each parent's child keys in order. Each line has a parent,
 * name, description, color, optional fixed visibility and optional file path. Every mutator checks
 * its arguments with Guava Preconditions before touching state, then updates the maps. It then
 * fires item events with the changed key and, for adds, removes and reorders, content events with
 * the parent. Most setters fire only on a real change, and a parent need not be an entry itself.
 */
package bratenia.ccma.legend2;

import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.ListenerRegistry;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.scene.paint.Color;

public final class LegendModel {

    /**
     * Item listeners are registered against a target object, and every item event here is fired
     * with the changed entry's key as that target.
     */
    private final ListenerRegistry<LegendItemListener> itemListeners = new ListenerRegistry<>();
    /**
     * Content listeners are registered against a parent; add, remove and a real reorder fire
     * contentsChanged with that parent.
     */
    private final ListenerRegistry<LegendContentListener> contentListeners = new ListenerRegistry<>();

    private final HashMap<Object, Entry> entries = new HashMap<>();
    /**
     * Each list holds a parent's child keys in legend order: add appends, setChildren replaces the
     * order, and remove drops the list once it is empty, so a parent has a list exactly while it
     * has children.
     */
    private final HashMap<Object, List<Object>> childrenByParent = new HashMap<>();

    private final ColorCycle colorCycler = new ColorCycle(this);

    public boolean contains(Object key) {
        return entries.containsKey(key);
    }

    /**
     * Rejects a null key, parent or color, a blank name and a key already present, all before any
     * state changes, so a failed call leaves the model as it was. A null visible makes the line
     * fixed and a null description is stored as an empty string. Adding A then B under parent P
     * leaves P's children as [A, B].
     */
    public void add(Object key, Object parent, String name, String description, Color color, Boolean visible) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(parent);
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(!contains(key));

        // Add the new entry.
        description = (description == null ? "" : description);
        entries.put(key, new Entry(parent, name, description, color, visible));

        // Add the key to childrenByParent.
        final List<Object> children;
        if (childrenByParent.containsKey(parent)) {
            children = childrenByParent.get(parent);
        } else {
            // The first child of a parent creates its list, which is what makes
            // hasChildren(parent) true.
            children = new ArrayList<>();
            childrenByParent.put(parent, children);
        }
        children.add(key);

        // Fire off the listeners.
        itemListeners.fireFor(key, listener -> listener.itemAdded(key, parent));
        contentListeners.fireFor(parent, listener -> listener.contentsChanged(parent));
    }
    
    /**
     * Same as add, but also stores the line's file path.
     */
    public void addWithPath(Object key, Object parent, String name, String description, Color color, Boolean visible, Path p) {        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(parent);
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(!contains(key));

        // Add the new entry.
        description = (description == null ? "" : description);
        // Apart from this call, which also stores p as the entry's path, the method matches add
        // step for step; p itself is not checked and may be null.
        entries.put(key, new Entry(parent, name, description, color, visible, p));

        // Add the key to childrenByParent.
        final List<Object> children;
        if (childrenByParent.containsKey(parent)) {
            children = childrenByParent.get(parent);
        } else {
            children = new ArrayList<>();
            childrenByParent.put(parent, children);
        }
        children.add(key);

        // Fire off the listeners.
        itemListeners.fireFor(key, listener -> listener.itemAdded(key, parent));
        contentListeners.fireFor(parent, listener -> listener.contentsChanged(parent));
    }

    /**
     * Requires an existing key. The key leaves its parent's list, and a list left empty is
     * dropped, so getChildren on that parent then throws. Entries naming the removed key as their
     * parent stay where they are.
     */
    public void remove(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        // Remove the entry.
        Entry entry = entries.remove(key);

        // Remove key from its parent's children list.
        Object parent = entry.parent;
        List<Object> children = childrenByParent.get(parent);
        children.remove(key);
        if (children.isEmpty()) {
            childrenByParent.remove(parent);
        }

        // Fire off the listeners.
        itemListeners.fireFor(key, listener -> listener.itemRemoved(key, parent));
        contentListeners.fireFor(parent, listener -> listener.contentsChanged(parent));
    }

    public Object getParent(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        return entries.get(key).parent;
    }

    public boolean hasChildren(Object key) {
        return childrenByParent.containsKey(key);
    }

    /**
     * Throws for a key with no children, so check hasChildren first. The copy lets a caller
     * reorder it and hand it back to setChildren without touching the model.
     */
    public List<Object> getChildren(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(childrenByParent.containsKey(key));

        return new ArrayList<>(childrenByParent.get(key));
    }

    /**
     * Only reorders: the parent must have children, and the new list must be the same size, name
     * existing keys and hold no null. For children [A, B], passing [B, A] stores a copy and fires
     * contentsChanged. Passing [A, B] again fires nothing, because List.equals compares element by
     * element in order.
     */
    public void setChildren(Object parent, List<Object> children) {
        Preconditions.checkNotNull(parent);
        Preconditions.checkArgument(childrenByParent.containsKey(parent));
        Preconditions.checkArgument(childrenByParent.get(parent).size() == children.size());
        Preconditions.checkArgument(entries.keySet().containsAll(children));
        Preconditions.checkArgument(!children.contains(null));

        if (!childrenByParent.get(parent).equals(children)) {
            childrenByParent.put(parent, new ArrayList<>(children));
            contentListeners.fireFor(parent, listener -> listener.contentsChanged(parent));
        }
    }

    public String getName(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        return entries.get(key).name;
    }

    public void setName(Object key, String name) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkArgument(contains(key));

        Entry entry = entries.get(key);
        // An equal name fires nothing; only a real change reaches nameChanged.
        if (!name.equals(entry.name)) {
            entry.name = name;
            itemListeners.fireFor(key, listener -> listener.nameChanged(key, entry.parent, name));
        }
    }
    
    /**
     * Null for entries made by add until setPath gives them a file.
     */
    public Path getPath(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));
        
        return entries.get(key).path;
    }
    
    /**
     * Accepts a null path and, unlike the other setters, fires pathChanged even when the path is
     * the same.
     */
    public void setPath(Object key, Path file) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        Entry entry = entries.get(key);
        // The path stored in the entry is updated and listeners are told of the new file.
        entry.path = file;
        itemListeners.fireFor(key, listener -> listener.pathChanged(key, entry.parent, file));

    }

    public String getDescription(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        return entries.get(key).description;
    }

    public void setDescription(Object key, String description) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        // Null is stored as an empty string, so going from null to empty fires nothing.
        final String newDescription = (description == null ? "" : description);
        Entry entry = entries.get(key);
        if (!newDescription.equals(entry.description)) {
            entry.description = newDescription;
            itemListeners.fireFor(key, listener -> listener.descriptionChanged(key, entry.parent, newDescription));
        }
    }

    public Color getColor(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        return entries.get(key).color;
    }

    public void setColor(Object key, Color color) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(contains(key));

        Entry entry = entries.get(key);
        if (!color.equals(entry.color)) {
            entry.color = color;
            itemListeners.fireFor(key, listener -> listener.colorChanged(key, entry.parent, color));
        }
    }
    
    /* True when the visibility of the line cannot be changed. */
    public boolean isFixed(Object key) {
        // Does no checks of its own: an unknown key makes entries.get return null, and reading the
        // field then throws NullPointerException.
        return entries.get(key).visible == null;
    }

    public boolean isVisible(Object key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        Boolean visible = entries.get(key).visible;
        return (visible == null ? true : visible);
    }

    public void setVisible(Object key, boolean visible) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(contains(key));

        Entry entry = entries.get(key);
        // A fixed line throws even when the requested value is true; callers can test isFixed
        // first.
        if (entry.visible == null) {
            throw new UnsupportedOperationException("cannot change the visibility of this line!");
        } else if (!ObjectUtils.equal(visible, entry.visible)) {
            entry.visible = visible;
            itemListeners.fireFor(key, listener -> listener.visibilityChanged(key, entry.parent, visible));
        }
    }
    
    /* The colorCycle determines the colors used by the legend to display the lines. */
    public final ColorCycle getColorCycler() {
        return colorCycler;
    }

    public void addItemListener(Object target, LegendItemListener listener) {
        // Register with an entry's key as target, since item events are fired with that key.
        itemListeners.addListener(false, listener, target);
    }

    public void removeItemListener(LegendItemListener listener) {
        itemListeners.removeListener(listener);
    }

    public void addContentListener(Object parent, LegendContentListener listener) {
        contentListeners.addListener(false, listener, parent);
    }

    public void removeContentListener(LegendContentListener listener) {
        contentListeners.removeListener(listener);
    }

    /**
     * A read-only view of the live key set: it follows later adds and removes, and calls that
     * would modify it throw UnsupportedOperationException.
     */
    Iterable<Object> keys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * This internal wrapper class allows changing the properties of a legend
     * item without completely destroying its identity.
     */
    private static class Entry {

        /**
         * Final, so an entry cannot move to another parent; that takes a remove and a fresh add.
         */
        private final Object parent;
        private String name;
        private String description;
        private Color color;
        /**
         * Null means the visibility is fixed; isVisible then reports true and setVisible throws.
         */
        private Boolean visible;

        /* The path to the file for this line (if applicable). */
        private Path path;

        private Entry(Object parent, String name, String description, Color color, Boolean visible) {
            this.parent = parent;
            this.name = name;
            this.description = description;
            this.color = color;
            this.visible = visible;
            this.path = null;
        }
        
        // Constructor with additional Path parameter
        private Entry(Object parent, String name, String description, Color color, Boolean visible, Path p) {
            this.parent = parent;
            this.name = name;
            this.description = description;
            this.color = color;
            this.visible = visible;
            this.path = p;
        }
    }
}
