package bratenia.ccma.csi.binding;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.csi.binding.io.ChemicalShiftIndicatorBuilder;
import bratenia.utils.persist.Persister;

import java.nio.charset.StandardCharsets;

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

    /**
     * @param profile the profile
     * @return the profile as XML text, or null if it cannot be written
     */
    public String marshal(MetaProfile profile) {
        final byte[] bytes = toBytes(profile);
        return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @param xml a profile as XML text
     * @return the profile, or null if it cannot be read
     */
    public MetaProfile unmarshal(String xml) {
        return readBytes(xml.getBytes(StandardCharsets.UTF_8));
    }
}
