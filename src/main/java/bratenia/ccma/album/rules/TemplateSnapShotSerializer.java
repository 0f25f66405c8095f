/*
 * Converts a compound template between three forms that share one record order. The Digester rules
 * turn template XML into records passed to the parse root. serialize flattens a live
 * TemplatePHSnapShot into the same order. deserialize walks such a list and rebuilds a template:
 * it holds couplings and offsets until the cluster record that follows them, and resolves links by
 * cluster id once every cluster exists. Getting that order wrong either drops data or makes
 * deserialize return null.
 */
package bratenia.ccma.album.rules;

import bratenia.ccma.albumfile.JLevel;
import bratenia.ccma.albumfile.LevelSnapShot;
import bratenia.ccma.albumfile.Peak;
import bratenia.ccma.albumfile.Profile;
import bratenia.ccma.albumfile.Spectrum;
import bratenia.ccma.albumfile.TemplatePHSnapShot;
import bratenia.ccma.album.template.ClusterLink;
import bratenia.ccma.album.template.Coupling;
import bratenia.ccma.album.template.CouplingOffset;
import bratenia.ccma.album.template.ResonancePeak;
import bratenia.ccma.album.template.SampleConditions;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * The template block of an album file. As a rule set it maps the template XML (the pH data
 * elements of {@link AlbumRuleSet}, with the template's extra values) to a flat record list:
 * the sample conditions first, then for each cluster its couplings and peak offsets followed by
 * the cluster itself, then the links. {@link #serialize} and {@link #deserialize} convert between
 * a {@link TemplatePHSnapShot} and such a list.
 */
public class TemplateSnapShotSerializer extends RuleSetBase {

  @Override
  public String getNamespaceURI() {
    // A new AlbumRuleSet is built on each call only to read its namespace, so these rules match
    // elements in the album rule set's namespace.
    return new AlbumRuleSet().getNamespaceURI();
  }

  @Override
  public void addRuleInstances(Digester digester) {
    // Digester's set-root rules run when their element ends, so children reach the root before
    // their parents: split and peak records come before their cluster, and every cluster and link
    // comes before pHData closes.
    digester.addObjectCreate("*/pHData", SampleConditions.class.getName());
    // pHData closes last, so appending it with add would put it at the end; addFirst puts the
    // sample conditions at index 0, where deserialize requires them.
    digester.addSetRoot("*/pHData", "addFirst", Object.class.getName());
    // A call-method rule with one parameter takes its value from the attribute named by the
    // matching call-param rule; a zero-parameter rule passes the element's body text to the String
    // setter.
    digester.addCallMethod("*/pHData", "setPHSnapShotID", 1);
    digester.addCallParam("*/pHData", 0, "pHID");
    digester.addCallMethod("*/pHData/pH", "setPH", 0);
    digester.addCallMethod("*/pHData/concentration", "setConcentration", 0);
    digester.addCallMethod("*/pHData/calciumConcentration", "setCalciumConcentration", 0);
    digester.addCallMethod("*/pHData/acquisitionTime", "setAcquisitionTime", 0);
    digester.addCallMethod("*/pHData/t2", "setT2", 0);
    // One ResonancePeak per cluster element; the pattern is only matched inside pHData, so a
    // cluster outside it creates nothing.
    digester.addObjectCreate("*/pHData/cluster", ResonancePeak.class.getName());
    digester.addSetRoot("*/pHData/cluster", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster", "setClusterID", 1);
    digester.addCallParam("*/pHData/cluster", 0, "clusterID");
    digester.addCallMethod("*/pHData/cluster/protonNumber", "setProtonNumber", 0);
    digester.addCallMethod("*/pHData/cluster/clusterCenterPPM", "setCenterPPM", 0);
    digester.addCallMethod("*/pHData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
    digester.addCallMethod("*/pHData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
    // Both ends of the window come from attributes of the transformWindow element, not from its
    // body.
    digester.addCallMethod("*/pHData/cluster/transformWindow", "setTransformWindowPPM", 2);
    digester.addCallParam("*/pHData/cluster/transformWindow", 1, "minValuePpm");
    digester.addCallParam("*/pHData/cluster/transformWindow", 0, "maxValuePpm");
    digester.addCallMethod("*/pHData/cluster/exchange", "setExchangeFactor", 0);
    digester.addCallMethod("*/pHData/cluster/afactor", "setAFactor", 0);
    digester.addCallMethod("*/pHData/cluster/t2", "setT2", 0);
    // Each split element yields one Coupling whose level attribute becomes the J level index that
    // deserialize later inserts at.
    digester.addObjectCreate("*/pHData/cluster/clusterSplitting/split", Coupling.class.getName());
    digester.addSetRoot("*/pHData/cluster/clusterSplitting/split", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
    digester.addCallMethod("*/pHData/cluster/clusterSplitting/split/splittingFactor", "setSplittingFactor", 0);
    digester.addCallMethod("*/pHData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
    digester.addCallParam("*/pHData/cluster/clusterSplitting/split", 0, "level");
    // Each peak element yields one CouplingOffset keyed by its jindexID attribute, which
    // deserialize matches against the rebuilt peak indexes.
    digester.addObjectCreate("*/pHData/cluster/peak", CouplingOffset.class.getName());
    digester.addSetRoot("*/pHData/cluster/peak", "add", Object.class.getName());
    digester.addCallMethod("*/pHData/cluster/peak", "setJIndexID", 1);
    digester.addCallParam("*/pHData/cluster/peak", 0, "jindexID");
    digester.addCallMethod("*/pHData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
    digester.addCallMethod("*/pHData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
    digester.addCallMethod("*/pHData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);
    digester.addCallMethod("*/pHData/cluster/peak/jcouplingCenterHz", "setJCouplingCenterHz", 0);
    // A link element carries all four values as attributes, so the record is complete without
    // child elements.
    digester.addObjectCreate("*/pHData/clusterLink", ClusterLink.class.getName());
    digester.addSetRoot("*/pHData/clusterLink", "add", Object.class.getName());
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
   * The record list of a template: its sample conditions, then for each cluster its couplings,
   * its peak offsets and the cluster, then one link record per pair of linked couplings.
   */
  public static List<Object> serialize(TemplatePHSnapShot template) {
    // A null template fails fast instead of producing an empty list, which deserialize would
    // reject anyway.
    if (template == null) {
      throw new IllegalArgumentException();
    }
    final List<Object> records = Lists.newArrayList();
    // The value from getClusterTable takes the slot that deserialize reads as SampleConditions.
    records.add(template.getClusterTable());
    for (Spectrum cluster : template) {
      // deserialize inserts each level at its own index, so this iteration must give lower indexes
      // first; the base level 0 is written too and skipped on reading.
      for (Iterator<JLevel> it = cluster.levelIterator(); it.hasNext();) {
        final JLevel level = it.next();
        // The index is taken from the live level, not from the copied state, so the record carries
        // the position deserialize inserts at.
        final Coupling coupling = new Coupling(level.copyState());
        coupling.setJLevelIndex(level.getIndex());
        records.add(coupling);
      }
      for (Peak peak : cluster) {
        records.add(new CouplingOffset(peak.copyState()));
      }
      // The cluster record comes after its couplings and offsets, so deserialize can attach
      // everything it has collected when it reaches this record.
      records.add(new ResonancePeak(cluster.copyState()));
    }
    // Each link is held under both of its couplings; one record is written per pair.
    final Set<JLevel> written = Sets.newHashSet();
    for (Map.Entry<JLevel, JLevel> link : template.getLinkMap().entrySet()) {
      // Only keys are remembered. With entries A to B and B to A, the first entry is written and A
      // is stored; the second has value A, so it is skipped. Either iteration order yields one
      // record.
      if (!written.contains(link.getValue())) {
        written.add(link.getKey());
        final ClusterLink record = new ClusterLink();
        record.setCluster1ID(link.getKey().getCluster().getId());
        record.setJLevel1Index(link.getKey().getIndex());
        record.setCluster2ID(link.getValue().getCluster().getId());
        record.setJLevel2Index(link.getValue().getIndex());
        records.add(record);
      }
    }
    return records;
  }

  /**
   * Rebuilds a template from a record list of {@link #serialize}'s shape. Couplings and peak
   * offsets collected so far are attached to the next cluster record.
   *
   * @return the template, or null if the list does not start with sample conditions
   */
  public static TemplatePHSnapShot deserialize(List<Object> records) {
    // A null list, an empty list, or a first record that is not SampleConditions is logged and
    // gives null.
    if (records == null || records.isEmpty() || !(records.get(0) instanceof SampleConditions)) {
      Log.logObject("Template data was not first");
      return null;
    }
    // The template starts with a new, empty Profile; its frequency is what the cluster setters
    // below convert through.
    final TemplatePHSnapShot template = new TemplatePHSnapShot(new Profile());
    final SampleConditions conditions = (SampleConditions) records.get(0);
    template.setPH(new PhValue(conditions.getPH()));
    template.setConcentration(conditions.getConcentration());
    template.setCalciumConcentration(conditions.getCalciumConcentration());
    template.setAcquisitionTime(conditions.getAcquisitionTime());

    // Pending records for the next cluster record; serialize puts them directly before their
    // cluster.
    final List<Coupling> couplings = Lists.newArrayList();
    final List<CouplingOffset> offsets = Lists.newArrayList();
    // Index 0 has already been read as the sample conditions.
    for (int i = 1; i < records.size(); i++) {
      final Object current = records.get(i);
      if (current instanceof Coupling) {
        couplings.add((Coupling) current);
      } else if (current instanceof CouplingOffset) {
        offsets.add((CouplingOffset) current);
      } else if (current instanceof ResonancePeak) {
        final ResonancePeak rec = (ResonancePeak) current;
        // The new cluster already has its base level 0 and a single peak. It is owned by the
        // template but only added to it once it is fully set.
        final LevelSnapShot cluster = new LevelSnapShot(template);
        cluster.setClusterID(rec.getClusterID());
        cluster.setProtonNumber(rec.getProtonNumber());
        // setCenter converts ppm through the profile frequency and moves the existing peaks.
        // setWidth throws IllegalArgumentException for a width not above zero, which escapes this
        // method instead of giving null.
        cluster.setCenter(rec.getCenterPPM(), Unit.PPM);
        cluster.setHeight(rec.getHeightSi());
        cluster.setWidth(rec.getWidthSw());
        cluster.setTransformWindow(rec.getTransformWindowPPM());
        cluster.setExchangeFactor(rec.getExchangeFactor());
        cluster.setAFactor(rec.getAFactor());
        cluster.setT2(rec.getT2());
        for (Coupling coupling : couplings) {
          // Level 0 is the cluster's own level, which every cluster has.
          if (coupling.getJLevelIndex() != 0) {
            // Each insert must land at a position no greater than the current level count, so
            // indexes must rise. For example, couplings 1 then 2 grow the list from [0] to [0,1]
            // to [0,1,2], and each insert rebuilds the peaks with ids 0, 1, 2 in line order.
            cluster.insertLevel(coupling.getJLevelIndex(), coupling.getSplittingFactor(), coupling.getJCouplingHz(), Unit.HZ, null);
          }
        }
        // Cleared so the next cluster starts with no pending couplings.
        couplings.clear();
        for (CouplingOffset offset : offsets) {
          // Offsets are applied only after all levels are inserted, because every insert rebuilds
          // the peaks and would drop offsets set before it.
          final Peak peak = cluster.getPeak(offset.getJIndexID());
          if (peak == null) {
            Log.logObject("Could not find peak for " + offset.getJIndexID());
          } else {
            peak.setCenterOffset(offset.getCenterOffsetHz(), Unit.HZ);
            peak.setHeightOffset(offset.getHeightOffsetSi());
            peak.setWidthOffset(offset.getWidthOffsetSw());
          }
        }
        offsets.clear();
        // The cluster joins the template only after its levels and offsets are complete.
        template.addMultiplet(cluster);
      } else if (current instanceof ClusterLink) {
        final ClusterLink link = (ClusterLink) current;
        // Links come after all clusters, so both ends can be found; a link to an absent cluster
        // abandons the whole template.
        final Spectrum c1 = findCluster(template, link.getCluster1ID());
        final Spectrum c2 = findCluster(template, link.getCluster2ID());
        if (c1 == null || c2 == null) {
          Log.logObject("Link to a missing cluster");
          return null;
        }
        // An out-of-range level index here throws IndexOutOfBoundsException rather than returning
        // null.
        template.linkCouplings(c1.getLevel(link.getJLevel1Index()), c2.getLevel(link.getJLevel2Index()));
      } else {
        // Unknown records are logged and skipped; couplings or offsets after the last cluster
        // record are never attached.
        Log.logObject("Unrecognized type");
      }
    }
    return template;
  }

  /**
   * Linear scan that returns the first cluster with the id, or null if none has it.
   */
  private static Spectrum findCluster(TemplatePHSnapShot template, int id) {
    for (Spectrum cluster : template) {
      if (cluster.getId() == id) {
        return cluster;
      }
    }
    return null;
  }
}
