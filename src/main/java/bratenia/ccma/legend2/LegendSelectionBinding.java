/*
 * Ties a drawable node to one legend entry chosen by key. On each key change it moves its item
 * listener to that key and copies the entry's color and visibility into its own color property and
 * suppression state. Listeners are registered in the constructor and undone by dispose before the
 * superclass is disposed. When the watched entry's path changes, a file-backed line reopens in the
 * processor or profiler module, and a compound-keyed line selects its compound in the profiler
 * model. The color property never holds null; null becomes black, and several accessors are
 * aliases of that one property.
 */
package bratenia.ccma.legend2;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.widget.DragBehavior;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.g.legend.CompoundKey;
import bratenia.ccma.g.legend.PinnedCompoundKey;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

public abstract class LegendSelectionBinding extends DragBehavior {

    static {
        // A static final field may be assigned by simple name before its declaration; only reading
        // it there would be an illegal forward reference.
        DEFAULT_COLOR = Color.BLACK;
        contrastColor = Color.WHITE;
    }
    
    public static final Color DEFAULT_COLOR;
    public static final Color contrastColor;

    /**
     * Supplies the legend through getLegendHost, the module type used when reopening files, and
     * the execute call that runs those commands.
     */
    private final ChartContext host;

    private ObjectProperty<Object> selectedItem = null;
    private ObjectProperty<Color> color = null;

    private LegendItemListener legendListener = null;
    private ChangeListener<Object> selectionListener = null;

    /**
     * A null host throws IllegalArgumentException. Listeners are registered last, while no key is
     * selected yet.
     */
    public LegendSelectionBinding(ChartContext host, boolean suppressOnColorChange) {
        super(suppressOnColorChange);
        Preconditions.checkArgument(host != null);
        this.host = host;
        registerListeners();
    }

    @Override
    public void dispose() {
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners() {
        // Each of these events just re-reads the selected entry; after itemRemoved the key is
        // gone, so the color falls back to black and suppression is lifted.
        legendListener = new LegendListener() {
            @Override
            public void visibilityChanged(Object source, Object parent, boolean value) {
                updateFromLegend();
            }

            @Override
            public void itemRemoved(Object source, Object parent) {
                updateFromLegend();
            }

            @Override
            public void itemAdded(Object source, Object parent) {
                updateFromLegend();
            }

            @Override
            public void colorChanged(Object source, Object parent, Color newColor) {
                updateFromLegend();
            }
            
            @Override
            public void pathChanged(Object source, Object parent, Path p) {
                
                // A line standing for a whole file opens that file again
                // in the current module
                if (source instanceof FileLine) {
                    // Only the processor and profiler module types act, and any other type does
                    // nothing. host is cast to the module class matching its type, and both reopen
                    // the new file p keeping zoom and overlays; the profiler also keeps its
                    // compound selection and compound set.
                    switch (host.getType()) {
                        case PROCESSOR:
                            host.execute(new OpenSpectrumTask((ProcessorModule) host, new CnxModelOptions(ImmutableMap.of(
                                    "opened.file", p,
                                    "preserve.zoom", true,
                                    "preserve.overlays", true
                            ))));
                            break;
                        case PROFILER:
                            host.execute(
                                    new OpenProfileCommand((ProfilerWindow) host,
                                            new CompSelectionOptions(ImmutableMap.of(
                                                    "opened.file", p,
                                                    "preserve.zoom", true,
                                                    "preserve.comp.selection", true,
                                                    "preserve.compset", true,
                                                    "preserve.overlays", true
                                            )))
                            );
                            break;
                    }
                } else if (source instanceof CompoundKey) {
                    
                    // Pass the line's compound to the profiler model
                    Compound c = ((CompoundKey)source).getCompound();
                    ((ProfilerWindow)host).getModel().select(Set.of(c));
                    
                } else if (source instanceof PinnedCompoundKey) {
                    
                    // Pass the line's compound to the profiler model
                    Compound c = ((PinnedCompoundKey)source).getCompound();
                    ((ProfilerWindow)host).getModel().select(Set.of(c));
                    
                }
            }
        };

        // Checked only with assertions enabled; the selection is still empty, so no item listener
        // is registered yet.
        assert getSelectedItem() == null;

        // Moves the single legend listener from the old key to the new one, then refreshes, so
        // selecting a red entry turns the color red and clearing the key turns it black.
        selectionListener = (ov, oldValue, newValue) -> {
            LegendModel legend = host.getLegendHost().getLegend();

            // On the first selection the old value is null and there is nothing to remove.
            if (oldValue != null) {
                legend.removeItemListener(legendListener);
            }
            if (newValue != null) {
                legend.addItemListener(newValue, legendListener);
            }

            updateFromLegend();
        };
        selectedItemProperty().addListener(selectionListener);
    }

    private void unregisterListeners() {
        // Clearing the key first runs the selection listener one last time, which takes the legend
        // listener off the old key; removing the selection listener first would leave that legend
        // listener registered.
        setLineId(null);
        selectedItemProperty().removeListener(selectionListener);
    }

    /**
     * Reads color and visibility for the selected key. A hidden entry is suppressed under the
     * deselected-in-legend tag, while a null or unknown key gets black and lifts that suppression.
     */
    private void updateFromLegend() {
        final LegendModel legend = host.getLegendHost().getLegend();
        final Object key = getSelectedItem();
        final boolean legendContainsSelected = key != null && legend.contains(key);

        final String identifier = "deselected-in-legend";
        if (legendContainsSelected) {
            setColorValue(legend.getColor(key));
            setSuppressed(!legend.isVisible(key), identifier);
        } else {
            setColorValue(DEFAULT_COLOR);
            setSuppressed(false, identifier);
        }
    }

    public final ObjectProperty<Object> selectedItemProperty() {
        // Created on first use; the constructor's registerListeners is the first caller.
        if (selectedItem == null) {
            selectedItem = new UniqueObjectProperty<>();
        }
        return selectedItem;
    }

    public final Object getSelectedItem() {
        return selectedItemProperty().get();
    }

    public final void setLineId(Object newValue) {
        selectedItemProperty().set(newValue);
    }

    /** Sets the legend key of the line this node draws; same as {@link #setLineId(Object)}. */
    public final void setKey(Object key) {
        setLineId(key);
    }

    public final ObjectProperty<Color> colorValueProperty() {
        if (color == null) {
            // Null is never stored: set routes through setColorValue, which maps null to black.
            color = new UniqueObjectProperty<Color>() {
                {
                    // Inside this class the call resolves to the inner setColorValue; the outer
                    // one would call colorValueProperty while color is still null and recurse. The
                    // property therefore starts black.
                    setColorValue(null);
                }

                public void setColorValue(Color newValue) {
                    super.set(newValue == null ? DEFAULT_COLOR : newValue);
                }

                @Override
                public void set(Color newValue) {
                    setColorValue(newValue);
                }
            };
        }
        return color;
    }

    /**
     * Passing null sets black.
     */
    public final void setColorValue(Color newValue) {
        colorValueProperty().set(newValue);
    }

    public final Color getColorValue() {
        return colorValueProperty().get();
    }

    /** The color of the line this node draws; same as {@link #colorValueProperty()}. */
    public final ObjectProperty<Color> colorProperty() {
        return colorValueProperty();
    }

    /** Same as {@link #colorValueProperty()}, for binding shape fills and strokes. */
    public final ObjectProperty<Color> paintProperty() {
        return colorValueProperty();
    }

    public final Color getColor() {
        return getColorValue();
    }

    public final void setColor(Color newValue) {
        setColorValue(newValue);
    }

}
