/*
 * Bundles the details, spectrum and metaprofiles that make up one CNX file. Both constructors
 * reject a null details or spectrum with IllegalArgumentException. Both replace a null metaprofile
 * or null list with a one-element list holding a new empty MetaProfile, so getMetaprofile has an
 * entry at index 0 in those cases.
 */
package bratenia.ccma.cnxfile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds all of the objects that represent a CNX file.
 * <p>
 * The details and the spectrum are required; a missing metaprofile is
 * replaced with an empty one.
 */
public final class CnxFile {

	private final CnxDetails details;			// never null
	private final Spectrum spectrum;	// never null
	private final ArrayList<MetaProfile> metaprofiles;	// never null
	
	public CnxFile(final CnxDetails details, final Spectrum spectrum, final MetaProfile DataSet){
		if (details == null || spectrum == null) {
			throw new IllegalArgumentException();
		}
		this.details = details;
		this.spectrum = spectrum;
		// The single metaprofile is wrapped in a mutable list so that both constructors share one
		// representation.
		this.metaprofiles = DataSet == null ? new ArrayList<>(Arrays.asList(new MetaProfile())):
		                                       new ArrayList<>(Arrays.asList(DataSet));
	}
	
	public CnxFile(final CnxDetails details, final Spectrum spectrum, final ArrayList<MetaProfile> list){
        if (details == null || spectrum == null) {
            throw new IllegalArgumentException();
        }
        this.details = details;
        this.spectrum = spectrum;
        // A non-null list is stored as given, not copied, so later changes the caller makes to it
        // show through getMetaprofiles.
        this.metaprofiles = list == null ? new ArrayList<>(Arrays.asList(new MetaProfile())) : list;
    }


    public CnxDetails getDetails() {
        assert this.details != null;
        return this.details;
    }

    public Spectrum getSpectrum() {
        assert this.spectrum != null;
        return this.spectrum;
    }


    public MetaProfile getMetaprofile() {
        assert this.metaprofiles != null;
        // Returns the first entry. When either constructor was given null, this is the new empty
        // MetaProfile.
        return this.metaprofiles.get(0);
    }

    public ArrayList<MetaProfile> getMetaprofiles() {
        assert this.metaprofiles != null;
        return this.metaprofiles;
    }
}
