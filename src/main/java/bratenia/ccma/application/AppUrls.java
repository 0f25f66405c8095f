/*
 * Maps module identifiers to fixed help-page addresses and checks that those addresses still match
 * the application's current marketing version. A static initializer gathers, by reflection, the
 * values of public static String fields, adds the base support address, and keeps the result as an
 * unmodifiable set.
 */
package bratenia.ccma.application;

import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;

public final class AppUrls {
    private static final Set<String> validUrls;

    static {
        // A tree set keeps the gathered values sorted and drops duplicates.
        final Set<String> urls = Sets.newTreeSet();
        // getFields returns only public fields, including inherited ones.
        final Field[] fields = AppUrls.class.getFields();
        for (final Field field : fields) {
            final int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && String.class.equals(field.getType())) {
                try {
                    // A null receiver is accepted here because only static fields reach this call.
                    urls.add((String)field.get(null));
                } catch (final IllegalAccessException ex) {
                    Log.printThrowable(ex);
                }
            }
        }
        final Set<String> temp = Sets.newHashSet("https://www.vendor.example/support/nmrsuite/26.0");
        // Sets.union gives a live view of both sets rather than a copy.
        final Set<String> tempUrls = Sets.union(temp, urls);
        validUrls = Collections.unmodifiableSet(tempUrls);
    }

    public static String urlFor(ModuleId id){
        String url = null;
        // A null id yields null, as do LAUNCHER, PREFMAN and any constant without a case below,
        // since url starts as null.
        if (id == null) return url;
        switch (id){
            case PROFILER:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?profiler";
                break;
            case PROCESSOR:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?processor";
                break;
            case LIBMAN:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?libman";
                break;
            case CUSTOMIZER:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?customizer";
                break;
            case SIMULATOR:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?simulator";
                break;
            case REFEDITOR:
                url = "https://www.vendor.example/support/nmrsuite/26.0/#?libman.refeditor";
                break;
            case LAUNCHER:
                url = null;
                break;
            case PREFMAN:
                url = null;
                break;

        }
        return url;
    }

    public static boolean checkUrls(){
        // For a marketing number of "26.0" this builds exactly the hard-coded profiler address, so
        // the check passes; any other number makes it fail.
        String profTest = "https://www.vendor.example/support/nmrsuite/" + AppVersion.getMarketingNumber(true).toLowerCase() + "/#?profiler";
        if (!profTest.equals("https://www.vendor.example/support/nmrsuite/26.0/#?profiler")){
            Log.logObject("\nERROR: application URLs are out of date and must be updated in "+AppUrls.class.getSimpleName()+".java.\n" +
                    "For example, 'https://www.vendor.example/support/nmrsuite/26.0/#?profiler' \n" +
                    "should now be '"+profTest+"', etc, etc.\n");
            // The mismatch is only logged and reported; nothing here changes the addresses.
            return false;
        }
        return true;
    }

    private AppUrls() {
        // Throwing blocks instantiation even through reflection, which can get past the private
        // modifier.
        throw new UnsupportedOperationException();
    }
}
