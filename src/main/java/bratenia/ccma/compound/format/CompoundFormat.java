package bratenia.ccma.compound.format;

import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.compound.model.CompoundBean;
import bratenia.utils.persist.Persister;

public final class CompoundFormat extends Persister<PeakClusterSource> {

    public CompoundFormat() {
        // Lenient parsing for compounds, read through CompoundBean.
        super(CompoundBean.class);
        setLenient(true);
    }

}
