// Stand-in for glguerin.authkit.UnauthorizedCancellation of the AuthKit library (not served by any registry):
// thrown when the privilege is not granted, as when the user cancels the authorization prompt.
package glguerin.authkit;

public class UnauthorizedCancellation extends SecurityException
{
    private static final long serialVersionUID = 1L;

    public UnauthorizedCancellation(String message)
    {
        super(message);
    }
}
