/*
 * Options used by ProfilerLauncher. They add two flags, preserve.comp.selection and
 * preserve.compset, to everything CnxModelOptions reads from the same map. Each flag is true only
 * when its key maps to a Boolean true. preserveSelectedCompounds and preserveActiveCsets simply
 * return the two getters.
 */
package bratenia.ccma.application.options;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

public final class CompSelectionOptions extends CnxModelOptions
{
    private final boolean preserveCompSelection;
    private final boolean preserveCompset;

    public CompSelectionOptions()
    {
        this((Map<String, Object>) null);
    }

    public CompSelectionOptions(Path file)
    {
        // A null path becomes a null map because ImmutableMap.of rejects null values, so both
        // flags end up false.
        this(file == null ? null : ImmutableMap.of("opened.file", (Object) file));
    }

    public CompSelectionOptions(Map<String, Object> params)
    {
        super(params);

        boolean selection = false;
        boolean compset   = false;

        if( params != null )
        {
            // Non-Boolean values are ignored, so the string "true" leaves the flag false.
            if( params.containsKey("preserve.comp.selection") &&
                params.get("preserve.comp.selection") instanceof Boolean )
            {
                selection = (Boolean) params.get("preserve.comp.selection");
            }

            if( params.containsKey("preserve.compset") &&
                params.get("preserve.compset") instanceof Boolean )
            {
                compset = (Boolean) params.get("preserve.compset");
            }
        }

        // Both flags default to false when the map is null or the keys are absent.
        preserveCompset = compset;
        preserveCompSelection = selection;
    }

    public boolean isPreserveCompSelection()
    {
        return preserveCompSelection;
    }

    public boolean isPreserveCompset()
    {
        return preserveCompset;
    }

    /** @see #isPreserveCompSelection() */
    public boolean preserveSelectedCompounds()
    {
        return isPreserveCompSelection();
    }

    /** @see #isPreserveCompset() */
    public boolean preserveActiveCsets()
    {
        return isPreserveCompset();
    }
}
