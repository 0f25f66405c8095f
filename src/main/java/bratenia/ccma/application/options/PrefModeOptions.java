/*
 * Base options plus the preferences mode to open, read from pref.mode and defaulting to
 * PrefMode.GENERAL.
 */
package bratenia.ccma.application.options;

import bratenia.ccma.prefman.PrefMode;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class PrefModeOptions extends BaseOptions
{
    private final PrefMode prefMode;

    public PrefModeOptions()
    {
        this((Map<String, Object>) null);
    }

    public PrefModeOptions(PrefMode prefMode)
    {
        // A null mode gives a null map, and so GENERAL, because ImmutableMap.of rejects null
        // values.
        this(prefMode == null ? null : ImmutableMap.of("pref.mode", (Object) prefMode));
    }

    public PrefModeOptions(Map<String, Object> params)
    {
        super(params);

        PrefMode mode = PrefMode.GENERAL;
        if( params != null && params.containsKey("pref.mode") )
        {
            // A present key overrides the default even when its value is null. A value that is not
            // a PrefMode throws ClassCastException.
            mode = (PrefMode) params.get("pref.mode");
        }

        prefMode = mode;
    }

    public PrefMode getPrefMode()
    {
        return prefMode;
    }
}
