package bratenia.ccma.application.activation;

import bratenia.ccma.application.BuildInfo;
import bratenia.utils.log.Log;

import java.math.BigInteger;
import java.util.UUID;

/**
 * ProductKey is derived from the machine UUID. The hexadecimal digits of the
 * UUID are read as one base-16 number, written out in base 20 and grouped
 * into blocks of five characters separated by dashes.
 */
public class ProductKey {

    // Globals
    static int maxKeyLength = 0;

    // 0, 1, I, L and O are excluded
    static final char[] keyAlphabet = {
        '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', /*no I, L or O*/ 'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    // Members
    private final String value;

    // Constructors
    private ProductKey(String value) {
        // A static value set as a side effect of every construction: 25 for license key versions
        // below 19, otherwise 30.
        maxKeyLength = BuildInfo.getLicenseKey().getLevel() < 19 ? 25 : 30;
        // Keys are stored upper-cased and trimmed, so equals ignores case and surrounding
        // whitespace.
        this.value = value.toUpperCase().trim();
    }

    // Factories
    /**
     * Generates a product key from the machine id.
     */
    static ProductKey generate() {
        final UUID machineId = MachineId.getInstance().getMachineId();
        String productId = "";

        try {
            // On failure the key falls back to an empty string rather than failing.
            productId = encodeUuid(machineId);
        } catch (Exception ex) {
            Log.printThrowable(ex);
        }
        return new ProductKey(productId);
    }

    static ProductKey fromString(String key) {
        ProductKey productKey = null;
        try {
            // Returns null if construction throws, for example when key is null.
            productKey = new ProductKey(key);
        } catch (Throwable ignore) {

        }
        return productKey;
    }

    // Private methods
    private static String encodeUuid(UUID machineUuid) {
        //remove '-' chars from the uuid string
        final String uuidString = machineUuid.toString().replace("-", "");
        final BigInteger machineBaseN = new BigInteger(uuidString, 16); // UUID NUMBER

        // Generate base-20 key from numeric uuid
        final char[] machineKeyAsCharArray = machineBaseN.toString(20).toUpperCase().toCharArray();
        final String formattedKey = groupWithDashes(machineKeyAsCharArray);

        return formattedKey;
    }

    // Accessor
    /**
     * @return this key's value
     */
    public String getValue() {
        return value;
    }

    // Overrides
    @Override
    public String toString() {
        return "[ " + value + " ]";
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof ProductKey) {
            ret = getValue().equals(((ProductKey) obj).getValue());
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Every key shares one hash, which stays consistent with equals.
        return 3;
    }

    // Private methods
    private static String groupWithDashes(char[] in) {
        final StringBuffer buf = new StringBuffer();

        for (int i = 0; i < in.length; i++) {
            // Inserts a dash before every fifth character. For example, ABCDEFGHIJKL becomes
            // ABCDE-FGHIJ-KL.
            if (i > 0 && i % 5 == 0) {
                buf.append('-');
            }
            assert in[i] != '-';
            buf.append(in[i]);
        }
        return buf.toString();
    }
}
