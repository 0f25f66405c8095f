package bratenia.ccma.application.activation;

import bratenia.ccma.application.AppPaths;

/**
 * The native library loader that the macOS privilege helper (glguerin authkit) is told to use, through the system
 * property "glguerin.util.LibLoader.imp": it loads the helper's native library from the application's libs folder
 * instead of the Java library path.
 */
public final class AuthkitLibLoader {

    /**
     * Public and without arguments, so that an instance can be created from the class name alone.
     */
    public AuthkitLibLoader() {
    }

    /**
     * Loads the native library of the given name (without prefix or suffix) from the libs folder.
     */
    public void loadLibrary(final String name) {
        // mapLibraryName adds the platform prefix and suffix, for example "foo" becomes
        // "libfoo.dylib" on macOS. System.load needs the absolute path.
        System.load(AppPaths.getLibsDir().resolve(System.mapLibraryName(name)).toAbsolutePath().toString());
    }
}
