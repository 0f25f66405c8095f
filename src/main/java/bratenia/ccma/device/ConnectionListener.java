package bratenia.ccma.device;

/**
 * Listens to the compounds and compound sets of a library connection. Every method has a default
 * that does nothing, so a listener implements only the events it cares about.
 */
public interface ConnectionListener {

    /**
     * A compound was added.
     *
     * @param compound the compound
     * @param setName name of the set or catalog the compound was added to
     * @param inBatch whether the change is part of a batch
     */
    default void onCompoundAdded(BaseCompound compound, String setName, boolean inBatch) {
        // Both names reach compoundAdded, so overriding it catches adds sent through
        // onCompoundAdded and itemAdded alike; overriding onCompoundAdded without calling the
        // default cuts compoundAdded off.
        compoundAdded(compound, setName, inBatch);
    }

    /** @see #onCompoundAdded */
    default void compoundAdded(BaseCompound compound, String setName, boolean inBatch) {
        // nothing to do by default
    }

    /**
     * A compound was removed.
     *
     * @param compound the compound
     * @param setName name of the set or catalog the compound was removed from
     * @param inBatch whether the change is part of a batch
     */
    default void onCompoundRemoved(BaseCompound compound, String setName, boolean inBatch) {
        compoundRemoved(compound, setName, inBatch);
    }

    /** @see #onCompoundRemoved */
    default void compoundRemoved(BaseCompound compound, String setName, boolean inBatch) {
        // nothing to do by default
    }

    /**
     * A batch of changes started or ended. The library is enabled (active) while a batch is open,
     * so this is told of each change of {@link #enabledChanged}.
     *
     * @param inBatch whether a batch is open
     */
    default void onBatchEnd(boolean inBatch) {
        onBatch(inBatch);
    }

    /** @see #onBatchEnd */
    default void onBatch(boolean inBatch) {
        // Batch events also reach compoundsReloaded, so a listener that overrides only that method
        // reacts to reloads, batch changes and enable changes alike.
        onReload(inBatch);
    }

    /**
     * The library was reloaded.
     *
     * @param suspended whether updates are suspended
     */
    default void onReload(boolean suspended) {
        compoundsReloaded(suspended);
    }

    /** @see #onReload */
    default void compoundsReloaded(boolean suspended) {
        // nothing to do by default
    }

    /**
     * The library was enabled or disabled.
     *
     * @param enabled whether the library is enabled now
     */
    default void onEnabledChanged(boolean enabled) {
        connectionChanged(enabled);
    }

    /** @see #onEnabledChanged */
    default void connectionChanged(boolean enabled) {
        // An enable change is passed on as a batch event: enabledChanged, onEnabledChanged,
        // connectionChanged, onBatchEnd, onBatch, onReload and compoundsReloaded run in that
        // order, the flag arriving as suspended.
        onBatchEnd(enabled);
    }

    /** @see #onCompoundAdded */
    default void itemAdded(BaseCompound compound, String setName, boolean inBatch) {
        onCompoundAdded(compound, setName, inBatch);
    }

    /** @see #onCompoundRemoved */
    default void itemRemoved(BaseCompound compound, String setName, boolean inBatch) {
        onCompoundRemoved(compound, setName, inBatch);
    }

    /** @see #onEnabledChanged */
    default void enabledChanged(boolean enabled) {
        onEnabledChanged(enabled);
    }

    /**
     * The ids of the library's items changed.
     *
     * @param catalogName name of the catalog that changed
     * @param enabled whether the library is enabled
     */
    default void idsChanged(String catalogName, boolean enabled) {
        // The catalog name and flag are passed on unchanged.
        libraryUriChanged(catalogName, enabled);
    }

    /** @see #idsChanged */
    default void libraryUriChanged(String catalogName, boolean enabled) {
        // nothing to do by default
    }
}
