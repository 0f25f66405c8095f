package bratenia.ccma.overlaylines;

/**
 * Keys of the lines that the processor draws on its chart; each key has its own legend entry and
 * color.
 */
public enum LineId
{
    /**
     * values() and ordinal() follow this declaration order, so reordering the constants changes
     * both.
     */
    SPEC_LINE_ID,
    CSI_LINE_ID,
    PROC_TOOL_LINE_ID
}
