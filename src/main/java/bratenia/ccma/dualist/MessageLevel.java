package bratenia.ccma.dualist;

/**
 * The level of a status message, from the most to the least severe.
 */
public enum MessageLevel {

    /**
     * Declaration order is severity order. isAtLeast compares ordinals, so reordering the
     * constants changes its results.
     */
    ERR("error"),
    WARN("warning"),
    INFO("information"),
    OK("ok");

    private final String iconName;

    MessageLevel(String iconName) {
        this.iconName = iconName;
    }

    /**
     * Returns the resource path of the 16x16 icon that shows this level.
     */
    public String getIconPath() {
        return "/graphics/icons/common/16x16/" + iconName + ".png";
    }

    /**
     * Whether this level is at least as severe as the given one.
     */
    public boolean isAtLeast(MessageLevel other) {
        // ERR.isAtLeast(WARN) is true; INFO.isAtLeast(WARN) is false.
        return ordinal() <= other.ordinal();
    }
}
