package bratenia.ccma.processor.view;

import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.overlaylines.LineId;

/**
 * The data path widget of the {@link ProcessorView} for the spectral line.
 */
public final class SpectralLineMenu extends DataPathWidget
{
    public SpectralLineMenu(final ProcessorModule processor)
    {
        super(processor);
        
        // Ties this path widget to the spectral line id so it draws that line.
        setLineId(LineId.SPEC_LINE_ID);
    }

}
