package bratenia.ccma.core.data.album.snapshot;

import bratenia.ccma.album.template.CouplingData;
import bratenia.ccma.core.data.album.template.parser.JCouplingData;

/**
 * The coupling of one J level in a pH snapshot of an album: the same data as the parsed {@link JCouplingData},
 * as a record of the assembled snapshot.
 */
public class JCouplingRecord extends JCouplingData implements CouplingData
{
   public JCouplingRecord ()
   {
      // Holds no state of its own; everything comes from JCouplingData.
      super ();
   }
}
