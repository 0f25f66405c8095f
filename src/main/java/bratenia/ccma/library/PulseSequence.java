package bratenia.ccma.library;

import com.google.common.base.Preconditions;

/**
 * The pulse sequence that a library was acquired with.
 */
public final class PulseSequence {

    /** The sequence of a library that does not name one. */
    public static final PulseSequence UNKNOWN_PULSE_SEQUENCE = new PulseSequence("unknown");

    /** The 1D NOESY presaturation sequence. */
    public static final PulseSequence NOESY = new PulseSequence("NOESY");

    private final String name;

    private PulseSequence(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    /**
     * @param text the name of a sequence
     * @return the known sequence of that name (ignoring case), a new sequence for other names,
     *         or {@link #UNKNOWN_PULSE_SEQUENCE} for a missing or blank name
     */
    public static PulseSequence parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return UNKNOWN_PULSE_SEQUENCE;
        }
        final String trimmed = text.trim();
        // Known names return the shared constants, whatever their case, so "noesy" gives NOESY
        // itself.
        if (NOESY.name.equalsIgnoreCase(trimmed)) {
            return NOESY;
        }
        if (UNKNOWN_PULSE_SEQUENCE.name.equalsIgnoreCase(trimmed)) {
            return UNKNOWN_PULSE_SEQUENCE;
        }
        // Other names get a new instance that keeps the trimmed text and equals any instance whose
        // name differs only in case.
        return new PulseSequence(trimmed);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PulseSequence) && name.equalsIgnoreCase(((PulseSequence) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes the lower-cased name, so "NOESY" and "noesy", equal above, hash alike.
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
