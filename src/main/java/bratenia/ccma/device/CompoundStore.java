package bratenia.ccma.device;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Contains logic for storing and accessing compounds from the compound library.
 */
interface CompoundStore {

    /**
     * Returns the contents of the compound library: a list of base summaries for each compound.
     *
     * @return list of base compound summaries
     */
    List<BaseCompound> getAll() throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException;

    /**
     * Closes the store: commits (or, after an error, rolls back) and shuts the database down.
     *
     * @return true if the store was shut down cleanly
     */
    boolean close();

    /**
     * Keys of all stored compounds.
     */
    CompoundKey[] getKeys();

    boolean contains(CompoundKey compoundKey);

    void addLibraryEntry(Compound compound);

    Compound getLibraryEntry(CompoundKey compoundKey) throws SQLException;

    /**
     * Removes the compound entry with the given key from the persisted store.
     *
     * @param compoundKey key
     * @throws SQLException if error occurs in transaction
     */
    void removeEntry(CompoundKey compoundKey) throws SQLException;

    /**
     * Persists a compound set.
     *
     * @param compoundSet compound set
     * @throws SQLException can occur when writing to persisted store
     */
    void saveCompound(CompoundSet compoundSet) throws SQLException;

    /**
     * Constructs a compound set from the persisted store.
     *
     * @param id persisted store id
     * @return compound set
     * @throws SQLException can occur when loading
     */
    CompoundSet loadCompound(UUID id) throws SQLException;

    /**
     * Deletes a compound set from the library database.
     *
     * @param compoundId id
     * @throws SQLException can occur when deleting
     */
    void removeById(UUID compoundId) throws SQLException;

    UUID[] getUuids();

    /**
     * Total compounds stored.
     *
     * @return count
     */
    int size();

    /**
     * Opens a store transaction; NestedTransaction calls it only at the outermost level.
     */
    void beginTransaction();

    /**
     * Closes the store transaction; NestedTransaction calls it when the outermost level rolls
     * back.
     */
    void endTransaction();
}
