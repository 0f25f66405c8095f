package bratenia.ccma.b.compoundline;

import bratenia.ccma.a.c.c.selection.RegionInfoLabel;
import bratenia.ccma.customizer.CustomizerController;

/**
 * The region info lines of the compound line chart: the length and the spectrum area of the
 * selected region, in the upper right corner of the chart.
 */
final class ProfileSetup extends RegionInfoLabel {

    /**
     * All behaviour comes from RegionInfoLabel; the controller is only handed on to it.
     */
    ProfileSetup(CustomizerController owner) {
        super(owner);
    }
}
