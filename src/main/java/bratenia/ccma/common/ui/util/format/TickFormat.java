package bratenia.ccma.common.ui.util.format;

import java.text.DecimalFormat;

/**
 * Format for axis and slider tick labels: at most two fraction digits and no trailing zeros, so
 * whole ticks read "7" and fractional ticks "7.5".
 */
public final class TickFormat extends DecimalFormat {

    private static final long serialVersionUID = 1L;

    public TickFormat() {
        super("0.##");
    }
}
