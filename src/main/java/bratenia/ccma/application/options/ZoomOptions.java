/*
 * Base options plus a preserve.zoom flag. It is the first subclass in the chain BaseOptions,
 * ZoomOptions, OverlayOptions.
 */
package bratenia.ccma.application.options;

import java.util.Map;

public class ZoomOptions extends BaseOptions
{
    private final boolean preserveZoom;

    public ZoomOptions()
    {
        this((Map<String, Object>) null);
    }

    public ZoomOptions(Map<String, Object> params)
    {
        super(params);

        boolean zoom = false;
        // The flag stays false unless the value is a Boolean true.
        if( params != null &&
            params.containsKey("preserve.zoom") &&
            params.get("preserve.zoom") instanceof Boolean )
        {
            zoom = (Boolean) params.get("preserve.zoom");
        }

        preserveZoom = zoom;
    }

    public boolean isPreserveZoom()
    {
        return preserveZoom;
    }
}
