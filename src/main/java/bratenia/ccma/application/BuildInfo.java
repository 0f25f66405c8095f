package bratenia.ccma.application;

/**
 * The build number, release and version info under the name most of the application uses: every member, the
 * {@link AppVersion.ReleaseType} included, is that of {@link AppVersion}.
 */
public final class BuildInfo extends AppVersion {

    /**
     * Private: the class is never created and only names the members of AppVersion.
     */
    private BuildInfo() {
        super();
    }
}
