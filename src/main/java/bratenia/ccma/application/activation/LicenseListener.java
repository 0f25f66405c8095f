/*
 * Callback interface whose single method signals that the license has changed.
 */
package bratenia.ccma.application.activation;

public interface LicenseListener {

    void licenseChanged();

}
