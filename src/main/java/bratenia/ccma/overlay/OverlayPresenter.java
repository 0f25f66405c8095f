/*
 * Keeps a legend in step with an overlay store. The constructor registers one anonymous listener
 * on the component's overlay store. Each added overlay becomes a legend entry under the overlay
 * category, and each removed one is dropped by its id. Added entries take the next cycler color
 * when the overlay command is in auto-color mode; otherwise they take the preference color named
 * by the spec given at construction, or black when that spec is blank. dispose removes that same
 * listener instance, which stops further legend updates.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.legend2.ColorCycle;
import bratenia.ccma.legend2.LegendModel;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.text.Format;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Listens for an overlay to a module. Presents the overlay in the legend
 *
 */
public class OverlayPresenter {

    /**
     * Source of the overlay command, and through it the store, legend and color cycler; final, so
     * unregister reaches the same store that register used.
     */
    private final Component context;
    private ColorCycle colorPalette;
    private final String colorSpec;
    /**
     * Kept so unregister can remove exactly the instance that register added.
     */
    private OverlayListener listener;
    private static final Format numberFormat = Ranges.CONDITIONAL_RANGE.getFormat();

    /**
     * Creates a new presenter
     * @param prof
     * @param initColorSpec
     */
    public OverlayPresenter(final Component prof, final String initColorSpec) {
        Preconditions.checkNotNull(prof);

        this.colorSpec = initColorSpec;
        this.context = prof;
        // Taken from the legend once, so auto colors continue that legend's cycle across all
        // overlays this presenter sees.
        this.colorPalette = context.getOverlayCommand().getLegend().getColorCycler();

        // Only overlays added after this point reach the legend, since registering does not replay
        // entries already in the store.
        this.register();
    }

    /**
     *
     * @return context
     */
    protected Component getContext() {
        return this.context;
    }

    /**
     * Returns a formatted label for an overlay
     * @param data
     * @return label
     */
    protected static final String describeOverlay(final Spectrum2 data) {
        final String result;
        // A null spectrum gives an empty description rather than failing.
        if (data == null) {
            result = "";
        } else {
            result = CommonMessages.printf(CommonMessages.legendSpectrumDescriptionText$,
                                           numberFormat.format(data.getFrequency()), data.getComment());
        }
        return result;
    }

    /**
     * deregister listeners
     */
    public void dispose() {
        this.unregister();
    }

    /**
     * returns the color of the colorSpec, or black if the colorSpec is blank
     */
    private Color resolveColor() {
        Color color = Color.BLACK;

        if (!StringUtils2.isBlank(this.colorSpec)) {
            color = Prefs.getColor(this.colorSpec);
        }

        return color;
    }

    /**
     * register
     */
    private void register() {
        final OverlayCommand command = getContext().getOverlayCommand();
        final LegendModel legend = command.getLegend();
        this.listener = new OverlayListener() {

            @Override
            public void overlayAdded(final FileLine id, final String name, final Spectrum2 data, final Path file) {
                // Auto color is read per added overlay, so whoever toggles it around a batch
                // decides which branch each file takes.
                final Color color = command.isAutoColor() ?
                                            colorPalette.nextColor() : resolveColor();
                legend.addWithPath(id, OverlayCommand.OVERLAY_CATEGORY, name, describeOverlay(data), color, true, file);

                //keep the overlay entries sorted by name
                final List<Object> items = legend.getChildren(OverlayCommand.OVERLAY_CATEGORY);
                // Version comparison orders numeric parts by value, e.g. sample2 before sample10;
                // the whole category is re-sorted and set back after every add.
                items.sort((i1, i2) -> StringUtils2.compareVersions(legend.getName(i1), legend.getName(i2)));
                legend.setChildren(OverlayCommand.OVERLAY_CATEGORY, items);
            }

            @Override
            public void overlayRemoved(final FileLine id) {
                legend.remove(id);
            }
        };

        command.getOverlayStore().addListener(this.listener);
    }

    /**
     * unregister
     */
    private void unregister() {
        this.getContext().getOverlayCommand().getOverlayStore().removeListener(this.listener);
    }
}
