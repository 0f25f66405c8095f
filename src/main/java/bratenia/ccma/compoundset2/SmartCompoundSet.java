package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.search.rule.SearchRules;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * Subclass of {@link CompoundSet} whose membership is computed based on a collection
 * of {@link FilterRule}s and an optional spectrometer frequency threshold.
 */

public final class SmartCompoundSet extends CompoundSet
{
   /**
    * Public icons.
    */
   public final static Image smallIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/16x16/smart.compoundset.png");
   public final static Image largeIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/24x24/smart.compoundset.png");
   
   /**
    * Constructs and returns a new instance configured as given.
    * 
    * @param uuid the set's UUID.
    * @param name the set's name.
    * @param threshold the set's spectrometer frequency threshold.
    * @param requireAll {@code true} to require all rules; else at least one rule.
    * @param rules the allowed collection of rules for the set.
    * 
    * @throws IllegalArgumentException if any arguments are bad.
    */
   public SmartCompoundSet(
      UUID uuid,
      String name,
      double threshold,
      boolean requireAll,
      FilterRule... rules)
   {
      // Sets built with this public constructor are negated, which selects the smart icons in
      // getIcon.
      this(uuid, name, true, threshold, requireAll, rules);
   }
   
   public SmartCompoundSet(SmartCompoundSet o, String name) {
		super(o.getUuid(), name, o.isNegated());
		thresholdRule = o.thresholdRule;
		requireAll = o.requireAll;
		// Criteria are copied into this instance's own list. The FilterRule objects themselves are
		// shared with the source.
		criteria.addAll(o.criteria);
	}
   
   @Override
   public String getDescription()
   {
      final Set<UUID> visitedSets = Sets.newHashSet();
      if (FxThread.isFxThread())
         return buildDescription(visitedSets);
      
      // Off the FX thread, the description is computed on the FX thread through FxSupplier,
      // because buildDescription asserts that thread.
      return new FxSupplier<String>()
      {
         @Override
         public String compute()
         {
            return buildDescription(visitedSets);
         }
      }.evaluate();
   }

   @Override
   public Image getIcon(boolean large)
   {
      if (large)
         return !isNegated() ? super.getIcon(large) : largeIcon;

      return !isNegated() ? super.getIcon(large) : smallIcon;
   }

   @Override
   public boolean matches(Compound key)
   {
      if (key == null)
         throw new IllegalArgumentException("received null key");

      boolean result = false;
      // A key unknown to the factory never matches, whatever the rules say.
      if (getFactory().containsKey(key))
      {
         BaseCompound compound = getFactory().getItem(key);
	      MetaCompound metaCompound = CompoundSet.findById(compound.getCompoundNumber());

         assert compound != null;

         // The threshold rule must pass before any criteria are checked. Without a threshold,
         // every known compound passes this step.
         if (thresholdRule != null)
            result = thresholdRule.matches(metaCompound, compound);
         else
            result = true;

         if (result)
         {
            for (FilterRule rule: criteria)
            {
               if (requireAll)
               {
                  // With require-all, the first failing rule decides the result. With no criteria
                  // at all, the result stays true.
                  if (!rule.matches(metaCompound, compound))
                     return false;
               }
               else // OR case
               {
                  // In the any-rule case, one criterion is enough to match, but a non-empty list
                  // where no rule matches gives false.
                  result = false;
                  if (rule.matches(metaCompound, compound))
                     return true;
               }
            }
         }
      }

      return result;
   }
   
   /**
    * @return the SmartCompoundSet's spectrometer frequency threshold.
    */
   public double getThreshold()
   {
      if (thresholdRule == null)
         return Double.NEGATIVE_INFINITY;

      // This assumes the threshold rule's value is a DoubleRange, as built in the package
      // constructor, whose lower end is the threshold.
      double result = ((DoubleRange)thresholdRule.getValue().getValue()).lowerValue();
      
      return result;
   }
   
   /**
    * @return {@code true} if the set requires membership in all of the given criteria;
    * else {@code false}.
    */
   public boolean isRequireAll()
   {
      return requireAll;
   }

