package bratenia.ccma.b.compoundline;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.a.c.c.valuelabel.PeakCluster;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

/**
 * A {@linkplain PeakCluster} that is backed by the compound selected in the
 * document of the chart that owns it.
 * 
 */
final class ClusterCompoundSource extends PeakCluster {

   // CONSTRUCTION

   ClusterCompoundSource(CustomizerController owner, ClusterKey key) {
      // The key is kept to check that the document's selected compound matches this cluster.
      super(owner, key);

      metaKey = key;
   }


   // WIDGET METHODS

   @Override
   protected Compound updateValues() {
      OverlayLinesCustomizer doc = (OverlayLinesCustomizer) getChart().getDocumentState();

      Compound output = doc.getDataset();
      // A null selection is allowed; otherwise the selected compound must be the one this key was
      // built for.
      assert null == output || output.getKey().equals(metaKey.getCompoundKey());

      return output;
   }


   // INSTANCE VARIABLES

   private final ClusterKey metaKey;
}
