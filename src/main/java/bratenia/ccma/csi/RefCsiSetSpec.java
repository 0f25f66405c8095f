/*
 * Persists sets of RefCsi objects through RefCsiSetTranslator, with lenient mode switched off.
 */
package bratenia.ccma.csi;

import bratenia.ccma.csi.model.RefCsiSetTranslator;
import bratenia.ccma.experiment.RefCsi;
import bratenia.utils.persist.Persister;

import java.util.Set;

public final class RefCsiSetSpec
extends Persister<Set<RefCsi>> {

  public RefCsiSetSpec() {
    super(RefCsiSetTranslator.class);
    this.setLenient(false);
  }

}
