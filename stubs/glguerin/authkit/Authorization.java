// Stand-in for glguerin.authkit.Authorization of the AuthKit library (not served by any registry): only the
// members the application calls. Obtains a privilege from the user and runs a program with it.
package glguerin.authkit;

import java.io.IOException;

public interface Authorization
{
    /**
     * Asks for the privilege, prompting the user if interactive.
     *
     * @throws UnauthorizedCancellation if the privilege is not granted
     */
    void authorize(Privilege privilege, boolean interactive);

    /**
     * Runs the program (the first element, then its arguments) with the privileges granted so far.
     */
    Process execPrivileged(String[] progArgs) throws IOException;
}
