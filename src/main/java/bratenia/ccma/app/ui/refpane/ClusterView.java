/*
 * Shows a structure page with clickable clusters and keeps the set of selected cluster ids in step
 * with that page. When the structure changes, it asks the page for all cluster ids and clears the
 * selection. The page reports mouse events through a ClusterCallback placed on its window, and
 * those events update the hover flag and the selection. Any change of selection, stroke color or
 * hover is pushed back by updateStructure, which sends colors, hover state and selected ids to the
 * page's updateStructure function. Mouse press and release events record whether shift or shortcut
 * was held, and click handling reads that flag.
 */
package bratenia.ccma.app.ui.refpane;

import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.ColorUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import netscape.javascript.JSObject;

import proguard.annotation.KeepPublicClassMembers;

public class ClusterView
    extends RefPane
{

    private final ObjectProperty<Set<Integer>> selectedClusterIds = new UniqueObjectProperty<Set<Integer>>(new HashSet<Integer>())
    {

        public void setClusterIds(Set<Integer> ids)
        {
            // A null set becomes empty, and the stored set is an unmodifiable wrapper, so callers
            // change the selection only by setting a new set.
            super.set(Collections.unmodifiableSet(ids == null ? new HashSet<>() : ids));
        }

        @Override
        protected void invalidated()
        {
            updateStructure();
        }

        @Override
        public void set(Set<Integer> obj)
        {
            setClusterIds(obj);
        }

    };

    private final ObjectProperty<Color> strokeColor = new UniqueObjectProperty<Color>(Color.BLACK)
    {

        public void setStrokeColor(Color color)
        {
            Preconditions.checkNotNull(color);
            // Only red, green and blue are kept and the opacity is forced to 1.0; a null color
            // throws.
            super.set(new Color(color.getRed(), color.getGreen(), color.getBlue(), 1.0));
        }

        @Override
        protected void invalidated()
        {
            updateStructure();
        }

        @Override
        public void set(Color obj)
        {
            setStrokeColor(obj);
        }

    };

    private final ClusterCallback    clusterCallback = new ClusterCallback();
    private boolean                  hovered         = false;
    /**
     * All cluster ids the current page reported; empty until a String structure has loaded.
     */
    private final Set<Integer>       clusterIds      = new HashSet<>();
    /**
     * Whether shift or shortcut was held at the last mouse press or release over the web view.
     */
    private boolean                  shortcutDown    = false;
    private ChangeListener<Object>   loadListener;
    private MouseHandler             modifierKeyHandler;

    public ClusterView()
    {
        registerListeners();
    }

    /** The ids of the clusters highlighted in the structure. */
    public final ObjectProperty<Set<Integer>> selectedClusterIdsProperty()
    {
        return selectedClusterIds;
    }

    /** The color the highlighted clusters are drawn with. */
    public final ObjectProperty<Color> strokeColorProperty()
    {
        return strokeColor;
    }

    @Override
    public void dispose()
    {
        JSObject window = getWindow();
        if (window != null)
            window.removeMember("clusterCallback");
        unregisterListeners();
        super.dispose();
    }


    @Override
    protected void installCallbacks()
    {
        super.installCallbacks();
        JSObject window = getWindow();
        if (window != null)
            window.setMember("clusterCallback", clusterCallback);
        else
            Log.logObject("Warning: unable to set callback on window!");
        updateStructure();
    }

    private void updateStructure()
    {
        // Nothing is sent while the page is loading or has reported no clusters, for example after
        // a byte-array image structure.
        if ((!clusterIds.isEmpty()) && (! isLoading()))
        {
            Color stroke = strokeColor.get();
            // The fill is the stroke color at a fifth of its opacity; since the stroke is always
            // opaque, the fill opacity is 0.2.
            Color fill = strokeColor.get().deriveColor(0, 1, 1, 0.2);
            JsonObject json = new JsonObject().add("fill", ColorUtils.toWebString(fill))
                .add("stroke", ColorUtils.toWebString(stroke))
                .add("hovered", hovered)
                .add("selected", new JsonArray());
            for (Integer i: selectedClusterIds.get())
                json.get("selected").asArray().add(i);
            JSObject window = getWindow();
            if (window != null)
                window.call("updateStructure", json);
        }
    }

    private Set<Integer> parseClusterIds(Object obj)
    {
        JSObject array;
        Set<Integer> ids = new HashSet<>();
        if (obj instanceof JSObject)
        {
            array = (JSObject)obj;
            // Input that is not a JSObject yields an empty set, and slots that are not Integer are
            // skipped, so a page array of 3, "x", 5 gives {3, 5}.
            for (int i = 0; i < (int)array.getMember("length"); i++)
                if (array.getSlot(i) instanceof Integer)
                    ids.add((Integer) array.getSlot(i));
        }
        return (ids);
    }

    private List<Double> parseRgb(Object obj)
    {
        JSObject array;
        List<Double> ids = new ArrayList<>();
        if (obj instanceof JSObject)
        {
            array = (JSObject)obj;
            for (int i = 0; i < (int)array.getMember("length"); i++)
                if (array.getSlot(i) instanceof Double)
                    ids.add((Double) array.getSlot(i));
        }
        // Only Double slots are kept, and with assertions enabled anything but exactly three
        // values fails here.
        assert (ids.size() == 3);
        return (ids);
    }

    private void registerListeners()
    {
        loadListener = (observable, oldValue, newValue) ->
        {
            hovered = false;
            clusterIds.clear();
            // This change listener runs after RefPane's invalidated() has already passed the new
            // structure to the page, so getAllClusterIds sees the new content; only a non-blank
            // String structure is queried.
            if ((newValue instanceof String) && (! StringUtils2.isBlank((String) newValue)))
            {
                final Object retval = getWebView().getEngine().executeScript("getAllClusterIds()");
                clusterIds.addAll(parseClusterIds(retval));
            }
            // Setting null stores an empty selection and triggers updateStructure with the
            // refreshed cluster ids.
            selectedClusterIds.set(null);
        };
        structureProperty().addListener(loadListener);
        // One handler serves both press and release, so the flag reflects the keys at the most
        // recent of either.
        modifierKeyHandler = e -> shortcutDown = (e.isShortcutDown() || e.isShiftDown());
        getWebView().addEventHandler(MouseEvent.MOUSE_PRESSED, modifierKeyHandler);
        getWebView().addEventHandler(MouseEvent.MOUSE_RELEASED, modifierKeyHandler);
    }

    private void unregisterListeners()
    {
        structureProperty().removeListener(loadListener);
        getWebView().removeEventHandler(MouseEvent.MOUSE_PRESSED, modifierKeyHandler);
        getWebView().removeEventHandler(MouseEvent.MOUSE_RELEASED, modifierKeyHandler);
    }


    /**
     * Object the page calls into through the clusterCallback window member; each handler runs
     * under runSafely.
     */
    @KeepPublicClassMembers
    public class ClusterCallback
    {

        final ClusterView owner;

        public ClusterCallback()
        {
            owner = ClusterView.this;
        }

        /**
         * Catches anything a handler throws and hands it to the current thread's
         * uncaught-exception handler, so the error is logged instead of propagating back into the
         * page script.
         */
        private void runSafely(Runnable r)
        {
            try
            {
                r.run();
            }
            catch (Throwable t)
            {
                Log.logObject("Error encountered handling mouse event:");
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            }
        }

        public void mouseMoved()
        {
            runSafely(() ->
            {
                // Redraws only when the hover flag actually changes, so repeated move events send
                // nothing.
                if (! owner.hovered)
                {
                    owner.hovered = true;
                    owner.updateStructure();
                }
            });
        }

        public void mouseEntered()
        {
            runSafely(() ->
            {
                if (! owner.hovered)
                {
                    owner.hovered = true;
                    owner.updateStructure();
                }
            });
        }

        public void mouseExited()
        {
            runSafely(() ->
            {
                if (owner.hovered)
                {
                    owner.hovered = false;
                    owner.updateStructure();
                }
            });
        }

        public void mouseClicked(Object obj)
        {
            runSafely(() ->
            {
                Set<Integer> ids = owner.parseClusterIds(obj);
                // A click outside any cluster clears the selection, except in debug mode with
                // shift or shortcut held, where an SVG circle is copied to the clipboard instead.
                if (ids.isEmpty())
                {
                    if (ResourceUtils.isDebugMode() && owner.shortcutDown)
                    {
                        // The three numbers sent by the page fill cx, cy and r, and clid lists the
                        // selected ids joined by commas, or "??" when none are selected.
                        List<Double> rgb = owner.parseRgb(obj);
                        String cl = "??";
                        if (! owner.selectedClusterIds.get().isEmpty())
                            cl = Joiner.on(',').join(owner.selectedClusterIds.get());
                        String circ = StringUtils2.format("<circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" clid=\"%s\" style=\"fill:none;stroke:none\"/>", rgb.get(0), rgb.get(1), rgb.get(2), cl);
                        Log.logObject("Added to clipboard: " + circ);
                        final ClipboardContent content = new ClipboardContent();
                        content.putString(circ);
                        Clipboard.getSystemClipboard().setContent(content);
                    }
                    else
                        owner.selectedClusterIds.set(null);
                }
                else if (owner.shortcutDown)
                {
                    // With shift or shortcut held the clicked ids toggle: with {1, 2} selected,
                    // clicking {2} leaves {1}, and clicking {3} gives {1, 2, 3}.
                    if (owner.selectedClusterIds.get().containsAll(ids))
                        owner.selectedClusterIds.set(Sets.difference(owner.selectedClusterIds.get(), ids));
                    else
                        owner.selectedClusterIds.set(Sets.union(owner.selectedClusterIds.get(), ids));
                }
                else
                    owner.selectedClusterIds.set(new HashSet<>(ids));
            });
        }

        public void mouseDblClicked(Object obj)
        {
            runSafely(() ->
            {
                Set<Integer> ids = owner.parseClusterIds(obj);
                // Double-clicking a cluster selects every known cluster, unless all of them are
                // already selected.
                if ((! ids.isEmpty()) && (! owner.clusterIds.equals(owner.selectedClusterIds.get())))
                    owner.selectedClusterIds.set(new HashSet<>(owner.clusterIds));
            });
        }

    }

}
