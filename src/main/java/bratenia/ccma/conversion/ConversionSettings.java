package bratenia.ccma.conversion;

import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.utils.ObjectUtils;
import bratenia.utils.math.ArrayMath;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameters used when converting a native source format to Cnx. This class is immutable.
 */
public final class ConversionSettings
{
   private final RefCsi instrument;
   private final PhValue phValue;
   private final double phTolerance;
   private final boolean smoothed;
   private final double threshold;
   private final int zeroFill;
   private final Concentration solution;
   private final BaselineConfig baseline;
   private final boolean phaseAdjusted;
   private final boolean baselineCorrected;
   private final double mhzLimit;
   private final Map<String, String> extraParams;

   /**
    * New instance.
    * 
    * @param instrument reference and calibration data
    * @param solution the target solution concentration
    * @param phValue target pH
    * @param phTolerance the range about the specified PH
    * @param zeroFill zero-fill size, a power of two, or negative if none
    * @param phaseAdjusted a flag indicating whether phase is adjusted
    * @param baselineCorrected a flag indicating whether baseline is corrected
    * @param baseline baseline configuration
    * @param mhzLimit spectrometer frequency limit, negative if none
    * @param threshold non-negative threshold
    * @param smoothed a flag indicating whether to smooth
    * @param extraParams key/value mapping for additional parameters
    */

   public ConversionSettings(
         RefCsi instrument,
         Concentration solution,
         PhValue phValue,
         double phTolerance,
         int zeroFill,
         boolean phaseAdjusted,
         boolean baselineCorrected,
         BaselineConfig baseline,
         double mhzLimit,
         double threshold,
         boolean smoothed,
         Map<String, String> extraParams)
   {
      // Verify params
      Preconditions.checkNotNull(instrument);
      Preconditions.checkNotNull(solution);
      Preconditions.checkArgument(threshold >= 0.0);
      Preconditions.checkNotNull(baseline);
      Preconditions.checkArgument(phTolerance >= 0.0);
      // Zero and undefined concentrations are rejected, presumably because later steps scale by
      // the solution concentration.
      Preconditions.checkArgument(!solution.isZero() && !solution.isUndefined());
      // Zero is rejected, so "none" must be a negative value. For example, 65536 passes, while 0
      // and 1000 fail.
      Preconditions.checkArgument(zeroFill < 0 || (zeroFill > 0 && ArrayMath.isPowerOfTwo(zeroFill)));
      // The value must be finite. Any negative value is normalized to -1 below, so -5 and -1
      // compare equal.
      Preconditions.checkArgument(!Double.isInfinite(mhzLimit) && !Double.isNaN(mhzLimit));

      // Store primitives
      this.instrument = instrument;
      this.phValue = phValue;
      this.phTolerance = phTolerance;
      this.solution = solution;
      this.smoothed = smoothed;
      this.threshold = threshold;
      this.zeroFill = zeroFill;
      this.phaseAdjusted = phaseAdjusted;
      this.baselineCorrected = baselineCorrected;
      this.baseline = baseline;
      this.mhzLimit = (mhzLimit >= 0.0) ? mhzLimit : -1.0;

      // Store collections
      if (extraParams == null)
      {
         this.extraParams = Collections.emptyMap();
      }
      else
      {
         // This is a view, not a copy, so later changes by the caller to the passed map will show
         // through. withParameter passes a fresh map each time.
         this.extraParams = Collections.unmodifiableMap(extraParams);
      }
   }

   /**
    * @return a new instance of {@link ConversionSettings} with a new value for the provided key
    * 
    * @param key identifier for the specific extra parameter to alter
    * @param value new parameter value, or null to remove the parameter
    * 
    * @throws NullPointerException if {@code key} is null
    */
   public ConversionSettings withParameter(String key, String value)
   {
      Preconditions.checkNotNull(key);

      // The map is copied because getExtraParams returns an unmodifiable view. A value of null
      // removes the key rather than storing null.
      Map<String, String> newParams = Maps.newHashMap(getExtraParams());

      if (value == null)
      {
         newParams.remove(key);
      }
      else
      {
         newParams.put(key, value);
      }

      return new ConversionSettings(
         getInstrument(),
         getSolution(),
         getPhValue(),
         getPhTolerance(),
         getZeroFill(),
         isPhaseAdjusted(),
         isBaselineCorrected(),
         getBaseline(),
         getMhzLimit(),
         getThreshold(),
         isSmoothed(),
         newParams);
   }

