/*
 * Maps compound set XML to the parse-time model classes and writes model sets back to XML in the
 * same element layout. addRuleInstances registers Digester patterns: a root element creates a
 * SmartCompoundSet or ListCompoundSet, and child element text is passed to its setters. At the
 * end, the finished object is passed to add on the parse root. writeCompoundSet goes the other
 * way, emitting the element and attribute names those patterns read, so its output can be parsed
 * again.
 */
package bratenia.ccma.compoundset.xml;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset.model.CompoundSetBase;
import bratenia.ccma.compoundset.model.ListCompoundSet;
import bratenia.ccma.compoundset.model.SmartCompoundSet;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Parse rules for compound sets
 */
public final class CompoundSetRuleSet extends RuleSetBase {

  @Override
  public void addRuleInstances(Digester d) {
    d.addObjectCreate("smartCompoundset", SmartCompoundSet.class);
    d.addCallMethod("smartCompoundset/name", "setName", 0);
    d.addCallMethod("smartCompoundset/uuid", "setUUID", 0);
    d.addCallMethod("smartCompoundset/magnetFrequencyMHz", "setMagnetFreqMHz", 0);
    d.addCallMethod("smartCompoundset/matchAll", "setMatchAll", 0);

    // Digester collects the four parameters from child elements while filterRule is open and calls
    // addFilterRule when it closes; the arg element supplies both its type attribute and its body
    // text.
    d.addCallMethod("smartCompoundset/filterRule", "addFilterRule", 4);
    d.addCallParam("smartCompoundset/filterRule/searchField", 0);
    d.addCallParam("smartCompoundset/filterRule/operator", 1);
    d.addCallParam("smartCompoundset/filterRule/arg", 2, "type");
    d.addCallParam("smartCompoundset/filterRule/arg", 3);

    // Hands the finished smart set to the root object's add method, typed as the shared base
    // class.
    d.addSetRoot("smartCompoundset", "add", CompoundSetBase.class.getName());


    d.addObjectCreate("listCompoundset", ListCompoundSet.class);
    d.addCallMethod("listCompoundset/name", "setName", 0);
    d.addCallMethod("listCompoundset/uuid", "setUUID", 0);

    d.addCallMethod("listCompoundset/compound", "addCompound", 2);
    d.addCallParam("listCompoundset/compound/uuid", 0);
    // The backup name comes from the compound element's own attribute, while the UUID comes from a
    // child element.
    d.addCallParam("listCompoundset/compound", 1, "backupName");

    d.addSetRoot("listCompoundset", "add", CompoundSetBase.class.getName());
  }


  public static final void writeCompoundSet(XmlWriter writer, CompoundSet compoundSet) {
    if (writer == null || compoundSet == null)
      throw new IllegalArgumentException("received null params!");

    final String skipMessage = "Skipping unknown: ";
    // One map is cleared and refilled for each element's attributes, so clear must come before
    // every reuse.
    Map<String, String> emptyMap = Maps.newHashMap();
    writer.writeHeader();

    // Only the two known model types are written; any other CompoundSet produces just the header.
    if (compoundSet instanceof bratenia.ccma.compoundset2.SmartCompoundSet) {
      bratenia.ccma.compoundset2.SmartCompoundSet smart =
          (bratenia.ccma.compoundset2.SmartCompoundSet) compoundSet;

      // <smartCompoundset>
      emptyMap.clear();
      emptyMap.put("xmlns", "bratenia:oddjob:compoundsets:6");
      writer.startElement("smartCompoundset", emptyMap);
      {
        writer.writeElement("name", null, smart.getName());
        writer.writeElement("uuid", null, smart.getUuid().toString());

        double mhz = smart.getThreshold();
        // Negative infinity means no frequency restriction, so the element is left out and a
        // comment is written instead; parsing then keeps the default.
        if (mhz != Double.NEGATIVE_INFINITY)
          writer.writeElement("magnetFrequencyMHz", null, Double.toString(mhz));
        else
          writer.writeComment(skipMessage + "magnetFrequencyMHz");

        writer.writeElement("matchAll", null, Boolean.toString(smart.isRequireAll()));

        if (smart.getCriteria().isEmpty()) writer.writeComment(skipMessage + "filterRule(s)");
        for (FilterRule rule : smart.getCriteria()) {
          // <filterRule>
          writer.startElement("filterRule");
          {
            writer.writeElement("searchField", null, rule.getField().getKey());
            writer.writeElement("operator", null, rule.getOperator().getKey());
            FilterValue fv = rule.getValue();
            FilterOperator.FilterArgType argType = fv.getArgType();
            emptyMap.clear();
            // The type attribute written here is what the parse rules read as addFilterRule's
            // third parameter.
            emptyMap.put("type", argType.getKey());
            writer.writeElement("arg", emptyMap, argType.format(fv.getValue()));
          }
          writer.endElement("filterRule");
          // </filterRule>
        }
      }
      writer.endElement("smartCompoundset");
      // </smartCompoundset>
    }

    else if (compoundSet instanceof bratenia.ccma.compoundset2.ListCompoundSet) {
      bratenia.ccma.compoundset2.ListCompoundSet list =
          (bratenia.ccma.compoundset2.ListCompoundSet) compoundSet;

      // <listCompoundset>
      emptyMap.clear();
      emptyMap.put("xmlns", "bratenia:oddjob:compoundsets:6");
      writer.startElement("listCompoundset", emptyMap);
      {
        writer.writeElement("name", null, list.getName());
        writer.writeElement("uuid", null, list.getUuid().toString());

        for (Compound compound : list.getMembers()) {
          // <compound>
          emptyMap.clear();
          // Written as the attribute that addCompound reads as backupName.
          emptyMap.put("backupName", compound.getName());
          writer.startElement("compound", emptyMap);
          {
            writer.writeElement("uuid", null, compound.getUuid().toString());
          }
          writer.endElement("compound");
          // </compound>
        }
      }
      writer.endElement("listCompoundset");
      // </listCompoundset>
    }

  }


  @Override
  public String getNamespaceURI() {
    return "bratenia:oddjob:compoundsets:6";
  }

}
