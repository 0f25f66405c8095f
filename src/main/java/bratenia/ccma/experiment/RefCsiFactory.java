package bratenia.ccma.experiment;

import bratenia.utils.expression.Expression;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import java.util.List;

/**
 * Creates and keeps the chemical shift indicators (CSIs) that spectra may be calibrated against.
 * The built-in indicators come first; indicators chosen later are added after them. Each known
 * indicator has a code, its position in the list, under which it is stored in settings.
 */
public final class RefCsiFactory {

    /** Stands for "no CSI": a spectrum without a reference peak. */
    public static final RefCsi NONE = csi("None", Concentration.ZERO, 0.0, 0.0, 1.0, true);

    /** DSS, the default reference compound. */
    public static final RefCsi DEFAULT = csi("DSS", Concentration.ofMmol(0.5), 0.0, 1.0, 1.0, false);

    /** The reference of a new spectrum. */
    public static final RefCsi DEFAULT_REF = DEFAULT;

    /** The first calibration type that spectra can be converted between: DSS. */
    public static final RefCsi TYPE_1 = DEFAULT;

    /** The second calibration type that spectra can be converted between: TSP. */
    public static final RefCsi TYPE_2 = csi("TSP", Concentration.ofMmol(0.5), 0.0, 1.0, 1.0, false);

    /** An indicator with a real reference peak but no concentration. */
    public static final RefCsi REAL_CSI = csi("Real CSI", Concentration.ZERO, 0.0, 1.0, 1.0, false);

    /** An indicator without a reference peak nor concentration. */
    public static final RefCsi IMAGINARY_CSI = csi("Imaginary CSI", Concentration.ZERO, 0.0, 1.0, 1.0, true);

    /** The concentration of a spectrum that has no CSI. */
    public static final Concentration NO_CONCENTRATION = Concentration.ofMmol(0.5);

    /** All known indicators; the built-in ones first. */
    private static final ObservableList<RefCsi> KNOWN = FXCollections.observableArrayList(NONE, DEFAULT, TYPE_2, REAL_CSI, IMAGINARY_CSI);

    /** The indicator last chosen; null until one is chosen. */
    private static RefCsi current = null;

    private RefCsiFactory() {
    }

    /**
     * @return an indicator whose peak has a fixed position, height and width
     */
    private static RefCsi csi(String name, Concentration concentration, double center, double height, double width, boolean imaginary) {
        // This runs while the class initializes its built-in constants. KNOWN is declared after
        // them because static fields initialize in text order, and an earlier KNOWN would hold
        // nulls.
        return new RefCsi(name, concentration, Expression.fromNumber(center), Expression.fromNumber(height), Expression.fromNumber(width),
            imaginary);
    }

    /**
     * Resets the known indicators to the built-in ones and forgets the current choice.
     */
    public static synchronized void initialize() {
        // The built-ins must stay in this order, matching KNOWN's declaration, because codes are
        // list positions stored in settings. Indicators added later lose their codes here. setAll
        // notifies listeners.
        KNOWN.setAll(NONE, DEFAULT, TYPE_2, REAL_CSI, IMAGINARY_CSI);
        current = null;
    }

    /**
     * Creates an indicator with a real reference peak.
     */
    public static RefCsi create(String name, Concentration concentration, double center, double height, double width) {
        return create(name, concentration, center, height, width, false);
    }

    /**
     * Creates an indicator, or returns the known one equal to it. Only {@link #setCurrent} adds an
     * indicator to the known ones.
     */
    public static synchronized RefCsi create(String name, Concentration concentration, double center, double height, double width,
        boolean imaginary) {
        // Lookup is by equals, so creating an indicator equal to a known one returns that known
        // instance, which keeps isNone and codeOf consistent.
        return known(csi(name, concentration, center, height, width, imaginary));
    }

    /**
     * Creates an indicator with a real reference peak whose position, height and width are
     * expressions, or returns the known one equal to it.
     */
    public static RefCsi create(String name, Concentration concentration, Expression center, Expression height, Expression width) {
        return create(name, concentration, center, height, width, false);
    }

    /**
     * Creates an indicator whose position, height and width are expressions, with a real or
     * imaginary reference peak, or returns the known one equal to it.
     */
    public static RefCsi create(String name, Concentration concentration, Expression center, Expression height, Expression width,
        boolean imaginary) {
        return known(new RefCsi(name, concentration, center, height, width, imaginary));
    }

    /**
     * @return the known indicator equal to the given one, or the given one
     */
    private static synchronized RefCsi known(RefCsi created) {
        final int index = KNOWN.indexOf(created);
        return index >= 0 ? KNOWN.get(index) : created;
    }

    /**
     * @return all known indicators, built-in ones first
     */
    public static synchronized List<RefCsi> all() {
        // This returns an unmodifiable snapshot that does not show later changes to KNOWN.
        // List.copyOf rejects nulls, which setCurrent never adds.
        return List.copyOf(KNOWN);
    }

    /** @see #all() */
    public static List<RefCsi> getAll() {
        return all();
    }

    /**
     * @param code code of an indicator, as given by {@link #codeOf}
     * @return the indicator with that code, or null if there is none
     */
    public static synchronized RefCsi fromCode(int code) {
        // Codes outside the list, whether negative or too large, give null rather than an
        // exception.
        return (code >= 0 && code < KNOWN.size()) ? KNOWN.get(code) : null;
    }

    /**
     * @param csi a known indicator
     * @return its code, or -1 if it is not known
     */
    public static synchronized int codeOf(RefCsi csi) {
        // indexOf uses equals, so an equal but separate instance gets the same code.
        return KNOWN.indexOf(csi);
    }

    /**
     * @return the indicator last chosen, or null if none was chosen
     */
    public static synchronized RefCsi lastUsed() {
        return current;
    }

    /** @see #lastUsed() */
    public static RefCsi getCurrent() {
        return lastUsed();
    }

    /**
     * Chooses an indicator; it becomes known if it was not.
     *
     * @param csi the indicator, or null to forget the choice
     */
    public static synchronized void setCurrent(RefCsi csi) {
        // contains uses equals, so an indicator equal to a known one is not added twice; current
        // still holds the instance given.
        if (csi != null && !KNOWN.contains(csi)) {
            KNOWN.add(csi);
        }
        current = csi;
    }

    /**
     * @param listener told when the known indicators change
     */
    public static void addListener(InvalidationListener listener) {
        // This is not synchronized. JavaFX calls listeners on the thread that changes the list,
        // here while the factory lock is held.
        KNOWN.addListener(listener);
    }

    public static void removeListener(InvalidationListener listener) {
        KNOWN.removeListener(listener);
    }
}
