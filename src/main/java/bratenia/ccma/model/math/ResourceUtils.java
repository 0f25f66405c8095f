/*
 * Static helpers for finding resources, reading debug mode, testing author names and supplying a
 * shared color palette. findResource tries the classpath first and then the filesystem. The
 * palette is built on first request and reused after that.
 */
package bratenia.ccma.model.math;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.ColorUtils;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.paint.Color;

public final
class ResourceUtils {
    /**
     * Null until the first getPalette call, then holds the built list for all later calls.
     */
    private static List<Color> palette = null;

    public static final
    URL findResource(final String path) {
        URL location = null;
        
        if (path != null) {
            // Lookup is relative to ObjectUtils's class, so a path starting with "/" resolves from
            // the classpath root.
            location = ObjectUtils.class.getResource(path);
            
            // Filesystem fallback; a malformed path or a failed URL conversion is caught and
            // yields null.
            if (location == null) {
                try {
                    final Path filePath = Paths.get(path);

                    if (Files.exists(filePath)) {
                        location = filePath.toUri().toURL();
                    }

                } catch (final Throwable t) {
                    location = null;
                }
            }
        }  //if

        return location;
    }

    
    public static final
    boolean isDebugMode() {
        boolean flag = false;
        
        try {
            // Both the activation and the preference must allow debug; an exception from either
            // lookup leaves the flag false.
            flag =  (Activation.getInstance().isDebugAllowed() && Prefs.getBoolean("platform.debug.mode"));
        }
        catch (final Throwable t) {
           // debug mode stays off
        }

        return flag;
    }

    /**
     * Whether a compound's author marks it as one of the maker's own (system) compounds: the
     * author holds the maker's name, which only maker-authoring activations may give (see the
     * author dialog). A null author is never valid.
     */
    public static final
    boolean isValid(final String author) {
        return isBrateniaClass(author);
    }

    public static final
    boolean isBrateniaClass(final String name) {
        // Case-insensitive substring test, so the marker word anywhere in the name in any case
        // passes; null and an empty string fail.
        return (name == null) ? false : (StringUtils2.containsIgnoreCase(name, "bratenia"));
    }

    
    public static final
    List<Color> getPalette() {
        if (palette == null) {
            // Lists.transform returns a lazy view; copying it into an ImmutableList converts each
            // color once through its web-color string and gives callers a list they cannot modify.
            palette = ImmutableList.copyOf(
                    Lists.transform(
                      Lists.newArrayList(Color.BLACK,
                                         Color.RED,
                                         Color.GREEN.brighter(),
                                         Color.BLUE,
                                         Color.MAGENTA.darker(),

                                         Color.rgb(0, 114, 188),         //0072BC
                                         Color.rgb(247, 128, 49),        //F78031

                                         Color.GRAY,

                                         Color.rgb(240, 110, 170),       //F06EAA
                                         Color.rgb(37, 154, 123),        //259A7B
                                         Color.rgb(101, 0, 123),         //65007B

                                         Color.rgb(178, 186, 27),        //#B2BA1B
                                         Color.rgb(97, 83, 12),          //  61530C
                                         Color.rgb(0, 174, 239),         //00AEEF
                                         Color.GREEN
                                         ),
                       (final Color color) -> Color.valueOf(ColorUtils.toWebColor(color))));
        }

        return palette;
    }

}
