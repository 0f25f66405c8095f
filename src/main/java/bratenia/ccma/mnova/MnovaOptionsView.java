package bratenia.ccma.mnova;

import bratenia.ccma.converter.base.FormatOptionsPane;

/**
 * Options view of the Mnova import: the controls of processed data with the Mnova settings.
 */
final class MnovaOptionsView extends FormatOptionsPane
{
    MnovaOptionsView()
    {
        // Every view built here edits the settings returned by MnovaSettings.getInstance().
        super(MnovaSettings.getInstance(), false);
    }
}
