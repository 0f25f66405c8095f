package bratenia.ccma.conversion;

import java.util.Set;

/**
 * Provides a list of the possible conversion errors.
 */
public enum StandardConversionError implements ConversionError
{
   AUTO_SHIM_FAILED(false, ConverterMessages.convErrorShimFailedDesc$),
   AUTO_PH_FAILED(false, ConverterMessages.convErrorPhFailedDesc$),
   AUTO_CSI_FAILED(false, ConverterMessages.convErrorCsiFailedDesc$),
   INVALID_SOURCE(true, ConverterMessages.convErrorInvalidSourceDesc$),
   UNEXPECTED_FAILURE(true, ConverterMessages.convErrorUnexpectedErrorDesc$),
   MHZ_EXCEEDED(true, ConverterMessages.convErrorMhzLimitationErrorDesc$);

   private final boolean fatal;
   private final String description;

   private StandardConversionError(boolean fatal, String description)
   {
      this.fatal = fatal;
      this.description = description;
   }

   @Override
   public String getDescription()
   {
      return description;
   }

   @Override
   public boolean isFatal()
   {
      return fatal;
   }

   /**
    * @return {@code true} if {@code errors} is not null and doesn't contain a fatal error
    */
   public static boolean noFatalErrors(Set<ConversionError> errors)
   {
      // A null set counts as having fatal errors. An empty set means no fatal errors.
      return errors == null ? false : !errors.stream().anyMatch(error -> error.isFatal());
   }
}
