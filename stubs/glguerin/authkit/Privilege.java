// Stand-in for glguerin.authkit.Privilege of the AuthKit library (macOS Authorization Services for Java, not
// served by any registry): only the members the application calls. A named right to ask the user for.
package glguerin.authkit;

public class Privilege
{
    private final String name;

    public Privilege(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
