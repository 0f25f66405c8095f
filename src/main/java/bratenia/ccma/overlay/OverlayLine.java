/*
 * Draws one overlay spectrum as a path on the graph, mapped onto the axis of the displayed
 * spectrum. Five listeners call refresh: overlay store add and remove events, stack weight
 * changes, shared value changes, selected graph attributes and spectrum state. Each refresh
 * reconfigures the OverlayTransform from the overlay's stored spectrum, the displayed spectrum,
 * the stack weight and the stored ratio, then requests a redraw. getModel hands that transform to
 * the base widget as the line's view. The listeners are registered in the constructor and removed
 * in dispose.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.view.graph.plot.SpectrumWidget;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.config.Spectrum.Attribute;
import bratenia.ccma.model.config.Spectrum.Listener;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.overlay.stack.StackListener;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Draws a single overlay profile line.
 */
public final class OverlayLine extends AbstractPathWidget implements SpectrumWidget
{
    private final Component model;
    private final FileLine overlay;
    /**
     * Created once and reconfigured in place by refresh; getModel always returns this instance.
     */
    private final OverlayTransform transform = new OverlayTransform();
    private OverlayListener modelListener;
    private StackListener zoomListener;
    private StateListener spectrumListener;
    private OverlayValueListener scaleListener;
    private Listener peakListener;

