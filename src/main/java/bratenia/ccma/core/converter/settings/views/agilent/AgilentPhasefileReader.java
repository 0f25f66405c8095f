package bratenia.ccma.core.converter.settings.views.agilent;

import bratenia.ccma.agilent.fid.convert.VarianPhaseFileSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatOptionsPane;

/**
 * Creates the options view of the Agilent phasefile import.
 */
public final class AgilentPhasefileReader
{
    private AgilentPhasefileReader()
    {
    }

    /** A view with the phasing and baseline controls of processed data. */
    public static BaselineOptionsView createPhasingPanel()
    {
        // Passes false, like the other processed-data views. The FID views pass true.
        return new FormatOptionsPane(VarianPhaseFileSettings.getInstance(), false);
    }
}
