package bratenia.ccma.core.converter.settings.views.jeol;

import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatOptionsPane;
import bratenia.ccma.jeol.JeolFidSettings;
import bratenia.ccma.jeol.JeolProcessedSettings;

/**
 * Creates the options views of the JEOL import.
 */
public final class JeolImporter
{
    private JeolImporter()
    {
    }

    /** The view for JEOL FIDs. */
    public static BaselineOptionsView createPane()
    {
        // Passes true, like the other FID views.
        return new FormatOptionsPane(JeolFidSettings.getInstance(), true);
    }

    /** The view for processed JEOL spectra. */
    public static BaselineOptionsView createProcPane()
    {
        // Passes false for processed data.
        return new FormatOptionsPane(JeolProcessedSettings.getInstance(), false);
    }
}
