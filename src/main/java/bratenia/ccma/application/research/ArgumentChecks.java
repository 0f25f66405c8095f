/*
 * Static helper whose checkArgs asserts a non-null argument array; the check only runs when
 * assertions are enabled.
 */
package bratenia.ccma.application.research;

public final class ArgumentChecks {

    private ArgumentChecks() {
        throw new UnsupportedOperationException();
    }

    public static void checkArgs( final String[] args ) {
        assert (args != null);
    }
}
