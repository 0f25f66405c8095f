package bratenia.ccma.conversion;

import bratenia.ccma.cnxfile.CnxFile;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/**
 * The outcome of a conversion: the settings used, the errors encountered and the converted spectrum. The spectrum is
 * present exactly when none of the errors is fatal.
 */
public final class ConversionResult
{
   private final ConversionSettings settings;
   private final Set<ConversionError> errors;
   private final CnxFile spectrum;

   /**
    * New instance.
    *
    * @param settings conversion settings used
    * @param errors list of errors encountered
    * @param spectrum the converted spectrum if available
    *
    * @throws NullPointerException if {@code settings} or {@code errors} is null
    */
   ConversionResult(ConversionSettings settings, Set<ConversionError> errors, CnxFile spectrum)
   {
      // Verify params
      Preconditions.checkNotNull(settings);
      Preconditions.checkNotNull(errors);
      // A spectrum must be present exactly when no error is fatal. For example, an AUTO_PH_FAILED
      // error alone still requires a spectrum.
      Preconditions.checkArgument(StandardConversionError.noFatalErrors(errors) == (spectrum != null));

      // Store values and copy collections
      this.settings = settings;
      this.spectrum = spectrum;
      // The set is copied, so later changes by the caller do not affect this result. Either branch
      // yields an immutable set.
      this.errors = errors.isEmpty() ? Collections.emptySet() : ImmutableSet.copyOf(errors);
   }

   /**
    * @return conversion settings used
    */
   public ConversionSettings getSettings()
   {
      return this.settings;
   }

   /**
    * @return list of errors encountered
    */
   public Set<ConversionError> getErrors()
   {
      return this.errors;
   }

   /**
    * @return the converted spectrum or null if unavailable
    */
   public CnxFile getSpectrum()
   {
      return this.spectrum;
   }
}
