/*
 * Specializes the generic Persister for BinningMethod values, giving it BinningMethodAdapter as
 * the adapter class.
 */
package bratenia.ccma.binning;

import bratenia.ccma.core.processing.binning.config.BinningMethodAdapter;
import bratenia.utils.persist.Persister;

public final class BinningMethodFactory extends Persister<BinningMethod>  {

    public BinningMethodFactory() { super(BinningMethodAdapter.class); }

}
