package bratenia.ccma.ui.table.sort;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.utils.fxthread.FxThread;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A comparator that uses the java.text.Collator mechanism to provide natural ordering for strings within a locale.
 * 
 * <p/>
 * In practice, this sorts strings in a locale-dependent way such that 'a' and 'A' are sorted before 'b' and 'B', and a number ('z1') is sorted
 * before things like 'zz'.
 * 
 */
public class CollationComparator implements Comparator
{
    /**
     * Keys are cached per string, so each string is turned into a collation key at most once,
     * however many times it is compared.
     */
    private Map<String, CollationKey> collationKeys;

    public CollationComparator()
    {
        // The cache is seeded from the compound library on the FX thread, and the constructor
        // waits for it to finish, so every compound name has a key before the first sort.
        FxThread.runNowOrWait(() ->
        {
            ItemLibrary library = LibraryDatabase.getCompounds();
            // Sized to twice the library count so that seeding does not force the map to resize.
            collationKeys = new HashMap<>(LibraryDatabase.getCompounds().size() * 2);
            for (BaseCompound compound : library.getItems())
            {
                String name = compound.getName();
                collationKeys.put(name, Collator.getInstance().getCollationKey(name));
            }
        });
    }

    /**
     * Compares the two strings.
     * 
     * @param s1 The first string
     * @param s2 The second string.
     * 
     * @return A negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     */
    public int compareStrings(final String s1, final String s2)
    {
        // Strings not seen during seeding, such as authors or comments, get a key on first use and
        // are added to the cache.
        CollationKey ck1 = collationKeys.get(s1);
        if (ck1 == null)
        {
            ck1 = Collator.getInstance().getCollationKey(s1);
            collationKeys.put(s1, ck1);
        }

        CollationKey ck2 = collationKeys.get(s2);
        if (ck2 == null)
        {
            ck2 = Collator.getInstance().getCollationKey(s2);
            collationKeys.put(s2, ck2);
        }

        return ck1.compareTo(ck2);
    }

    /**
     * Calls compareStrings on {@link String} objects.
     * 
     * @see #compareStrings(String, String)
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        // Both arguments must be Strings, or the cast throws ClassCastException.
        return compareStrings((String) o1, (String) o2);
    }
}