   /**
    * @return the set's filter rules.
    */
   public List<FilterRule> getCriteria()
   {
      // The returned view is read-only but tracks this set's internal list.
      List<FilterRule> result = Collections.unmodifiableList(criteria);
      
      return result;
   }

   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      if (this == object)
         result = true;
      else if (object instanceof SmartCompoundSet)
      {
         SmartCompoundSet that = (SmartCompoundSet)object;
         result = super.equals(that)
            && (this.requireAll == that.requireAll)
            && (this.getThreshold() == that.getThreshold())
            && (this.criteria.equals(that.criteria));
      }

      return result;
   }

   @Override
   public int hashCode()
   {
      return super.hashCode()
           + Boolean.valueOf(requireAll).hashCode()
           + Double.valueOf(getThreshold()).hashCode()
           + criteria.hashCode();
   }
   
   /**
    * Helper method for building the description string that describes this smart compound set; this method
    * calls itself recursively for contained smart compound sets.
    * 
    * @param visitedSet UUIDs of the smart compound sets already being visited.
    * 
    * @return the description.
    */
   private String buildDescription(Set<UUID> visitedSet)
   {
      FxThread.assertThread(true);
      
      String result = null;
      
      // ensure we're not in a cyclic reference situation
      if (visitedSet.contains(getUuid()))
      {
         result = CommonMessages.smartCSCyclicErrorMsg$;
         return result;
      }

      // first, loop looking for filter values that ref a compound set so that we can ensure all
      // referenced compound sets can be found
      Set<CompoundSet> childCompoundSets = Sets.newHashSet();
      for (FilterRule rule: criteria)
      {
         FilterOperator op = rule.getOperator();
         if ((op == FilterOperator.IN_COMPOUND_SET) || (op == FilterOperator.NOT_IN_COMPOUND_SET))
         {
            SetLibrary setLib = getStore();
            UUID value = (UUID)rule.getValue().getValue();
            // The first missing referenced set ends the scan and becomes the description.
            if (!setLib.containsSet(value))
            {
               result = CommonMessages.smartCSMissingErrorMsg$;
               break;
            }
            else
               childCompoundSets.add(setLib.getSet(value));
         }
      }
      
      // next, iterate over each smart compound set and build reference descriptions where needed
      if (!childCompoundSets.isEmpty())
      for (CompoundSet childCS: childCompoundSets)
      {
         if (result == null)
         {
            if (childCS instanceof SmartCompoundSet)
            {
               SmartCompoundSet smartCS = (SmartCompoundSet)childCS;
               // The UUID is on the path only while children are visited. Removing it afterwards
               // lets sibling branches refer to the same set without being reported as a cycle.
               visitedSet.add(getUuid());
               // This returns the first non-null child description, usually an error message. With
               // no problems found, the result is null, as in the base class.
               result = smartCS.buildDescription(visitedSet);
               visitedSet.remove(getUuid());
            }
         }
         else
            break;
      }
      
      return result;      
   }
   
   /**
    * Constructs and returns a new instance configured as given.
    * 
    * @param uuid the set's UUID.
    * @param name the set's name.
    * @param negated indicates whether the set is the negated version or not.
    * @param threshold the set's spectrometer frequency threshold.
    * @param requireAll {@code true} to require all rules; else at least one rule.
    * @param rules the allowed collection of rules for the set.
    *
    * @throws IllegalArgumentException if any arguments are bad.
    */
   /*package*/ SmartCompoundSet(
      UUID uuid,
      String name,
      boolean negated,
      double threshold,
      boolean requireAll,
      FilterRule... rules)
   {
      super(uuid, name, negated);
      if (rules == null)
         rules = new FilterRule[0];
      
      // Negative infinity means no threshold. Any other value is the lowest magnet frequency a
      // member may have.
      if (threshold != Double.NEGATIVE_INFINITY)
         thresholdRule = SearchRules.newRule(SearchField.MAGNET_FREQ, FilterOperator.IN_RANGE, new FilterValue(new DoubleRange(threshold, Double.POSITIVE_INFINITY), FilterArgType.DOUBLE_RANGE));
      else
         thresholdRule = null;
      this.requireAll = requireAll;
      criteria.addAll(Arrays.asList(rules));
      
      /*
       * If any of the criteria are malformed then throw an exception
       * before attempting to create/store the new Compound Set
       */
      if (criteria.contains(null))
         throw new IllegalArgumentException();
   }

   /**
    * The rules associated w/ the set.
    */
   private final List<FilterRule> criteria = Lists.newArrayList();
   private final FilterRule thresholdRule;
   private final boolean requireAll;
}
