package bratenia.ccma.application.activation;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.server.JasonHttpRequest;
import bratenia.ccma.application.activation.server.JasonHttpResponse;
import bratenia.ccma.license.License;
import bratenia.ccma.license.binding.LicenseBinding;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The client of the licence activation server. It sends this machine's activation key, signed with the client
 * certificate shipped in the certificates folder, and accepts the server's answer only if the server signed it with
 * one of the trusted certificates of that folder. An accepted answer becomes a short-term local licence (at most two
 * days), written to the user licence location so that the program keeps working while the server cannot be reached.
 * <p>
 * The server's address comes from the system property {@value #SERVER_PROPERTY} (for example
 * {@code -Dbratenia.activation.server=http://127.0.0.1:8765}); without it the server counts as not reachable and
 * only the local licence is used.
 */
public final class LicenseActivator {

    /** The system property that holds the base address of the activation server. */
    public static final String SERVER_PROPERTY = "bratenia.activation.server";

    /** The path of the activation service under the server's base address. */
    static final String ACTIVATE_PATH = "/activate";

    /** The file names, in the certificates folder, of the client certificate and its private key (PKCS#8, PEM). */
    private static final String CLIENT_CERTIFICATE = "client.pem";
    private static final String CLIENT_KEY = "client.key";

    private static final String CLIENT_SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** The error text of an answer that carries a licence. */
    private static final String NO_ERROR = "none";

    private LicenseActivator() {
    }

    /**
     * Asks the activation server for this machine's licence.
     *
     * @return a map with "serverContacted" (Boolean: whether the server answered), "license" (the accepted
     *         short-term licence, or null) and "error" ("none" with a licence, otherwise the server's or the
     *         client's reason)
     */
    public static Map<String, Object> activateLicense() {
        // These defaults describe a server that was not contacted, so every early return reports
        // that.
        final Map<String, Object> result = new HashMap<>();
        result.put("serverContacted", Boolean.FALSE);
        result.put("license", null);
        result.put("error", "server not contacted");

        final URI address = serverAddress();
        // With no address set no network call is made at all.
        if (address == null) {
            Log.logObject("License activation: no activation server set (system property " + SERVER_PROPERTY + ")");
            return result;
        }

        final String requestJson;
        try {
            // A missing, unreadable or malformed client key is reported as "invalid client
            // certificate".
            requestJson = toJson(createRequest(ProductKey.generate().getValue()));
        } catch (IOException | GeneralSecurityException ex) {
            Log.logObjectWithThrowable("License activation: unable to prepare the activation request", ex);
            result.put("error", "invalid client certificate");
            return result;
        }

        final HttpResponse<String> answer;
        try {
            final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            final HttpRequest request = HttpRequest.newBuilder(address)
                                                   .timeout(TIMEOUT)
                                                   .header("Content-Type", "application/json")
                                                   .POST(HttpRequest.BodyPublishers.ofString(requestJson, StandardCharsets.UTF_8))
                                                   .build();
            // Blocks the calling thread for up to the connect timeout plus the 15-second request
            // timeout.
            answer = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Log.logObject("License activation: server " + address + " not reachable: " + ex.getMessage());
            return result;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that the caller still sees the interruption.
            Thread.currentThread().interrupt();
            return result;
        }

        // Any answer, an HTTP error status included, counts as contact with the server.
        result.put("serverContacted", Boolean.TRUE);
        try {
            // A body that is not JSON or not an object throws a RuntimeException, reported as
            // "invalid server answer".
            final JsonObject body = Json.parse(answer.body()).asObject();
            final JasonHttpResponse response = parseResponse(body, answer.statusCode());
            final String error = checkResponse(response, body);
            if (error == null) {
                final License license = response.createLocalShortTermLicense();
                // A save failure is only logged; the licence is still returned.
                saveTemporaryLicense(license);
                result.put("license", license);
                result.put("error", NO_ERROR);
            } else {
                Log.logObject("License activation refused: " + error);
                result.put("error", error);
            }
        } catch (RuntimeException ex) {
            Log.logObjectWithThrowable("License activation: invalid answer from " + address, ex);
            result.put("error", "invalid server answer");
        }
        return result;
    }

    /**
     * Deletes the short-term licence that an earlier activation left in the user licence location.
     */
    public static void deleteTemporaryLicense() {
        // The same path that saveTemporaryLicense writes to.
        final Path file = Activation.getLicensePath(true);
        if (!FileUtils.delete(file)) {
            Log.logObject("Unable to delete the temporary license " + file);
        }
    }

    // ----------------------------------------------------------------------------------------------

    /**
     * @return the address of the activation service, or null if no server is set
     */
    static URI serverAddress() {
        final String base = System.getProperty(SERVER_PROPERTY);
        if (StringUtils2.isBlank(base)) {
            return null;
        }
        final String trimmed = base.trim();
        return URI.create((trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed) + ACTIVATE_PATH);
    }

    /**
     * Builds the request for the activation key, signed with the client key if the certificates folder holds one;
     * without a client certificate or key the certificate or signature is left empty, and the server refuses it.
     */
    private static JasonHttpRequest createRequest(final String activationKey) throws IOException, GeneralSecurityException {
        final Path dir = AppPaths.getCertificatesDir();
        final Path certFile = dir.resolve(CLIENT_CERTIFICATE);
        final Path keyFile = dir.resolve(CLIENT_KEY);
        // A missing certificate file sends an empty certificate.
        final String certificate = Files.exists(certFile) ? pemBody(Files.readString(certFile)) : "";

        // The request's data is built by the request itself; it is signed once known.
        final JasonHttpRequest request = new JasonHttpRequest("", certificate, activationKey);
        if (Files.exists(keyFile)) {
            final byte[] der = Base64.getMimeDecoder().decode(pemBody(Files.readString(keyFile)));
            // The key must be an unencrypted PKCS#8 RSA key; a PKCS#1 "RSA PRIVATE KEY" file fails
            // with InvalidKeySpecException.
            final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            final Signature signer = Signature.getInstance(CLIENT_SIGNATURE_ALGORITHM);
            signer.initSign(key);
            // The UTF-8 bytes of the data are signed exactly as they are sent in the "data" field,
            // so the server must check the same string.
            signer.update(request.getData().getBytes(StandardCharsets.UTF_8));
            request.setSignature(Base64.getEncoder().encodeToString(signer.sign()));
        } else {
            Log.logObject("License activation: no client key in " + dir);
        }
        return request;
    }

    /**
     * @return the base64 text between the BEGIN and END lines of a PEM text, without line breaks
     */
    private static String pemBody(final String pem) {
        return pem.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
    }

    private static String toJson(final JasonHttpRequest request) {
        // These field names are what the server reads.
        return Json.object()
                   .add("signature", request.getSignature())
                   .add("certificatePem", request.getPem())
                   .add("data", request.getData())
                   .toString();
    }

    /**
     * Reads the server's JSON answer; an HTTP error status is kept as the answer's status when the body has none.
     */
    static JasonHttpResponse parseResponse(final JsonObject body, final int httpStatus) {
        final JsonValue status = body.get("status");
        // The status comes from the body if numeric, otherwise from the HTTP status if it is 400
        // or more. A 200 answer without one gives null, which is what checkResponse requires; a
        // 503 without one gives 503.
        final JasonHttpResponse response = new JasonHttpResponse(null, body.getString("signature", null), null,
                body.getString("title", null),
                (status != null && status.isNumber()) ? Integer.valueOf(status.asInt())
                        : (httpStatus >= 400 ? Integer.valueOf(httpStatus) : null),
                body.getString("detail", null));

        final JsonValue payload = body.get("payload");
        // A missing or non-object payload leaves the payload null, which checkResponse refuses.
        if (payload != null && payload.isObject()) {
            final JsonObject p = payload.asObject();
            final List<Integer> features = new ArrayList<>();
            final JsonValue list = p.get("licenseFeatures");
            if (list != null && list.isArray()) {
                for (final JsonValue feature : list.asArray()) {
                    // A feature that is not a number throws, reported as "invalid server answer".
                    features.add(feature.asInt());
                }
            }
            // Features are null when the list is absent and an empty list when it is present but
            // empty.
            response.setPayload(response.new PayLoad(p.getString("licensee", null), p.getString("activationKey", null),
                    longOrNull(p.get("lastSaveDateMs")), longOrNull(p.get("expiryDateMs")),
                    p.getString("editionString", null), (list != null && list.isArray()) ? features : null,
                    p.getString("errorMessage", null)));
        }

        final JsonValue metadata = body.get("metadata");
        if (metadata != null && metadata.isObject()) {
            final JsonObject m = metadata.asObject();
            response.setMetadata(response.new ServerResponseMetaData(m.getString("algorithm", null),
                    m.getString("certificateThumbprint", null), m.getString("keyID", null),
                    m.getString("keyVersion", null), m.getString("issuer", null), m.getString("subject", null)));
        }
        return response;
    }

    private static Long longOrNull(final JsonValue value) {
        return (value != null && value.isNumber()) ? Long.valueOf(value.asLong()) : null;
    }

    /**
     * @return null if the answer carries a licence signed by a trusted certificate, otherwise the reason it does not
     */
    private static String checkResponse(final JasonHttpResponse response, final JsonObject body) {
        // Any status in the body refuses the answer, even a success code.
        if (response.getStatus() != null || response.getPayload() == null) {
            final String reason = response.getDetail() != null ? response.getDetail() : response.getTitle();
            return reason != null ? reason : "invalid activation";
        }
        // The payload's own error message is returned before any signature check.
        if (response.getPayload().getErrorMessage() != null) {
            return response.getPayload().getErrorMessage();
        }
        // The payload is signed in the form minimal-json writes it again: compact, with its
        // members in their parsed order. The server must sign that same text. The payload cannot
        // be null here because a payload was set only when it was an object.
        if (!isSignedByTrustedServer(response, body.get("payload").toString())) {
            return "invalid server signature";
        }
        return null;
    }

    /**
     * Checks the answer's signature of its payload with the trusted certificate (in the certificates folder) whose
     * SHA-256 or SHA-1 thumbprint the answer names.
     */
    private static boolean isSignedByTrustedServer(final JasonHttpResponse response, final String payloadJson) {
        final JasonHttpResponse.ServerResponseMetaData metadata = response.getMetadata();
        if (metadata == null || response.getSignature() == null || metadata.getCertificateThumbprint() == null) {
            return false;
        }
        // Colons are dropped and the letters lowered to match HexFormat's lower-case output:
        // "AB:CD" becomes "abcd".
        final String thumbprint = metadata.getCertificateThumbprint().replace(":", "").toLowerCase(Locale.ROOT);
        try {
            for (final X509Certificate certificate : trustedCertificates()) {
                final byte[] der = certificate.getEncoded();
                final String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
                final String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
                // The first certificate with a matching thumbprint decides the result; no other
                // certificate is tried.
                if (thumbprint.equals(sha256) || thumbprint.equals(sha1)) {
                    // An expired or not yet valid certificate throws, so the answer is refused.
                    certificate.checkValidity();
                    final Signature verifier = Signature.getInstance(
                            metadata.getAlgorithm() != null ? metadata.getAlgorithm() : CLIENT_SIGNATURE_ALGORITHM);
                    verifier.initVerify(certificate.getPublicKey());
                    verifier.update(payloadJson.getBytes(StandardCharsets.UTF_8));
                    return verifier.verify(Base64.getMimeDecoder().decode(response.getSignature()));
                }
            }
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            Log.logObjectWithThrowable("License activation: unable to check the server signature", ex);
        }
        return false;
    }

    /**
     * @return the certificates (*.pem, *.crt, *.cer) of the certificates folder, the client certificate left out
     */
    private static List<X509Certificate> trustedCertificates() throws IOException, GeneralSecurityException {
        final List<X509Certificate> certificates = new ArrayList<>();
        final Path dir = AppPaths.getCertificatesDir();
        // With no certificates folder no answer can be accepted.
        if (!Files.isDirectory(dir)) {
            return certificates;
        }
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // client.key does not match the pattern; client.pem is skipped by name.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.{pem,crt,cer}")) {
            for (final Path file : files) {
                if (!CLIENT_CERTIFICATE.equals(file.getFileName().toString())) {
                    try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(file))) {
                        // One file that is not a certificate throws and aborts the whole list, so
                        // every answer is refused.
                        certificates.add((X509Certificate) factory.generateCertificate(in));
                    }
                }
            }
        }
        return certificates;
    }

    /**
     * Writes the accepted short-term licence to the user licence location.
     */
    private static void saveTemporaryLicense(final License license) {
        final Path file = Activation.getLicensePath(true);
        try {
            // A failure here is only logged; the write is still attempted.
            Files.createDirectories(file.getParent());
        } catch (IOException ex) {
            Log.logObjectWithThrowable("Unable to create the license folder " + file.getParent(), ex);
        }
        if (!new LicenseBinding().writeFile(license, file)) {
            Log.logObject("Unable to write the temporary license " + file);
        }
    }
}