   /**
    * @return reference/calibration data
    */
   public RefCsi getInstrument()
   {
      return instrument;
   }

   /**
    * @return the target solution concentration
    */
   public Concentration getSolution()
   {
      return solution;
   }

   /**
    * @return target pH
    */
   public PhValue getPhValue()
   {
      return phValue;
   }

   /**
    * @return range about the target PH value
    */
   public double getPhTolerance()
   {
      return phTolerance;
   }

   /**
    * @return zero-fill size, or a negative value if none
    */
   public int getZeroFill()
   {
      // This repeats the constructor check. It only runs when assertions are enabled.
      assert (zeroFill < 0 || (zeroFill > 0 && ArrayMath.isPowerOfTwo(zeroFill)));
      return zeroFill;
   }

   /**
    * @return {@code true} if the spectrum should be phase adjusted
    */
   public boolean isPhaseAdjusted()
   {
      return phaseAdjusted;
   }

   /**
    * @return {@code true} if the spectrum should be baseline corrected
    */
   public boolean isBaselineCorrected()
   {
      return baselineCorrected;
   }

   /**
    * @return baseline configuration
    */
   public BaselineConfig getBaseline()
   {
      return baseline;
   }

   /**
    * @return the spectrometer frequency's limit, or -1 if none
    */
   public double getMhzLimit()
   {
      return mhzLimit;
   }

   /**
    * @return {@code true} if the spectrum should be smoothed, {@code false} if it isn't
    */
   public boolean isSmoothed()
   {
      return smoothed;
   }

   /**
    * @return the threshold
    */
   public double getThreshold()
   {
      return threshold;
   }

   /**
    * @return unmodifiable map of the extra params
    */
   public Map<String, String> getExtraParams()
   {
      return extraParams;
   }

   @Override
   public String toString()
   {
      return "[Conversion: " + getInstrument().getName() + ", " +
         getSolution().getValue() + " mM, pH: " + getPhValue() + "+/-" + getPhTolerance() +
         (getZeroFill() < 0 ? "" : ", zf: " + getZeroFill()) +
         "]";
   }

   @Override
   public boolean equals(Object object)
   {
      boolean equals = true;

      if (object == this)
      {
         equals = true;
      }
      else if (object instanceof ConversionSettings)
      {
         ConversionSettings settings = (ConversionSettings)object;
         equals =
            equals &&
            instrument.equals(settings.instrument) &&
            solution.equals(settings.solution) &&
            smoothed == settings.smoothed &&
            ObjectUtils.equal(phValue, settings.phValue) &&
            phTolerance == settings.phTolerance &&
            zeroFill == settings.zeroFill &&
            ObjectUtils.equal(threshold, settings.threshold) &&
            ObjectUtils.equal(baseline, settings.baseline) &&
            phaseAdjusted == settings.phaseAdjusted &&
            baselineCorrected == settings.baselineCorrected &&
            mhzLimit == settings.mhzLimit &&
            extraParams.equals(settings.extraParams);
      }
      else
      {
         equals = false;
      }

      return equals;
   }

   @Override
   public int hashCode()
   {
      return
         instrument.hashCode() * 3 + (int)solution.getValue() * 7 + (smoothed ? 11 : 13) +
            (phValue == null ? 17 : phValue.hashCode()) + (int)phTolerance * 7 + zeroFill * 19 +
            (int)threshold * 23 + baseline.hashCode() + (phaseAdjusted ? 27 : 29) + (baselineCorrected ? 57 : 59) +
            (int)(mhzLimit * 101) +
            extraParams.hashCode();
   }

   /**
    * The set of baseline corrections available to spectra.
    */
   public static enum BaselineType implements Labeled
   {
      /** Setting for no baseline correction. */
      NONE("none", ConverterMessages.convBCTypeNoneDisplayString$),
      /** Linear baseline correction. */
      LINEAR("linear", ConverterMessages.convBCTypeLinearDisplayString$),
      /** CMX spline baseline correction. */
      CMX_SPLINE("spline", ConverterMessages.convBCTypeBrateniaDisplayString$),
      /** Whittaker spline baseline correction. */
      WHITTAKER_SPLINE("wh_spline", ConverterMessages.convBCTypeWhittakerDisplayString$),
      /** BXR spline baseline correction. */
      BXR_SPLINE("bxr_spline", ConverterMessages.convBCTypeBxrDisplayString$),
      /** Setting for previously-specified baseline correction. */
      LAST_BASELINE("last_bp", ConverterMessages.convBCTypePreviousDisplayString$),
      /** Baseline correction settings from file. */
      FROM_FILE("from_file", ConverterMessages.convBCTypeFromFileDisplayString$);