    /**
     * construct a new overlay line
     * @param model The context model this view will display
     * @param overlay The overlay this line will display
     */
    public OverlayLine(final Component model, final FileLine overlay)
    {
        super(model);
        Preconditions.checkArgument(model != null);
        Preconditions.checkArgument(overlay != null);
        this.model = model;
        this.overlay = overlay;
        setActive(false);
        WidgetPane.setZOrder(this, 25);
        // Ties the widget to its overlay key.
        setLineId(this.overlay);
        addListeners();
        // Draws the initial state; refreshes after this one come from the listeners.
        refresh();
    }

    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    /**
     * Registers the listeners that redraw the line.
     */
    private void addListeners()
    {
        modelListener = new OverlayListener()
        {
            @Override
            public void overlayAdded(FileLine dataset, String tag, Spectrum2 spectrum, Path path)
            {
                // Events for other overlays are ignored, so each line only redraws for its own
                // key.
                if (dataset.equals(overlay))
                {
                    refresh();
                }
            }

            @Override
            public void overlayRemoved(FileLine dataset)
            {
                if (dataset.equals(overlay))
                {
                    refresh();
                }
            }
        };
        model.getOverlayCommand().getOverlayStore().addListener(modelListener);

        zoomListener = new StackListener()
        {
            @Override
            public void weightChanged(FileLine spectrum, double heightRatio)
            {
                if (spectrum.equals(overlay))
                {
                    refresh();
                }
            }

            @Override
            public void stackAmountChanged(double spectrumSpacing)
            {
                // Do nothing
            }
        };
        model.getOverlayCommand().getStackModel().addListener(zoomListener);

        scaleListener = new OverlayValueListener()
        {
            @Override
            public void valueChanged(FileLine file, double ratio)
            {
                if (file.equals(overlay))
                {
                    // Stores the ratio before refresh reads it back through getRatio; when the
                    // legend slider moved it, the store already holds this value.
                    model.getOverlayCommand().getOverlayStore().setRatio(file, ratio);
                    refresh();
                }
            }
        };
        model.getOverlayCommand().getValues().addListener(scaleListener);

        peakListener = ((source, attribute) -> refresh());
        // Only these five spectrum attributes trigger a redraw.
        model.getOverlayCommand().getGraphModel().addListener(peakListener,
                                 Attribute.CALIB_PEAK,
                                 Attribute.PH,
                                 Attribute.MAGNET_FREQ,
                                 Attribute.FREQ_DOMAIN_SIZE,
                                 Attribute.SPECTRAL_WIDTH);

        spectrumListener = (t -> refresh());

        model.getOverlayCommand().addStateListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM);
    }

    /**
     * Removes all the listeners added during addListeners.
     */
    private void removeListeners()
    {
        OverlayCommand context = model.getOverlayCommand();
        context.getOverlayStore().removeListener(modelListener);
        context.getStackModel().removeListener(zoomListener);
        context.getValues().removeListener(scaleListener);
        context.getGraphModel().removeListener(peakListener);
        context.removeStateListener(spectrumListener);
    }

    /**
     * Redraws the line.
     */
    private void refresh()
    {
        final OverlayStore store = model.getOverlayCommand().getOverlayStore();
        // Marks a line whose key is no longer in the store, so styling can tell it apart.
        toggleStyleClass(!store.contains(overlay), "not-in-overlaymodel");

        if (store.contains(overlay))
        {
            final Spectrum2 spectrum = store.getSpectrum(overlay);
            final Spectrum2 data = model.getOverlayCommand().getSpectrum();

            // The stack weight becomes the vertical baseline, and configureScaled rejects a
            // negative one.
            final double baseline = model.getOverlayCommand().getStackModel().getWeight(overlay);
            final double ratio = store.getRatio(overlay);
            transform.configureScaled(spectrum, data, baseline, ratio);
        }
        else
        {
            // With no overlay, the data is cleared and the mapping reset to scale 1, offset 0,
            // baseline 0.
            transform.configure(null, null, 0);
        }

        requestRefresh();
    }

    /** Adds the style class when {@code on}, removes it otherwise. */
    private void toggleStyleClass(final boolean on, final String styleClass)
    {
        // The contains check keeps the style class from being added twice.
        if (on)
        {
            if (!getStyleClass().contains(styleClass))
            {
                getStyleClass().add(styleClass);
            }
        }
        else
        {
            getStyleClass().remove(styleClass);
        }
    }

    /** {@inheritDoc} */
    @Override
    public LineView getModel(DoubleRange unused)
    {
        assert transform != null;
        return transform;
    }

    /**
     * Maps the overlay spectrum onto the axis of the displayed spectrum,
     * scaled by a gain and shifted by a baseline.
     */
    private class OverlayTransform extends ArrayProfile
    {
        /**
         * scale and offset map a displayed index to an overlay index; gain and baseline scale and
         * lift the sampled value.
         */
        private double scale;
        private double offset;
        private double gain;
        private double baseline;

        OverlayTransform()
        {
            super(null);
        }

        public void configure(Spectrum2 overlay, Spectrum2 data, double baseline)
        {
            if (overlay == null || data == null)
            {
                setData(null);
                scale = 1;
                offset = 0;
            }
            else
            {
                // Gain is the ratio of total intensities: data total 200 and overlay total 50 give
                // a gain of 4.
                configureScaled(overlay, data, baseline, data.getTotalIntensity() / overlay.getTotalIntensity());
            }
        }

        public void configureScaled(Spectrum2 overlay, Spectrum2 data, double baseline, double gain)
        {
            // Checked before the null test, so even clearing needs a baseline of zero or more.
            Preconditions.checkArgument(baseline >= 0);
            if (overlay == null || data == null)
            {
                setData(null);
                scale = 1;
                offset = 0;
            }
            else
            {
                setData(overlay.getData());
                // With data width 10, overlay width 5, equal frequencies, overlay size 1024 and
                // data size 512, the scale is 2 × 1 × 2 = 4.
                scale = data.getSpectralWidth() / overlay.getSpectralWidth() * (overlay.getFrequency() / data.getFrequency()) * ((double) overlay.getSize() / (double) data.getSize());
                // With overlay offset 3, data offset 1 and scale 4, the offset is 3 − 4 = −1.
                offset = overlay.getOffset() - scale * data.getOffset();
                this.gain = gain;
            }
            this.baseline = baseline;
        }

        @Override
        public double transform(double datum)
        {
            // With scale 2, offset 1 and datum 3 the position is 7; if the profile gives 0.5
            // there, a gain of 4 and a baseline of 1 return 3.
            double position = scale * datum + offset;
            return super.transform(position) * gain + baseline;
        }
    }
}
