package bratenia.ccma.conversion;

import java.util.Set;

/**
 * A problem met while converting a spectrum. Fatal problems stop the conversion.
 */
public interface ConversionError
{
   /** @see StandardConversionError#AUTO_SHIM_FAILED */
   ConversionError AUTO_SHIM_FAILED = StandardConversionError.AUTO_SHIM_FAILED;

   /** @see StandardConversionError#AUTO_PH_FAILED */
   ConversionError AUTO_PH_FAILED = StandardConversionError.AUTO_PH_FAILED;

   /** @see StandardConversionError#AUTO_CSI_FAILED */
   ConversionError AUTO_CSI_FAILED = StandardConversionError.AUTO_CSI_FAILED;

   /** @see StandardConversionError#UNEXPECTED_FAILURE */
   ConversionError UNEXPECTED_FAILURE = StandardConversionError.UNEXPECTED_FAILURE;

   /** @see StandardConversionError#MHZ_EXCEEDED */
   ConversionError MHZ_EXCEEDED = StandardConversionError.MHZ_EXCEEDED;

   /**
    * @return a description of the problem for the user
    */
   String getDescription();

   /**
    * @return a description of the problem for the user
    * @see #getDescription()
    */
   default String getMessage()
   {
      // Same text as getDescription; implementations only need to provide the description.
      return getDescription();
   }

   /**
    * @return {@code true} if the problem stops the conversion
    */
   boolean isFatal();

   /**
    * @see StandardConversionError#noFatalErrors(Set)
    */
   static boolean noFatalErrors(Set<ConversionError> errors)
   {
      // Kept on the interface so that callers can test a set of errors without naming the enum.
      return StandardConversionError.noFatalErrors(errors);
   }
}
