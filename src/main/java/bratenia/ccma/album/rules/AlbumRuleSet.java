/*
 * Maps the namespaced snapshot XML of one pH level onto flat record objects, then rebuilds a
 * PHSnapShot from those records. The Digester rules create one record per pHData, cluster, split,
 * peak and clusterLink element and hand each to the root object, so XML nesting is lost and must
 * be recovered from list order. buildSnapShot walks that order, collecting splits and peaks until
 * the cluster record that follows them arrives, resolves links against clusters already built, and
 * finally checks the coupling links against the profile's template.
 */
package bratenia.ccma.album.rules;

import bratenia.ccma.albumfile.ClusterSnapShot;
import bratenia.ccma.albumfile.ClusterSnapShot.JCouplingData;
import bratenia.ccma.albumfile.JLevel;
import bratenia.ccma.albumfile.PHSnapShot;
import bratenia.ccma.albumfile.Peak;
import bratenia.ccma.albumfile.Profile;
import bratenia.ccma.albumfile.Spectrum;
import bratenia.ccma.albumfile.TemplatePHSnapShot;
import bratenia.ccma.album.template.ClusterLink;
import bratenia.ccma.album.template.JIndexRecord;
import bratenia.ccma.album.template.PeakRecord;
import bratenia.ccma.album.template.PhSnapshotRecord;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class AlbumRuleSet extends RuleSetBase {
  /**
   * @see org.apache.commons.digester3.RuleSetBase#getNamespaceURI()
   */
  @Override
  public String getNamespaceURI() {
    // Rules added by this set are bound to this namespace, so elements with the same names in
    // another namespace do not match them.
    return "bratenia:oddjob:album:2";
  }

  /**
   * @see org.apache.commons.digester3.RuleSetBase#addRuleInstances(org.apache.commons.digester3.Digester)
   */
  @Override
  public void addRuleInstances(Digester digester) {
    digester.addObjectCreate("*/pHData", PhSnapshotRecord.class.getName());
    // addFirst moves the pHData record, which ends last, to the front, giving the order
    // buildSnapShot needs; a pHData holding one cluster with a split and a peak yields [pH, split,
    // peak, cluster].
    digester.addSetRoot("*/pHData", "addFirst", Object.class.getName());
    // Zero-parameter call rules below take the element's body text; this one takes the pHID
    // attribute instead.
    digester.addCallMethod("*/pHData", "setPHSnapShotID", 1);
    digester.addCallParam("*/pHData", 0, "pHID");
    digester.addCallMethod("*/pHData/pH", "setPH", 0);
    digester.addCallMethod("*/pHData/concentration", "setConcentration", 0);
    digester.addCallMethod("*/pHData/calciumConcentration", "setCalciumConcentration", 0);
    digester.addCallMethod("*/pHData/acquisitionTime", "setAcquisitionTime", 0);
    digester.addObjectCreate("*/pHData/cluster", PeakRecord.class.getName());
    digester.addSetRoot("*/pHData/cluster", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster", "setClusterID", 1);
    digester.addCallParam("*/pHData/cluster", 0, "clusterID");
    digester.addCallMethod("*/pHData/cluster/clusterCenterPPM", "setCenterPPM", 0);
    digester.addCallMethod("*/pHData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
    digester.addCallMethod("*/pHData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
    // Parameter 0 is bound to maxValuePpm and parameter 1 to minValuePpm, so setTransformWindowPPM
    // receives the maximum first.
    digester.addCallMethod("*/pHData/cluster/transformWindow", "setTransformWindowPPM", 2);
    digester.addCallParam("*/pHData/cluster/transformWindow", 1, "minValuePpm");
    digester.addCallParam("*/pHData/cluster/transformWindow", 0, "maxValuePpm");
    digester.addCallMethod("*/pHData/cluster/exchange", "setExchangeFactor", 0);
    digester.addCallMethod("*/pHData/cluster/afactor", "setAFactor", 0);
    digester.addCallMethod("*/pHData/cluster/t2", "setT2", 0);
    // Split records carry no cluster ID; they are tied to a cluster only by arriving before it in
    // the list.
    digester.addObjectCreate("*/pHData/cluster/clusterSplitting/split", JCouplingData.class.getName());
    digester.addSetRoot("*/pHData/cluster/clusterSplitting/split", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
    // The level comes from this element's attribute, while the coupling value comes from the
    // jcoupling child's text.
    digester.addCallMethod("*/pHData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
    digester.addCallParam("*/pHData/cluster/clusterSplitting/split", 0, "level");
    // Peak records likewise carry only a jindexID and attach to the next cluster in list order.
    digester.addObjectCreate("*/pHData/cluster/peak", JIndexRecord.class.getName());
    digester.addSetRoot("*/pHData/cluster/peak", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster/peak", "setJIndexID", 1);
    digester.addCallParam("*/pHData/cluster/peak", 0, "jindexID");
    digester.addCallMethod("*/pHData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
    digester.addCallMethod("*/pHData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
    digester.addCallMethod("*/pHData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);
    digester.addObjectCreate("*/pHData/clusterLink", ClusterLink.class.getName());
    digester.addSetRoot("*/pHData/clusterLink", "add", Object.class.getName());
    // Four single-argument call rules share this element; each param rule follows its own call
    // rule so it fills that call's parameter, and each setter receives its own attribute.
    digester.addCallMethod("*/pHData/clusterLink", "setCluster1ID", 1);
    digester.addCallParam("*/pHData/clusterLink", 0, "cluster1ID");
    digester.addCallMethod("*/pHData/clusterLink", "setCluster2ID", 1);
    digester.addCallParam("*/pHData/clusterLink", 0, "cluster2ID");
    digester.addCallMethod("*/pHData/clusterLink", "setJLevel1Index", 1);
    digester.addCallParam("*/pHData/clusterLink", 0, "level1");
    digester.addCallMethod("*/pHData/clusterLink", "setJLevel2Index", 1);
    digester.addCallParam("*/pHData/clusterLink", 0, "level2");
  }

  /**
   * Rebuilds one pH level from a group produced by AlbumRuleSet. Splits and peaks collected so far
   * are attached to the next cluster record, which matches the child-before-parent order of the
   * list. Returns null if the group holds two pH records, if the profile has no template, or if
   * the links differ from the template.
   */
  public static PHSnapShot buildSnapShot(List<Object> groupForOneSnapShot, Profile profile) {
    if (profile == null || groupForOneSnapShot == null || groupForOneSnapShot.isEmpty()) {
      throw new IllegalArgumentException();
    }

    // Pending children of the cluster not yet reached; both lists are emptied each time a cluster
    // record consumes them.
    List<JCouplingData> decomps = Lists.newArrayList();
    List<JIndexRecord> peaks = Lists.newArrayList();

    Object first = groupForOneSnapShot.get(0);
    PHSnapShot snapshot = null;
    // The group must start with the pH record; otherwise nothing is built and null is returned.
    if (first instanceof PhSnapshotRecord) {
      PhSnapshotRecord obj = (PhSnapshotRecord) first;
      snapshot = profile.newPhLevel();
      snapshot.setId(obj.getPHSnapShotID());
      snapshot.setPH(new PhValue(obj.getPH()));
      snapshot.setConcentration(obj.getConcentration());
      snapshot.setCalciumConcentration(obj.getCalciumConcentration());
      snapshot.setAcquisitionTime(obj.getAcquisitionTime());
      // Cleared so the level holds only clusters built from this group.
      snapshot.clearMultiplets();
      for (int i = 1; i < groupForOneSnapShot.size(); i++) {
        Object current = groupForOneSnapShot.get(i);
        if (current instanceof PhSnapshotRecord) {
          Log.logObject("Two pHSnapShots?");
          return null;
        }
        if (current instanceof PeakRecord) {
          // A cluster record takes the pending splits and peaks, since set-root rules deliver
          // children before their parent.
          ClusterSnapShot cluster = (ClusterSnapShot) snapshot.newEmptyMultiplet();
          PeakRecord rec = (PeakRecord) current;
          cluster.setClusterID(rec.getClusterID());
          cluster.setCenter(rec.getCenterPPM(), Unit.PPM);
          cluster.setHeight(rec.getHeightSi());
          cluster.setWidth(rec.getWidthSw());
          cluster.setTransformWindow(rec.getTransformWindowPPM());
          cluster.setExchangeFactor(rec.getExchangeFactor());
          cluster.setAFactor(rec.getAFactor());
          cluster.setT2(rec.getT2());
          for (JCouplingData jcd : decomps) {
            // Level index 0 is skipped; any other split becomes a level on this cluster, with -1
            // passed as the second argument.
            if (jcd.getJLevelIndex() != 0) {
              cluster.addLevel(jcd.getJLevelIndex(), -1, jcd.getJCouplingHz(), Unit.HZ);
            }
          }
          decomps.clear();
          // Peaks are matched only after the levels are added; a jindexID that getPeak cannot
          // resolve is logged and skipped without failing the snapshot.
          for (JIndexRecord jir : peaks) {
            Peak peak = cluster.getPeak(jir.getJIndexID());
            if (peak == null) {
              Log.logObject("Could not find peak for " + jir.getJIndexID());
            } else {
              peak.setCenterOffset(jir.getCenterOffsetHz(), Unit.HZ);
              peak.setHeightOffset(jir.getHeightOffsetSi());
              peak.setWidthOffset(jir.getWidthOffsetSw());
            }
          }
          peaks.clear();
          snapshot.addMultiplet(cluster);
        } else {
          if (current instanceof JCouplingData) {
            decomps.add((JCouplingData) current);
          } else if (current instanceof JIndexRecord) {
            peaks.add((JIndexRecord) current);
          } else if (current instanceof ClusterLink) {
            // Links are resolved as they arrive, so both clusters must already be added; a link
            // naming a cluster not yet built is logged and dropped.
            ClusterLink cl = (ClusterLink) current;
            Spectrum c1 = snapshot.findMultipletById(cl.getCluster1ID());
            Spectrum c2 = snapshot.findMultipletById(cl.getCluster2ID());
            if (c1 != null && c2 != null) {
              JLevel j1 = c1.getLevel(cl.getJLevel1Index());
              JLevel j2 = c2.getLevel(cl.getJLevel2Index());
              snapshot.linkCouplings(j1, j2);
            } else {
              Log.logObject("Could not find cluster for link " + cl.getCluster1ID() + "->" + cl.getCluster2ID());
            }
          } else {
            Log.logObject("Unrecognized type");
          }
        }
      }
      // validate J-coupling links against the template
      TemplatePHSnapShot template = profile.getTitration();
      if (template == null) {
        Log.logObject("The album does not have a template yet.");
        snapshot = null;
      } else {
        // check whether js match
        Map<JLevel, JLevel> links1 = template.getLinkMap();
        Map<JLevel, JLevel> links2 = snapshot.getLinkMap();
        // On differing counts the snapshot is nulled, so isEqual starts false and the loop below
        // never runs.
        if (links1.size() != links2.size()) {
          Log.logObject("J-coupling links do not match with template at pH " + snapshot.getPH());
          snapshot = null;
        }
        boolean isEqual = snapshot != null;
        Iterator<JLevel> it = links1.keySet().iterator();
        // Each template link is checked by cluster ID and level index, so identity between
        // template and snapshot objects is not required. A mismatch logs and stops the loop;
        // the snapshot is then set to null.
        while (it.hasNext() && isEqual) {
          JLevel c1jlc = it.next();
          int c1c = c1jlc.getCluster().getId();
          int c1j = c1jlc.getIndex();
          // For a template link C1J2->C3J1, the snapshot's cluster 1 level 2 is looked up and its
          // link followed, and the target must be cluster 3 level 1; a link to C3J2 fails and
          // nulls the snapshot.
          JLevel c2jlc = template.findLinkedCoupling(c1jlc);
          int c2c = c2jlc.getCluster().getId();
          int c2j = c2jlc.getIndex();
          Spectrum c1 = snapshot.findMultipletById(c1c);
          if (c1 == null) {
            Log.logObject("No cluster " + c1c + " in template");
            isEqual = false;
          }
          JLevel actualC1jl = null;
          if (isEqual) {
            actualC1jl = c1.getLevel(c1j);
            if (actualC1jl == null) {
              Log.logObject("No C" + c1c + "J" + c1j + " in template");
              isEqual = false;
            }
          }
          JLevel actualC2jl = null;
          if (isEqual) {
            actualC2jl = snapshot.findLinkedCoupling(actualC1jl);
            if (actualC2jl == null) {
              Log.logObject("No link found for C" + c1c + "J" + c1j);
              isEqual = false;
            }
          }
          if (isEqual) {
            if (c2c != actualC2jl.getCluster().getId() || c2j != actualC2jl.getIndex()) {
              Log.logObject(
                  "Link C" + c1c + "J" + c1j + "->C" + actualC2jl.getCluster().getId() + "J" + actualC2jl.getIndex() + " does not match template C" + c2c + "J" + c2j);
              isEqual = false;
            }
          }
        }
        if (!isEqual) {
          snapshot = null;
        }
      }

    } else {
      Log.logObject("(PHSnapShot 2) Data was not first. Got " + first.getClass().getName() + " instead");
    }

    return snapshot;
  }
}
