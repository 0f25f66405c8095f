/*
 * Base options plus a new.metacompound flag, used by RefEditorLauncher. A new metacompound counts
 * as titled and never requests deleting the opened file, whatever the base options say.
 */
package bratenia.ccma.application.options;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

public final class MetaCompoundOptions extends BaseOptions
{
    private final boolean newMetacompound;

    public MetaCompoundOptions()
    {
        this((Map<String, Object>) null);
    }

    public MetaCompoundOptions(Path file)
    {
        this(file == null ? null : ImmutableMap.of("opened.file", (Object) file));
    }

    public MetaCompoundOptions(Map<String, Object> params)
    {
        super(params);

        boolean isNew = false;
        // Only a Boolean value sets the flag; other types, or null, leave it false.
        if( params != null &&
            params.containsKey("new.metacompound") &&
            params.get("new.metacompound") instanceof Boolean )
        {
            isNew = (Boolean) params.get("new.metacompound");
        }

        newMetacompound = isNew;
    }

    public boolean isNewMetacompound()
    {
        return newMetacompound;
    }

    @Override
    public boolean isUntitled()
    {
        // Example: no opened file but new.metacompound true gives false.
        return !newMetacompound && super.isUntitled();
    }

    @Override
    public boolean shouldDeleteOpenedFile()
    {
        return !newMetacompound && super.shouldDeleteOpenedFile();
    }
}
