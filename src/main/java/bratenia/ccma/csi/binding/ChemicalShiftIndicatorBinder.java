package bratenia.ccma.csi.binding;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.csi.binding.io.ChemicalShiftIndicatorBuilder;
import bratenia.utils.persist.Persister;

/**
 * Persister for MetaProfile objects, read through a ChemicalShiftIndicatorBuilder.
 */
public final class ChemicalShiftIndicatorBinder extends Persister<MetaProfile> {

    /**
     * Instantiates a new ChemicalShiftIndicatorBinder.
     */
    public ChemicalShiftIndicatorBinder() {

        // Input is read through ChemicalShiftIndicatorBuilder, which produces the MetaProfile.
        super(ChemicalShiftIndicatorBuilder.class);
        // Strict reading is turned on here.
        setLenient(false);
        
    }

}
