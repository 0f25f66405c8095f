/*
 * Accumulates a smart compound set's frequency limit, match-all flag and filter rules from text,
 * then builds the model set only if every field passed validation. Each setter records failure as
 * a sentinel instead of throwing: -100.0 for a bad frequency, and null for matchAll and for the
 * rule list. isValid checks all three plus the base fields, and toModel returns null when any of
 * them is bad.
 */
package bratenia.ccma.compoundset.model;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.search.rule.SearchRules;
import bratenia.utils.ObjectUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class SmartCompoundSet
extends CompoundSetBase {

  private static final Boolean invalidMatchAll = null;

  /**
   * Negative infinity is the default and means no frequency restriction; isValid accepts it and
   * rejects any other negative value.
   */
  private Double magnetFreqMHz = Double.NEGATIVE_INFINITY;
  private Boolean matchAll = invalidMatchAll;
  private List<FilterRule> filterRules;

  public SmartCompoundSet() {
    filterRules = Lists.newArrayList();
  }

  public void setMagnetFreqMHz(String value) {
    try {
      magnetFreqMHz = Double.parseDouble(value);
    } catch (NumberFormatException ex) {
      // value is invalid: MHz can never be negative, so set that as the invalid value
      magnetFreqMHz = -100.0;
    }
  }

  public void setMatchAll(String value) {
    // If this yields null, matchAll keeps the invalid sentinel and isValid rejects the set.
    matchAll = ObjectUtils.parseBoolean(value);
  }

  public void addFilterRule(String fieldName, String operatorName, String argTypeName, String valueText) {
    // A null list means an earlier rule failed to parse; later rules are skipped so the set stays
    // invalid.
    if (filterRules != null) {

      // "type" is not a valid field parameter, so we map it into the
      // appropriate "fit_style is peak-based/region-based" rule.
      if ("type".equals(fieldName)) {
        if ("is".equals(operatorName)) {
          // Example: type is peak becomes fit_style is peak-based, while type with any other
          // operator and peak becomes fit_style is region-based, so the negation moves into the
          // value.
          valueText = "peak".equals(valueText) ? "peak-based" : "region-based";
        } else {
          valueText = "peak".equals(valueText) ? "region-based" : "peak-based";
        }
        fieldName = "fit_style";
        operatorName = "is";
        argTypeName = "fitstyle";
      }

      // Any lookup or value parse that throws IllegalArgumentException discards every rule
      // collected so far.
      try {
        SearchField field = SearchField.fromKey(fieldName);
        FilterOperator op = FilterOperator.fromKey(operatorName);
        FilterOperator.FilterArgType argType = FilterOperator.FilterArgType.fromKey(argTypeName);
        Object value = argType.parse(valueText);
        FilterRule newRule = SearchRules.newRule(field, op, new FilterValue(value, argType));
        filterRules.add(newRule);
      } catch (IllegalArgumentException ex) {
        filterRules = null;
      }
    }
  }

  public void addFilterRuleUpcast(String fieldName, String operatorName, String argTypeName, String valueText) {
    // Lets float argument types be read as the double type before the normal rule path; for
    // example, a trimmed "float" becomes "double".
    if (argTypeName != null && argTypeName.trim().toLowerCase().contains("float")) {
      argTypeName = argTypeName.trim().replace("float", "double");
    }
    addFilterRule(fieldName, operatorName, argTypeName, valueText);
  }


  @Override
  public boolean isValid() {
    boolean valid = true;

    valid &= super.isValid();

   // NEGATIVE_INFINITY means no frequency restriction
   if(magnetFreqMHz != Double.NEGATIVE_INFINITY && magnetFreqMHz < 0 )
   {
       Log.logObject(" * bad restrict frequency" + name);
       valid = false;
   }

    if (matchAll == invalidMatchAll) {
      Log.logObject(" * bad match all in smart set: " + name);
      valid = false;
    }

    if (filterRules == null) {
      Log.logObject(" * bad smart set: " + name);
      valid = false;
    }

    return valid;
  }

  @Override
  protected CompoundSet toModel() {
    if (this.isValid()) {
      return new bratenia.ccma.compoundset2.SmartCompoundSet(
          uuid,
          name,
          magnetFreqMHz,
          matchAll,
          filterRules.toArray(new FilterRule[filterRules.size()]));
    }
    return null;
  }

}
