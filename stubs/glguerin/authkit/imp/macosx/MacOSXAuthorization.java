// Stand-in for glguerin.authkit.imp.macosx.MacOSXAuthorization of the AuthKit library (not served by any
// registry): the macOS implementation, which needs macOS Authorization Services and a native library. There is
// no macOS here, so no privilege is ever granted: both calls refuse with UnauthorizedCancellation.
package glguerin.authkit.imp.macosx;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.UnauthorizedCancellation;

public class MacOSXAuthorization implements Authorization
{
    public MacOSXAuthorization()
    {
    }

    @Override
    public void authorize(Privilege privilege, boolean interactive)
    {
        // Ignores interactive; the real class can prompt the user.
        throw new UnauthorizedCancellation("macOS Authorization Services are not available: " + privilege + " not granted");
    }

    @Override
    public Process execPrivileged(String[] progArgs)
    {
        throw new UnauthorizedCancellation("macOS Authorization Services are not available: no privileged execution");
    }
}
