package bratenia.ccma.dialog2;

import javafx.scene.control.ButtonBase;

/**
 * A button of a {@link ButtonDialog} together with its role.
 */
final class ButtonEntry
{
    private final ButtonBase button;
    private final ButtonType type;

    /**
     * Both arguments are kept as given, without checks.
     */
    ButtonEntry(final ButtonBase button, final ButtonType type)
    {
        this.button = button;
        this.type = type;
    }

    ButtonBase getButton()
    {
        return button;
    }

    ButtonType getType()
    {
        return type;
    }
}
