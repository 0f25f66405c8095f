package bratenia.ccma.application.activation.server;

import bratenia.utils.StringUtils2;

import proguard.annotation.Keep;

@Keep
public final class JasonHttpRequest
{
   private String signature;                        // Encoded signature of the data
   private String certificatePem;                   // Public key for verifying along with thumbprint and subject
   private String data;                             // Actual data

   /**
    * Only the certificate and data are reshaped; the signature is stored exactly as given.
    */
   public JasonHttpRequest(final String signature, final String certificatePem, final String activationKey)
   {
      this.signature = signature;
      // The raw certificate text is wrapped and framed with PEM begin and end lines here, so
      // setPem expects an already framed value.
      this.certificatePem = "-----BEGIN CERTIFICATE-----\n"
            + StringUtils2.wrapText(certificatePem, 65, 1000)
            + "\n-----END CERTIFICATE-----";
      // The activation key is inserted without JSON escaping, so a quote or backslash in it would
      // break the data string.
      this.data = "{\"activationKey\":\"" + activationKey + "\"}";
   }

   /**
    * @return the certificatePem
    */
   public String getPem()
   {
      return certificatePem;
   }

   /**
    * @param certificatePem the certificatePem to set
    */
   public void setPem(String certificatePem)
   {
      this.certificatePem = certificatePem;
   }

   /**
    * @return the signature
    */
   public String getSignature()
   {
      return signature;
   }

   /**
    * @param signature the signature to set
    */
   public void setSignature(String signature)
   {
      this.signature = signature;
   }

   /**
    * @return the data
    */
   public String getData()
   {
      return data;
   }

   /**
    * @param data the data to set
    */
   public void setData(String data)
   {
      this.data = data;
   }
}