      /**
       * Configuration value for the different baseline correction settings.
       */
      private String value;
      private String displayName;

      private BaselineType(String value, String displayName)
      {
         this.value = value;
         this.displayName = displayName;
      }

      /**
       * @return the baseline correction from the provided settings string or NONE if invalid
       */
      public static BaselineType fromValue(String value)
      {
         // Unknown or null values resolve to NONE rather than throwing, because equals is called
         // on the candidate's value, not on the argument.
         BaselineType type = NONE;

         for (BaselineType candidate : BaselineType.values())
         {
            if (candidate.getValue().equals(value))
            {
               type = candidate;
               break;
            }
         }

         return type;
      }

      /**
       * @return string setting for this type
       */
      public String getValue()
      {
         return value;
      }

      @Override
      public String getLabel()
      {
         return displayName;
      }
   }

   /**
    * A pair of baseline type and baseline parameters.
    */
   public static class BaselineConfig
   {
      private final BaselineType type;
      private final Map<String, Object> settings = new HashMap<String, Object>();

      /**
       * New instance.
       * 
       * @param type the configured baseline mode
       * @param values the parameters related to the baseline mode
       * 
       * @throws NullPointerException if {@code type} is null
       */
      public BaselineConfig(BaselineType type, Map<String, Object> values)
      {
         Preconditions.checkNotNull(type);

         this.type = type;

         if (values != null)
         {
            this.settings.putAll(values);
         }

         // Defaults are only filled in for absent keys. A key explicitly mapped to null counts as
         // present and stays null.
         if (!this.settings.containsKey("useRegionalBaseLine"))
         {
            this.settings.put("useRegionalBaseLine", false);
         }
         if (!this.settings.containsKey("regionalSettings"))
         {
            this.settings.put("regionalSettings", "");
         }
         if (!this.settings.containsKey("useCustomBPKey"))
         {
            this.settings.put("useCustomBPKey", false);
         }

         // Set default parameters for the spline types
         switch (type)
         {
            case CMX_SPLINE:
               if (!this.settings.containsKey("spline.num.bp.windows"))
               {
                  this.settings.put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows2);
               }
               break;
            case WHITTAKER_SPLINE:
               if (!this.settings.containsKey("wh_spline.num.bp"))
               {
                  this.settings.put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp2);
               }
               if (!this.settings.containsKey("wh_spline.lambda"))
               {
                  this.settings.put("wh_spline.lambda", BaselineCorrector.whittakerLambda);
               }
               break;
            case BXR_SPLINE:
               if (!this.settings.containsKey("bxr_spline.num.bp"))
               {
                  this.settings.put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp2);
               }
               if (!this.settings.containsKey("bxr_spline.lambda"))
               {
                  this.settings.put("bxr_spline.lambda", BaselineCorrector.bxrLambda);
               }
               break;
            default:
               break;
         }
      }

      /**
       * New instance.
       * 
       * @param type the configured baseline mode
       * 
       * @throws NullPointerException if {@code type} is null
       */
      public BaselineConfig(BaselineType type)
      {
         this(type, null);
      }

      /**
       * New instance.
       * 
       * @param other baseline configuration to copy
       * 
       * @throws NullPointerException if {@code other} is null
       */
      public BaselineConfig(BaselineConfig other)
      {
         Preconditions.checkNotNull(other);

         this.type = other.getType();
         // The source settings are copied, but the contained values are shared. Type defaults are
         // not reapplied, because the source already holds them.
         this.settings.clear();
         this.settings.putAll(other.getSettings());
      }

      public BaselineType getType()
      {
         return this.type;
      }

      public Map<String, Object> getSettings()
      {
         // This returns the live mutable map. Changes to it alter this config's equality and hash,
         // so it must not be mutated while the config is used as a key.
         return this.settings;
      }

      @Override
      public boolean equals(Object o)
      {
         boolean equal = false;

         if (o instanceof BaselineConfig)
         {
            BaselineConfig other = (BaselineConfig)o;
            equal =
               this.type == other.type &&
                  this.settings.equals(other.settings);
         }

         return equal;
      }

      @Override
      public int hashCode()
      {
         return this.type.hashCode() + this.settings.hashCode() * 3;
      }
   }
}
