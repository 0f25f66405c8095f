/*
 * Pairs a status text with its level and compares messages by both values.
 */
package bratenia.ccma.dualist;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An immutable message text with its {@link MessageLevel}.
 */
public final class StatusMessage {

    private final String text;

    private final MessageLevel level;

    public StatusMessage(String text, MessageLevel level) {
        // Only the level is required; a null text is kept, a null level throws here.
        Preconditions.checkNotNull(level);
        this.text = text;
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public MessageLevel getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof StatusMessage))
            return false;
        StatusMessage other = (StatusMessage) obj;
        // Objects.equals lets two messages with null text match.
        return level == other.level && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, level);
    }

    @Override
    public String toString() {
        // Level WARN with text "disk full" prints "WARN: disk full".
        return level + ": " + text;
    }
}
