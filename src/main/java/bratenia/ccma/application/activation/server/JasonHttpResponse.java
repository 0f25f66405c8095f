package bratenia.ccma.application.activation.server;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.license.License;
import bratenia.ccma.license.LicenseFeature;

import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import proguard.annotation.Keep;

/**
 * Kept from shrinking so field names survive and still match the server's JSON member names.
 */
@Keep
public final class JasonHttpResponse
{
   private PayLoad payload;                        // Actual data
   private String signature;                       // Encoded signature of the data
   private ServerResponseMetaData metadata;        // Public key for verifying along with thumbprint and subject

   public static enum LicenseServerError
   {
      NONE,
      BAD_CERFICATE
   }

   /**
    * title, status and detail are filled in instead of the payload when the server reports an
    * error.
    */
   private String title;
   private Integer status;
   private String detail;

   public JasonHttpResponse(final PayLoad payload, final String signature, final ServerResponseMetaData metadata, final String title, final Integer status, final String detail)
   {
      this.payload = payload;
      this.signature = signature;
      this.metadata = metadata;
      this.title = title;
      this.status = status;
      this.detail = detail;
   }

   /**
    * @return the payload
    */
   public PayLoad getPayload()
   {
      return payload;
   }

   /**
    * @param payload the payload to set
    */
   public void setPayload(PayLoad payload)
   {
      this.payload = payload;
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
    * @return the metadata
    */
   public ServerResponseMetaData getMetadata()
   {
      return metadata;
   }

   /**
    * @param metadata the metadata to set
    */
   public void setMetadata(ServerResponseMetaData metadata)
   {
      this.metadata = metadata;
   }

   /**
    * @return the title
    */
   public String getTitle()
   {
      return title;
   }

   /**
    * @param title the title to set
    */
   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * @return the status
    */
   public Integer getStatus()
   {
      return status;
   }

   /**
    * @param status the status to set
    */
   public void setStatus(Integer status)
   {
      this.status = status;
   }

   /**
    * @return the detail
    */
   public String getDetail()
   {
      return detail;
   }

   /**
    * @param detail the detail to set
    */
   public void setDetail(String detail)
   {
      this.detail = detail;
   }

   /**
    * Builds a short-lived licence from the payload; it throws if the payload is missing.
    */
   @SuppressWarnings("boxing")
   public License createLocalShortTermLicense()
   {
      // Server feature numbers are turned back into text for LicenseFeature.parse; numbers it does
      // not recognise yield null and are dropped rather than failing. An empty feature list gives
      // an empty set, while a null list or payload throws.
      final EnumSet<LicenseFeature> licensedFeatures = getPayload().getLicenseFeatures().stream()
                                                                   .map(feature -> LicenseFeature.parse(Integer.toString(feature)))
                                                                   .filter(Objects::nonNull)
                                                                   .collect(Collectors.toCollection(() -> EnumSet.noneOf(LicenseFeature.class)));
      // Two days in milliseconds: 2 * 86,400,000 = 172,800,000.
      final long twoDaysMS = 2L * 86400000L;
      final long expiry = ZonedDateTime.now().toInstant().toEpochMilli() + twoDaysMS;
      // The local licence never outlasts the server expiry, and never runs more than two days from
      // now. For example, a server expiry thirty days out is cut to now plus 172,800,000 ms. A
      // null expiry throws when it is unboxed.
      final long lel = Math.min(getPayload().getExpiryDateMs(), expiry);

      return License.create(getPayload().getLicensee(),
                            getPayload().getEditionString(),
                            getPayload().getActivationKey(),
                            getPayload().getLastSaveDateMs(),
                            lel,
                            BuildInfo.getLicenseKey(),
                            24,
                            licensedFeatures);
   }

   @Keep
   public final class ServerResponseMetaData
   {
      public String algorithm;
      public String certificateThumbprint;
      public String keyID;
      public String keyVersion;
      public String issuer;
      public String subject;

      public ServerResponseMetaData(final String algorithm, final String certificateThumbprint, final String keyID,
                                    final String keyVersion, final String issuer, final String subject)
      {
         this.algorithm = algorithm;
         this.certificateThumbprint = certificateThumbprint;
         this.keyID = keyID;
         this.keyVersion = keyVersion;
         this.issuer = issuer;
         this.subject = subject;
      }

      /**
       * @return the algorithm
       */
      public String getAlgorithm()
      {
         return algorithm;
      }

      /**
       * @param algorithm the algorithm to set
       */
      public void setAlgorithm(String algorithm)
      {
         this.algorithm = algorithm;
      }

      /**
       * @return the certificateThumbprint
       */
      public String getCertificateThumbprint()
      {
         return certificateThumbprint;
      }

      /**
       * @param certificateThumbprint the certificateThumbprint to set
       */
      public void setCertificateThumbprint(String certificateThumbprint)
      {
         this.certificateThumbprint = certificateThumbprint;
      }

      /**
       * @return the keyID
       */
      public String getKeyID()
      {
         return keyID;
      }

      /**
       * @param keyID the keyID to set
       */
      public void setKeyID(String keyID)
      {
         this.keyID = keyID;
      }

      /**
       * @return the keyVersion
       */
      public String getKeyVersion()
      {
         return keyVersion;
      }

      /**
       * @param keyVersion the keyVersion to set
       */
      public void setKeyVersion(String keyVersion)
      {
         this.keyVersion = keyVersion;
      }

      /**
       * @return the issuer
       */
      public String getIssuer()
      {
         return issuer;
      }

      /**
       * @param issuer the issuer to set
       */
      public void setIssuer(String issuer)
      {
         this.issuer = issuer;
      }

      /**
       * @return the subject
       */
      public String getSubject()
      {
         return subject;
      }

      /**
       * @param subject the subject to set
       */
      public void setSubject(String subject)
      {
         this.subject = subject;
      }
   }

   @Keep
   public final class PayLoad
   {
      public String licensee;
      public String activationKey;
      public Long lastSaveDateMs;
      public Long expiryDateMs;
      public String editionString;
      public List<Integer> licenseFeatures;
      public String errorMessage;

      public PayLoad(final String licensee, final String activationKey, final Long lastSaveDateMs,
                     final Long expiryDateMs, final String editionString, final List<Integer> licenseFeatures,
                     final String errorMessage)
      {
         this.licensee = licensee;
         this.activationKey = activationKey;
         this.lastSaveDateMs = lastSaveDateMs;
         this.expiryDateMs = expiryDateMs;
         this.editionString = editionString;
         this.licenseFeatures = licenseFeatures;
         this.errorMessage = errorMessage;
      }

      /**
       * @return the licensee
       */
      public String getLicensee()
      {
         return licensee;
      }

      /**
       * @param licensee the licensee to set
       */
      public void setLicensee(String licensee)
      {
         this.licensee = licensee;
      }

      /**
       * @return the activationKey
       */
      public String getActivationKey()
      {
         return activationKey;
      }

      /**
       * @param activationKey the activationKey to set
       */
      public void setActivationKey(String activationKey)
      {
         this.activationKey = activationKey;
      }

      /**
       * @return the lastSaveDateMs
       */
      public Long getLastSaveDateMs()
      {
         return lastSaveDateMs;
      }

      /**
       * @param lastSaveDateMs the lastSaveDateMs to set
       */
      public void setLastSaveDateMs(Long lastSaveDateMs)
      {
         this.lastSaveDateMs = lastSaveDateMs;
      }

      /**
       * @return the expiryDateMs
       */
      public Long getExpiryDateMs()
      {
         return expiryDateMs;
      }

      /**
       * @param expiryDateMs the expiryDateMs to set
       */
      public void setExpiryDateMs(Long expiryDateMs)
      {
         this.expiryDateMs = expiryDateMs;
      }

      /**
       * @return the editionString
       */
      public String getEditionString()
      {
         return editionString;
      }

      /**
       * @param editionString the editionString to set
       */
      public void setEditionString(String editionString)
      {
         this.editionString = editionString;
      }

      /**
       * @return the licenseFeatures
       */
      public List<Integer> getLicenseFeatures()
      {
         return licenseFeatures;
      }

      /**
       * @param licenseFeatures the licenseFeatures to set
       */
      public void setLicenseFeatures(List<Integer> licenseFeatures)
      {
         this.licenseFeatures = licenseFeatures;
      }

      /**
       * @return the errorMessage
       */
      public String getErrorMessage()
      {
         return errorMessage;
      }

      /**
       * @param errorMessage the errorMessage to set
       */
      public void setErrorMessage(String errorMessage)
      {
         this.errorMessage = errorMessage;
      }
   }
}
