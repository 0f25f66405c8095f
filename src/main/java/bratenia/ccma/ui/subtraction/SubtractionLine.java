package bratenia.ccma.ui.subtraction;

import bratenia.ccma.files.FilesHost;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayPresenter;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.scene.paint.Color;

/**
 * Manages the legend item and its color preference
 * for the line from subtraction.
 */
public abstract class SubtractionLine extends OverlayPresenter {

    private final String name;
    private final String colorKey;
    private StateListener descriptionUpdater;
    private PreferenceListener colorListener;
    private LegendItemListener lineListener;
    private DocumentListener visibilityListener;

    public SubtractionLine(FilesHost module, String text, String name, String colorKey) {
        super(module, text);
        // Both keys must be non-blank, since the preference lookups and the color-key match below
        // depend on them.
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkArgument(!StringUtils2.isBlank(colorKey));
        this.name = name;
        this.colorKey = colorKey;
        registerListener();
    }

    // Convenience accessor for the owning module.
    protected FilesHost resolveColor() {
        return (FilesHost) super.getContext();
    }

    @Override
    public void dispose() {
        unregister();
        super.dispose();
    }

    /**
     * Called with true when a document location is set,
     * and with false when it is cleared.
     */
    protected abstract void onVisibilityChanged(boolean visible);

    protected abstract void onValueChanged(Object key);

    /**
     * Registers the listeners removed by {@link #unregister()}.
     */
    private void registerListener() {
        final SubtractionPair params = resolveColor().getSubtractionPair();
        final LegendModel legend = params.getLegend();

        // Add the item to the legend when both operands are set, else remove it.
        descriptionUpdater = source -> {
            Object minuend = params.getMinuend();
            Object subtrahend = params.getSubtrahend();
            boolean present = minuend != null && subtrahend != null;
            if (present) {
                Color color = Prefs.getColor(colorKey);
                final String minuendName = legend.getName(minuend);
                final String subtrahendName = legend.getName(subtrahend);
                boolean checked = Prefs.getBoolean(name);
                // The checked state comes from the preference stored under name, and the color
                // from the one stored under colorKey.
                legend.add(SubtractionPair.marker, LegendHost.placeholder, CommonMessages.subLineManSubLineLabelText$,
                        StringUtils2.format(CommonMessages.subLineManSubLineDescText$, new Object[]{minuendName, subtrahendName}),
                        color, checked);
            } else if (legend.contains(SubtractionPair.marker)) {
                legend.remove(SubtractionPair.marker);
            }
        };
        params.addStateListener(descriptionUpdater,
                SubtractionPair.Role.SUBTRACTEE, SubtractionPair.Role.SUBTRACTOR);

        /* Handle value changes and color edits of the item. */
        lineListener = new LegendListener() {

            @Override
            public void visibilityChanged(Object key, Object parent, boolean visible) {
                // Changes are ignored while params is updating, so changes made in bulk do not
                // each call onValueChanged.
                if (!params.isEnabled()) {
                    return;
                }
                onValueChanged(key);
            }

            @Override
            public void itemRemoved(Object key, Object parent) {
                if (!params.isEnabled()) {
                    return;
                }
                // When an item is removed, onValueChanged gets null rather than the key.
                onValueChanged(null);
            }

            @Override
            public void colorChanged(Object key, Object parent, Color newValue) {
                if (key == SubtractionPair.marker) {
                    // Handle change of color.
                    Prefs.setColor(colorKey, newValue);
                }
            }
        };
        // Passing null as the first argument registers one listener for every legend item. That is
        // why colorChanged filters on the marker.
        legend.addItemListener(null, lineListener);

        /* Keep the legend color in step with the preference. */
        colorListener = k -> {
            // The legend is updated only if the item exists, since the preference may change while
            // an operand is unset.
            if (colorKey.equals(k)
                    && legend.contains(SubtractionPair.marker)) {
                legend.setColor(SubtractionPair.marker, Prefs.getColor(colorKey));
            }
        };
        Prefs.addListenerFor(colorListener, colorKey);

        /* Handle visibility changes. */
        this.visibilityListener = new ChangeListenerAdapter() {
            @Override
            public void onLocationChanged(DocumentLocation newValue) {
                onVisibilityChanged(true);
            }

            @Override
            public void onLocationCleared() {
                onVisibilityChanged(false);
            }
        };
        // Every listener registered here must be removed in unregister, or it keeps running after
        // dispose.
        resolveColor().addListener(visibilityListener);
    }

    private void unregister() {
        resolveColor().getSubtractionPair().removeStateListener(descriptionUpdater);
        resolveColor().getSubtractionPair().getLegend().removeItemListener(lineListener);
        Prefs.removeListener(colorListener);
        resolveColor().removeListener(visibilityListener);
    }

    @Override
    protected Component getContext() {
        return resolveColor();
    }
}
