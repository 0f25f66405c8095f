/*
 * Configures the Persister base for Spectrum values with the ProfileSetup class and turns lenient
 * mode off.
 */
package bratenia.ccma.metaprofile.component;

import bratenia.ccma.metaprofile.component.spec.ProfileSetup;
import bratenia.ccma.model.config.Spectrum;
import bratenia.utils.persist.Persister;

public final class ComponentSpecLoader extends Persister<Spectrum>
{
    public ComponentSpecLoader()
    {
        super(ProfileSetup.class);
        setLenient(false);
    }
}
