/*
 * Gives each document state subclass one legend model, created with it and returned by a final
 * getter.
 */
package bratenia.ccma.legend2;

import bratenia.ccma.document.command.DocumentState;

public abstract class LegendHost extends DocumentState {

    public static final Object placeholder = new Object();

    private final LegendModel legend = new LegendModel();

    public final LegendModel getLegend() {
        return legend;
    }

}
