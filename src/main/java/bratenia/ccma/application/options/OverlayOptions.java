/*
 * Zoom options plus a preserve.overlays flag. It is the common base of CnxModelOptions,
 * CompoundOptions and SimulationOptions.
 */
package bratenia.ccma.application.options;

import java.util.Map;

public class OverlayOptions extends ZoomOptions
{
    private final boolean preserveOverlays;

    public OverlayOptions()
    {
        this((Map<String, Object>) null);
    }

    public OverlayOptions(Map<String, Object> params)
    {
        super(params);

        boolean overlays = false;
        // True only when the key maps to a Boolean true; anything else leaves the flag false.
        if( params != null &&
            params.containsKey("preserve.overlays") &&
            params.get("preserve.overlays") instanceof Boolean )
        {
            overlays = (Boolean) params.get("preserve.overlays");
        }

        preserveOverlays = overlays;
    }

    public boolean isPreserveOverlays()
    {
        return preserveOverlays;
    }
}
