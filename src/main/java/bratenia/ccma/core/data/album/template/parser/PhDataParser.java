/*
 * Registers Digester rules that turn one pHData element, at any depth, into a PhSnapshot plus a
 * ClusterData per cluster, a JCouplingData per split, a JIndexRecord per peak and a ClusterLink
 * per clusterLink. Each object is pushed while its element is open and filled from child text and
 * attributes by call-method rules. It is then handed to the root object, which must offer addFirst
 * and add taking an Object.
 */
package bratenia.ccma.core.data.album.template.parser;

import bratenia.ccma.album.template.ClusterLink;
import bratenia.ccma.album.template.JIndexRecord;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules for one pH data block of a legacy (rule set 1) album file. The records are added
 * to the root list in document order, except the pH snapshot, which goes to the head of the list
 * so that the T2 it holds applies to the clusters after it.
 */
public class PhDataParser extends RuleSetBase
{
   @Override
   public String getNamespaceURI ()
   {
      // The namespace is shared with VersionParser and ProfileParser, so all legacy blocks
      // register under one URI.
      return VersionParser.NAMESPACE;
   }

   @Override
   public void addRuleInstances (Digester digester)
   {
      digester.addObjectCreate ("*/pHData", PhSnapshot.class.getName ());
      // SetRootRule calls addFirst when pHData closes, so the snapshot lands at the head after its
      // clusters and links have already been added.
      digester.addSetRoot ("*/pHData", "addFirst", Object.class.getName ());
      // Attribute values use a one-argument call paired with a CallParam rule that reads the
      // attribute, here pHID.
      digester.addCallMethod ("*/pHData", "setPHSnapShotID", 1);
      digester.addCallParam ("*/pHData", 0, "pHID");
      // A parameter count of 0 makes the element's body text the sole argument.
      digester.addCallMethod ("*/pHData/pH", "setPH", 0);
      digester.addCallMethod ("*/pHData/concentration", "setConcentration", 0);
      digester.addCallMethod ("*/pHData/calciumConcentration", "setCalciumConcentration", 0);
      digester.addCallMethod ("*/pHData/acquisitionTime", "setAcquisitionTime", 0);
      digester.addCallMethod ("*/pHData/t2", "setT2", 0);

      digester.addObjectCreate ("*/pHData/cluster", ClusterData.class.getName ());
      // A cluster likewise reaches the root list only at its end tag, after its nested split and
      // peak records.
      digester.addSetRoot ("*/pHData/cluster", "add", Object.class.getName ());
      digester.addCallMethod ("*/pHData/cluster", "setClusterID", 1);
      digester.addCallParam ("*/pHData/cluster", 0, "clusterID");
      digester.addCallMethod ("*/pHData/cluster/protonNumber", "setProtonNumber", 0);
      digester.addCallMethod ("*/pHData/cluster/clusterCenterPPM", "setCenterPPM", 0);
      digester.addCallMethod ("*/pHData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
      digester.addCallMethod ("*/pHData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
      digester.addCallMethod ("*/pHData/cluster/exchange", "setExchangeFactor", 0);
      digester.addCallMethod ("*/pHData/cluster/afactor", "setAFactor", 0);

      // Splits become JCouplingData objects, the parser type rather than JCouplingRecord.
      digester.addObjectCreate ("*/pHData/cluster/clusterSplitting/split", JCouplingData.class.getName ());
      digester.addSetRoot ("*/pHData/cluster/clusterSplitting/split", "add", Object.class.getName ());
      digester.addCallMethod ("*/pHData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
      digester.addCallParam ("*/pHData/cluster/clusterSplitting/split", 0, "level");
      digester.addCallMethod ("*/pHData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
      digester.addCallMethod ("*/pHData/cluster/clusterSplitting/split/splittingFactor", "setSplittingFactor", 0);

      digester.addObjectCreate ("*/pHData/cluster/peak", JIndexRecord.class.getName ());
      digester.addSetRoot ("*/pHData/cluster/peak", "add", Object.class.getName ());
      digester.addCallMethod ("*/pHData/cluster/peak", "setJIndexID", 1);
      digester.addCallParam ("*/pHData/cluster/peak", 0, "jindexID");
      digester.addCallMethod ("*/pHData/cluster/peak/jcouplingCenterHz", "setJCouplingCenterHz", 0);
      digester.addCallMethod ("*/pHData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
      digester.addCallMethod ("*/pHData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
      digester.addCallMethod ("*/pHData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);

      digester.addObjectCreate ("*/pHData/clusterLink", ClusterLink.class.getName ());
      digester.addSetRoot ("*/pHData/clusterLink", "add", Object.class.getName ());
      // Four separate one-parameter rules fire at the end of clusterLink, each feeding one
      // attribute (cluster1ID, cluster2ID, level1, level2) to its own setter.
      digester.addCallMethod ("*/pHData/clusterLink", "setCluster1ID", 1);
      digester.addCallParam ("*/pHData/clusterLink", 0, "cluster1ID");
      digester.addCallMethod ("*/pHData/clusterLink", "setCluster2ID", 1);
      digester.addCallParam ("*/pHData/clusterLink", 0, "cluster2ID");
      digester.addCallMethod ("*/pHData/clusterLink", "setJLevel1Index", 1);
      digester.addCallParam ("*/pHData/clusterLink", 0, "level1");
      digester.addCallMethod ("*/pHData/clusterLink", "setJLevel2Index", 1);
      digester.addCallParam ("*/pHData/clusterLink", 0, "level2");
   }
}
