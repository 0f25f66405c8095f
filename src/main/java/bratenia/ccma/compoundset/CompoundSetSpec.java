/*
 * Persists compound sets: the constructor hands the parser type to the Persister base and turns on
 * lenient mode, and both public methods only forward to inherited read and write calls.
 */
package bratenia.ccma.compoundset;

import bratenia.ccma.compoundset.model.CompoundSetParser;
import bratenia.utils.persist.Persister;

import bratenia.ccma.compoundset2.CompoundSet;

import java.io.InputStream;

public final class CompoundSetSpec
extends Persister<CompoundSet> {

  public CompoundSetSpec() {
    super(CompoundSetParser.class);
    this.setLenient(true);
  }

  /** @see #readStream(InputStream) */
  public CompoundSet parse(InputStream stream) {
    return readStream(stream);
  }

  /** @see #toBytes(Object) */
  public byte[] serialize(CompoundSet set) {
    return toBytes(set);
  }
}
