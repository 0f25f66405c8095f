package bratenia.ccma.core.converter.settings.views.jcamp;

import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatOptionsPane;
import bratenia.ccma.importer.jcamp.JcampFidSettings;
import bratenia.ccma.importer.jcamp.JcampSettings;

/**
 * Creates the options views of the JCAMP-DX import.
 */
public final class JcampImporter
{
    private JcampImporter()
    {
    }

    /** The view for JCAMP spectra. */
    public static BaselineOptionsView createPane()
    {
        // Passes false for processed spectra. The FID view below passes true.
        return new FormatOptionsPane(JcampSettings.getInstance(), false);
    }

    /** The view for JCAMP FIDs. */
    public static BaselineOptionsView createFidPane()
    {
        // Passes true, like the other FID views.
        return new FormatOptionsPane(JcampFidSettings.getInstance(), true);
    }
}
