/*
 * Stores sets of UpdateInfo through the inherited Persister using UpdateSetParser, with lenient
 * mode turned off.
 */
package bratenia.ccma.update;

import bratenia.ccma.application.update.UpdateInfo;
import bratenia.ccma.update.parse.UpdateSetParser;
import bratenia.utils.persist.Persister;

import java.util.Set;

public final class UpdateSetFormat extends Persister<Set<UpdateInfo>> {

    public UpdateSetFormat() {
        super(UpdateSetParser.class);
        setLenient(false);
    }

}
