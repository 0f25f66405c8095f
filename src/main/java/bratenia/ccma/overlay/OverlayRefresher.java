/*
 * Graph overview that redraws its mirror when overlays are added or removed or when stack weights
 * or spacing change. It reaches the overlay store and stack model through its context cast to
 * OverlayCommand. Listeners are added in the constructor and removed in dispose.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.overlay.stack.StackListener;

import java.nio.file.Path;

public class OverlayRefresher extends GraphOverview
{
    private OverlayListener overlayListener;
    private StackListener spectrumListener;

    public OverlayRefresher(final Component component)
    {
        super(component);
        addListeners();
    }

    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    private void addListeners()
    {
        // The context must be an OverlayCommand, or the cast throws ClassCastException.
        final OverlayCommand context = (OverlayCommand) getContext();
        overlayListener =
            new DataSetAdapter()
            {
                @Override
                public void overlayAdded(FileLine dataset, String tag, Spectrum2 spectrum, Path path)
                {
                    updateMirror(false);
                }

                @Override
                public void overlayRemoved(FileLine dataset)
                {
                    updateMirror(false);
                }
            };
        context.getOverlayStore().addListener(overlayListener);

        spectrumListener = new StackListener()
        {
            // Every stack event triggers an update, whichever overlay it concerns, including
            // spacing changes that OverlayLine ignores.
            @Override
            public void weightChanged(FileLine spectrum, double heightRatio)
            {
                updateMirror(false);
            }

            @Override
            public void stackAmountChanged(double spectrumSpacing)
            {
                updateMirror(false);
            }
        };
        context.getStackModel().addListener(spectrumListener);
    }

    private void removeListeners()
    {
        final OverlayCommand context = (OverlayCommand) getContext();
        context.getOverlayStore().removeListener(overlayListener);
        context.getStackModel().removeListener(spectrumListener);
    }
}
