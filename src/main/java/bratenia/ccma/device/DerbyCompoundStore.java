/*
 * Keeps library compounds and compound sets in an embedded Derby database, with a cached set of
 * compound keys in memory. getAll must run first: it opens or creates the database, creates schema
 * ODDJOB_TABLES_V2 if absent, imports and drops older ODDJOB schemas, then loads the key cache and
 * every base compound. The other operations share the one connection, the key cache and the broken
 * flag. Auto-commit is off, so writes stay pending until beginTransaction or close commits them,
 * while endTransaction rolls them back and clears the cache. When a guarded operation fails, the
 * pending work is rolled back and the store is marked broken, after which every guarded method
 * throws.
 */
package bratenia.ccma.device;

import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.compoundset.CompoundSetSpec;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundEntry;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stores library compounds and compound sets in an embedded Derby database.
 *
 * Each compound is stored deflated in two forms: FULLCOMPOUND holds the full compound, BASECOMPOUND its base form,
 * which is what gets loaded in bulk when the store is opened.
 */
final class DerbyCompoundStore implements CompoundStore {

    /**
     * Both halves are Long.MAX_VALUE; loadCompound refuses this uuid by throwing inside its try,
     * which also marks the store broken.
     */
    private static final UUID SENTINEL_UUID = new UUID(Long.MAX_VALUE, Long.MAX_VALUE);

    /**
     * Its absolute path is used as the database name in the Derby JDBC URL.
     */
    private final Path dbDir;
    /**
     * Derby's error stream is pointed at this path through a system property in getAll.
     */
    private final Path logFile;
    /**
     * Null until getAll connects and set back to null by close; every other database method
     * assumes getAll has already succeeded.
     */
    private Connection connection = null;
    /**
     * Keys of all COMPOUNDS rows, or null when not loaded; loadKeys fills it, endTransaction and
     * close clear it, and addLibraryEntry and removeEntry keep it in step with their uncommitted
     * writes.
     */
    private Set<CompoundKey> keys = null;

    //once it becomes broken, it always remains broken
    private boolean broken = false;

    @SneakyThrows
    DerbyCompoundStore(Path dbDir, Path logFile) {
        // A null directory fails at once with NullPointerException, before any field is assigned.
        Preconditions.checkNotNull(dbDir);
        this.dbDir = dbDir;

        //a default log location is used if none is specified or if the given one is not writable
        this.logFile =
                ((logFile == null) || (Files.exists(logFile) && !Files.isWritable(logFile))) ?
                        FileUtils.createTempDirectory("derby") : logFile;
    }

    /**
     * Opens (or creates) the database, migrates any legacy schemas and loads all base compounds.
     */
    @Override
    public List<BaseCompound> getAll() throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
        // Only checked when assertions are enabled; the constructor never leaves logFile null.
        assert logFile != null;

        //direct derby's log output to the log file
        System.setProperty("derby.stream.error.file", logFile.toAbsolutePath().toString());
        // Both properties are set before the embedded driver is created below, so they are in
        // place when Derby boots.
        System.setProperty("derby.stream.error.logSeverityLevel", "20000");

        // Stays null unless loadKeys returns, because every failure path rethrows.
        List<BaseCompound> all = null;

        try {
            //an empty database directory is removed so derby can create the database
            if (Files.exists(dbDir) && Files.isDirectory(dbDir)) {
                // The directory stream is closed before any deletion so the directory can be
                // removed.
                DirectoryStream<Path> dbDirContents = Files.newDirectoryStream(dbDir);
                boolean dirEmpty = !dbDirContents.iterator().hasNext();
                dbDirContents.close();
                if (dirEmpty) {
                    // An empty directory would otherwise send the check below down the
                    // upgrade=true path for a database that does not exist; deleting it makes the
                    // create=true path run.
                    FileUtils.deleteRecursively(dbDir);
                }
            }

            //create derby instance in directory
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getConstructor().newInstance();
            String dbName = dbDir.toAbsolutePath().toString();

            // create=true builds a new database at the path, while upgrade=true opens the existing
            // one and lets Derby upgrade its on-disk format if needed.
            if (!Paths.get(dbName).toFile().exists()) {
                connection = DriverManager.getConnection("jdbc:derby:" + dbName + ";create=true;");
            } else {
                connection = DriverManager.getConnection("jdbc:derby:" + dbName + ";upgrade=true;");
            }
            // Stops with a plain RuntimeException if the driver returned no connection; the catch
            // below then closes and marks the store broken.
            if (connection == null) {
                throw new RuntimeException("null database connection");
            }

            // With auto-commit off, ensureSchema and migrateLegacySchemas commit their own work,
            // and later writes wait for beginTransaction or close.
            connection.setAutoCommit(false);

            // ensureSchema must run before migration, since the imports write to the V2 tables and
            // addLibraryEntry's unqualified COMPOUNDS only resolves once the current schema is
            // set.
            ensureSchema();
            migrateLegacySchemas();

            // During migration, contains may already have filled the key cache; loadKeys replaces
            // it with every committed row.
            all = loadKeys();

        } catch (Throwable t) {
            //shut down on failure
            close();
            all = null;
            broken = true;
            throw t;
        }

        return all;
    }


    private void ensureSchema() throws SQLException {
        // Committing first means the rollback in the catch undoes only this method's DDL and no
        // earlier pending work.
        connection.commit();

        //if the schema (used for all future tables) doesn't exist, then the library must also not exist. if it does
        // exist, then we can assume it's been created in a previous run of the program
        boolean initialized = false;
        // Column 1 of getSchemas is the schema name; the loop stops as soon as the current schema
        // is found.
        ResultSet schemas = connection.getMetaData().getSchemas(null, null);
        while (schemas.next() && !initialized) {
            initialized |= "ODDJOB_TABLES_V2".equals(schemas.getString(1));
        }
        schemas.close();

        try {
            Statement statement = connection.createStatement();

            // Both tables are created only with a new schema. COMPOUNDS is keyed by the two uuid
            // halves plus SAVE_DATE, so one uuid can have several rows that differ by save date;
            // COMPOUNDSETS is keyed by uuid alone.
            if (!initialized) {
                statement.execute("CREATE SCHEMA ODDJOB_TABLES_V2");
                statement.execute("CREATE TABLE ODDJOB_TABLES_V2.COMPOUNDSETS ( LEAST_UUID bigint NOT NULL,MOST_UUID " +
                        "bigint NOT NULL,CSET blob NOT NULL,PRIMARY KEY(LEAST_UUID, MOST_UUID) )");
                statement.execute("CREATE TABLE ODDJOB_TABLES_V2.COMPOUNDS (LEAST_UUID bigint NOT NULL," +
                        "MOST_UUID bigint NOT NULL,SAVE_DATE bigint NOT NULL,BACKUP_NAME varchar(1024) NOT NULL," +
                        "FULLCOMPOUND blob NOT NULL,BASECOMPOUND blob NOT NULL," +
                        "PRIMARY KEY(LEAST_UUID, MOST_UUID, SAVE_DATE) )");
            }

            // Runs every time so that the unqualified COMPOUNDS used by the other methods resolves
            // to the V2 table on this connection.
            statement.execute("SET CURRENT SCHEMA ODDJOB_TABLES_V2");
            statement.close();
            connection.commit();
        } catch (Throwable t) {
            // Rolls back the partial DDL, then rethrows so getAll shuts the store down.
            connection.rollback();
            throw t;
        }
    }

    @SneakyThrows
    private void migrateLegacySchemas() {
        final String LOG_PREFIX = DerbyCompoundStore.class.getSimpleName();

        //every legacy schema, dropped once its data has been imported
        Set<String> legacySchemas = new TreeSet<>();
        // The same metadata object is used again at the end to list the tables of each schema to
        // drop.
        DatabaseMetaData metaData = connection.getMetaData();

        //find the legacy schemas holding compound sets and those holding compounds
        SortedSet<String> cs2Old = Sets.newTreeSet();
        // Both sets are sorted by string, so last() below gives the lexicographically greatest
        // name.
        SortedSet<String> cs2New = Sets.newTreeSet();
        ResultSet schemas = metaData.getSchemas(null, null);
        while (schemas.next()) {
            String schema = schemas.getString(1);

            //the current schema is not legacy
            if ("ODDJOB_TABLES_V2".equals(schema)) {
                continue;
            }

            // ODDJOB_TABLES_V1 and ODDJOBV1 match both tests, so they can provide compound sets
            // and compounds; ODDJOBCS is only a compound set source and ODDJOBV2 only a compound
            // source.
            if (("ODDJOBV1".equals(schema)) || ("ODDJOBCS".equals(schema)) ||
                    schema.matches("ODDJOB_TABLES_V\\d+")) {
                cs2Old.add(schema);
            }
            if ((schema.matches("ODDJOBV\\d")) || (schema.matches("ODDJOB_TABLES_V\\d+"))) {
                cs2New.add(schema);
            }
            // Every schema whose name starts with ODDJOB, except the current one, is dropped at
            // the end, even if it matched neither pattern above and so was never read.
            if (schema.startsWith("ODDJOB")) {
                legacySchemas.add(schema);
            }
        }
        schemas.close();

        // Only one schema per kind is imported: ODDJOBCS if present, otherwise the greatest name.
        // For {ODDJOBV1, ODDJOB_TABLES_V1}, '_' sorts after 'V', so ODDJOB_TABLES_V1 is chosen.
        String cs2OldCurrent = cs2Old.contains("ODDJOBCS") ?
                "ODDJOBCS" : (cs2Old.isEmpty() ? null : cs2Old.last());
        // When no legacy schemas exist, as on a fresh database, both sources are null and only the
        // drop loop runs, over an empty set.
        String cs2NewCurrent = cs2New.isEmpty() ? null : cs2New.last();

        try {
            // Commits first so a rollback in the catch undoes only the imports and drops of this
            // migration.
            connection.commit();
            Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            if (cs2OldCurrent != null) {
                //compound sets
                int added = 0;
                statement.execute("SELECT CSET FROM " + cs2OldCurrent + ".COMPOUNDSETS");
                ResultSet set = statement.getResultSet();
                while (set.next()) {
                    // A null result means the blob could not be parsed, and that aborts the whole
                    // migration through the catch.
                    CompoundSet cs =
                            new CompoundSetSpec().parse(set.getBinaryStream(1));
                    if (cs == null) {
                        set.close();
                        throw new IllegalStateException("can't parse bytestream!");
                    }

                    //only the Bratenia $X MHz compound sets of ODDJOBV1 are discarded
                    if ("ODDJOBV1".equals(cs2OldCurrent) && cs.getName().matches("(?i)Bratenia \\d{1,6}\\s*MHz.*")) {

                        //discard
                        continue;

                    } else {
                        // saveCompound deletes any row with the same uuid before inserting, so if
                        // a uuid appears twice, the last row read wins.
                        saveCompound(cs);
                        added++;
                    }
                }
                set.close();

                // The count covers only the sets that were kept, not the discarded ones.
                Log.logObject(LOG_PREFIX + " imported compound sets from " + "legacy schemas: " + added);
            }

            if (cs2NewCurrent != null) {
                //compounds
                int addedCompounds = 0;
                // ODDJOBV1 and ODDJOB_TABLES_V1 keep compound data in an XCPD column; later
                // schemas use FULLCOMPOUND.
                statement.execute("SELECT " + (("ODDJOBV1".equals(cs2NewCurrent) ||
                                ("ODDJOB_TABLES_V1".equals(cs2NewCurrent))) ? "XCPD" : "FULLCOMPOUND") +
                        " FROM " + cs2NewCurrent + ".COMPOUNDS");
                ResultSet set = statement.getResultSet();
                while (set.next()) {
                    /* ODDJOBV1 data is stored uncompressed */
                    Compound compound = (Compound) new CompoundFormat().parse(
                            "ODDJOBV1".equals(cs2NewCurrent) ? set.getBytes(1) : inflate(set.getBytes(1)));

                    // Compounds that parse to null are skipped without error, unlike compound
                    // sets, which abort the migration.
                    if (compound != null) {
                        addedCompounds++;
                        // addLibraryEntry updates an existing row if the key is already stored,
                        // otherwise inserts one.
                        addLibraryEntry(compound);
                    }
                }
                set.close();

                Log.logObject(LOG_PREFIX + " imported compounds from legacy schema: " + addedCompounds);
            }

            //drop the tables of every legacy schema, then the schema itself
            for (String schema : legacySchemas) {
                // Column 3 of getTables is the table name; each table must be dropped first
                // because DROP SCHEMA ... RESTRICT fails on a schema that still has objects.
                ResultSet tables = metaData.getTables(null, schema, null, null);
                while (tables.next()) {
                    String table = tables.getString(3);
                    statement.execute("DROP TABLE " + schema + "." + table);
                }
                tables.close();
                statement.execute("DROP SCHEMA " + schema + " RESTRICT");
                Log.logObject(LOG_PREFIX + " dropped a legacy schema:  " + schema);
            }

            statement.close();
            // One commit covers every import and drop, so a failure anywhere rolls all of it back
            // and the legacy schemas remain for the next open.
            connection.commit();

        } catch (Throwable t) {
            connection.rollback();
            throw t;
        }
    }


    @SneakyThrows
    private List<BaseCompound> loadKeys() {
        Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);

        // Only the base blob is read here; the full compound is fetched one at a time by
        // getLibraryEntry.
        ResultSet set =
                statement.executeQuery(
                        "SELECT MOST_UUID, LEAST_UUID, SAVE_DATE, BACKUP_NAME,BASECOMPOUND FROM COMPOUNDS");
        // Streams are added in row order so that parsed element i belongs to row i.
        List<InputStream> compounds = Lists.newLinkedList();
        // The cache is rebuilt from nothing on each call.
        keys = Sets.newHashSet();

        while (set.next()) {
            final CompoundKey key =
                    new CompoundKey(new UUID(set.getLong(1), set.getLong(2)),
                            set.getLong(3), set.getString(4));
            keys.add(key);
            compounds.add(new ByteArrayInputStream(inflate(set.getBytes(5))));
        }

        set.close();
        statement.close();

        // The expected count is the number of distinct keys collected above.
        int numItems = keys.size();
        List<BaseCompound> result = new ArrayList<>(numItems);

        // With an empty table an empty list is returned and the parser is never called.
        if (numItems == 0) {
            //nothing to do
        } else {
            List<?> compundSet = new CompoundFormat().parseAll(compounds);

            // The parser must return exactly one object per row; a null list or a count mismatch,
            // such as 3 objects for 4 rows, is reported as corruption.
            if ((compundSet == null) || (compundSet.size() != numItems)) {
                throw new IOException("database is corrupt!");
            } else {
                for (int i = 0; i < compundSet.size(); i++) {
                    result.add((BaseCompound) compundSet.get(i));
                    // Checked only with assertions enabled: each parsed entry's getBaseModel must
                    // be one of the loaded keys.
                    assert keys.contains(((CompoundEntry) compundSet.get(i)).getBaseModel());
                }
            }
        }

        return result;
    }


    /**
     * Commits pending work, or rolls it back if the store is broken, closes the connection, then
     * shuts the whole Derby engine down. Returns true only when the shutdown reports success.
     */
    @Override
    public boolean close() {
        //close the connection, then shut down derby
        boolean result = false;

        try {
            if (connection != null) {
                if (broken) {
                    connection.rollback();
                } else {
                    connection.commit();
                }

                connection.close();
            }
            broken = false;
        } catch (SQLException e) {
            // A commit or close failure is logged rather than thrown, and the shutdown below is
            // still attempted.
            Log.logObjectWithThrowable("Unexpected error closing dbConnection.", e);
            result = false;
        } finally {
            // Runs whether or not the close succeeded, dropping the cache and connection and
            // marking the store broken, so guarded methods throw after close.
            keys = null;
            connection = null;
            broken = true;
        }

        try {
            // An empty database name with shutdown=true stops the engine; returning normally is
            // unexpected and counted as failure.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
            Log.logObject("derby shutdown call failed");
            result = false;
        } catch (SQLException s) {
            if ("XJ015".equals(s.getSQLState())) {
                //even with shutdown set true, an exception is thrown to indicate shutdown is complete
                result = true;
            } else {
                Log.logObjectWithThrowable("Unexpected shutting down derby.", s);
                result = false;
                broken = true;
            }
        }

        return result;
    }

    @Override
    public boolean contains(CompoundKey key) {
        // A null key and a broken store are rejected before the try, so neither causes a rollback.
        checkNotBroken();
        if (key == null) {
            throw new IllegalArgumentException();
        }

        try {
            // The cache is null after endTransaction, so it is reloaded from committed rows on the
            // next check.
            if (keys == null) {
                loadKeys();
            }
            assert keys != null;

            return keys.contains(key);
        } catch (Throwable t) {
            // The same failure handling recurs throughout: roll back pending writes, clear the
            // cache, mark the store broken, rethrow.
            endTransaction();
            broken = true;
            throw t;
        }
    }


    @Override
    public int size() {
        // Counts keys, not rows read; the count includes uncommitted inserts and excludes
        // uncommitted deletes.
        checkNotBroken();

        try {
            if (keys == null) {
                loadKeys();
            }

            assert keys != null;

            return keys.size();
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }


    @Override
    public CompoundKey[] getKeys() {
        checkNotBroken();

        try {
            if (keys == null) {
                loadKeys();
            }
            assert keys != null;

            // The array is a new copy, so changing it does not touch the cache.
            return keys.toArray(new CompoundKey[keys.size()]);
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }


    @Override
    public Compound getLibraryEntry(CompoundKey key) throws SQLException {
        checkNotBroken();
        // contains rejects a null key and is false for an unknown one; both end in
        // IllegalArgumentException without breaking the store.
        if (!contains(key)) {
            throw new IllegalArgumentException();
        }

        Compound found = null;
        try {

            // All three key parts are matched, the full primary key, so at most one row comes
            // back.
            final PreparedStatement ps = connection.prepareStatement("SELECT FULLCOMPOUND FROM COMPOUNDS WHERE LEAST_UUID = ?" +
                    " AND MOST_UUID = ? AND SAVE_DATE = ?");
            ps.setLong(1, key.getUuid().getLeastSignificantBits());
            ps.setLong(2, key.getUuid().getMostSignificantBits());
            ps.setLong(3, key.getSaveDate());

            final ResultSet set = ps.executeQuery();

            // The key was in the cache but the row is gone, so the cache and table disagree; this
            // is treated as a failure that breaks the store.
            if (!set.next()) {
                set.close();
                ps.close();
                throw new IllegalStateException("compound is unexpectedly missing");
            }

            // Reads the deflated full form, not the base form loaded by getAll.
            found = (Compound) new CompoundFormat().parse(inflate(set.getBytes(1)));

            if (found == null) {
                set.close();
                ps.close();
                throw new IllegalStateException("can't parse byte stream!");
            }
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
        return found;
    }


    @Override
    public void removeEntry(CompoundKey key) throws SQLException {
        checkNotBroken();

        // Null and unknown keys are rejected before the try, so they do not roll back or break the
        // store.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (!contains(key)) {
            throw new IllegalArgumentException();
        }

        long least = key.getUuid().getLeastSignificantBits();
        long most = key.getUuid().getMostSignificantBits();
        long saveDate = key.getSaveDate();

        try {
            PreparedStatement statement =
                    connection.prepareStatement("DELETE FROM COMPOUNDS WHERE LEAST_UUID = ? AND MOST_UUID = ?" +
                            " AND SAVE_DATE = ?");
            statement.setLong(1, least);
            statement.setLong(2, most);
            statement.setLong(3, saveDate);
            // The delete is pending until the next commit.
            statement.executeUpdate();
            statement.close();

            // The cache is updated at once, so contains already reports the uncommitted delete; a
            // rollback through endTransaction clears the cache so it is reloaded from committed
            // data.
            keys.remove(key);
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }


    @Override
    @SneakyThrows
    public void addLibraryEntry(Compound compound) {
        checkNotBroken();

        // A null compound gives IllegalArgumentException from Preconditions.
        Preconditions.checkArgument(compound != null);

        final CompoundKey key = compound.getKey();

        final long least = key.getUuid().getLeastSignificantBits();
        final long most = key.getUuid().getMostSignificantBits();
        final long saveDate = key.getSaveDate();

        // Serializing and deflating happen before the try, so a failure there propagates without
        // marking the store broken.
        final byte[] serialized = deflate(new CompoundFormat().serialize(compound));
        // The base blob is built from a BaseCompound made from the compound; it is what loadKeys
        // returns in bulk.
        final byte[] baseSerialized = deflate(new CompoundFormat().serialize(new BaseCompound(compound)));

        PreparedStatement statement;

        try {
            // contains decides update versus insert; an update keeps the key columns and rewrites
            // both blobs and BACKUP_NAME from the compound's name.
            if (contains(key)) {
                statement =
                        connection.prepareStatement("UPDATE COMPOUNDS SET FULLCOMPOUND = ?, BASECOMPOUND = ?, " +
                                "BACKUP_NAME = ?" + " WHERE LEAST_UUID = ? AND MOST_UUID = ? AND SAVE_DATE = ?");

                statement.setBytes(1, serialized);
                statement.setBytes(2, baseSerialized);
                statement.setString(3, compound.getName());
                statement.setLong(4, least);
                statement.setLong(5, most);
                statement.setLong(6, saveDate);

                statement.executeUpdate();
                statement.close();
            } else {
                statement =
                        connection.prepareStatement("INSERT INTO COMPOUNDS " +
                                "(LEAST_UUID, MOST_UUID, SAVE_DATE, BACKUP_NAME," + " FULLCOMPOUND " +
                                ", BASECOMPOUND) VALUES (?,?,?,?,?,?)");

                statement.setLong(1, least);
                statement.setLong(2, most);
                statement.setLong(3, saveDate);
                statement.setString(4, compound.getName());
                statement.setBytes(5, serialized);
                statement.setBytes(6, baseSerialized);

                statement.executeUpdate();
                statement.close();

                // Only an insert adds a key; on update the key is already cached.
                keys.add(key);
            }
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }

    /**
     * Will save or overwrite an existing compound set in the database
     *
     * @param compoundSet compound set to be saved to the library.
     * @throws IllegalArgumentException if {@code compoundSet} is null
     */
    @Override
    public void saveCompound(CompoundSet compoundSet) throws SQLException {
        checkNotBroken();
        if (compoundSet == null) {
            throw new IllegalArgumentException();
        }

        UUID uuid = compoundSet.getUuid();

        final long least = uuid.getLeastSignificantBits();
        final long most = uuid.getMostSignificantBits();

        // Compound sets are stored uncompressed, unlike compounds, so readers parse the blob
        // stream directly.
        final byte[] serialized = new CompoundSetSpec().serialize(compoundSet);

        try {
            //delete existing if it exists
            PreparedStatement statement =
                    connection.prepareStatement("DELETE FROM ODDJOB_TABLES_V2.COMPOUNDSETS WHERE LEAST_UUID = ?" +
                            " AND MOST_UUID = ?");
            // Deleting first and then inserting, within one transaction, replaces any set with the
            // same uuid.
            statement.setLong(1, least);
            statement.setLong(2, most);
            statement.executeUpdate();
            statement.close();

            statement =
                    connection.prepareStatement("INSERT INTO ODDJOB_TABLES_V2.COMPOUNDSETS VALUES (?,?,?)");
            statement.setLong(1, least);
            statement.setLong(2, most);
            statement.setBytes(3, serialized);
            statement.executeUpdate();
            statement.close();
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }

    /**
     * Return the {@link CompoundSet} with {@code uuid} from the database
     *
     * @param uuid uuid is not null of a compound set.
     * @return {@link CompoundSet}
     * @throws IllegalArgumentException if {@code uuid} is null
     * @throws IllegalStateException    if the {@link CompoundSet} doesn't exist or can't be parsed
     */
    @Override
    public CompoundSet loadCompound(UUID uuid) throws SQLException {
        checkNotBroken();
        if (uuid == null) {
            throw new IllegalArgumentException();
        }
        // Marks the one failure, a missing row, that leaves the store usable; every failure still
        // rolls back pending writes and clears the key cache through endTransaction.
        boolean resetError = false;
        try {
            // Thrown inside the try with resetError false, so this uuid marks the store broken.
            if (SENTINEL_UUID.equals(uuid)) {
                throw new RuntimeException("Received CURSED uuid! ARGH IT BURNS!");
            }

            final PreparedStatement ps = connection.prepareStatement("SELECT CSET FROM ODDJOB_TABLES_V2.COMPOUNDSETS " +
                    "WHERE LEAST_UUID = ? AND MOST_UUID = ?");
            ps.setLong(1, uuid.getLeastSignificantBits());
            ps.setLong(2, uuid.getMostSignificantBits());

            final ResultSet set = ps.executeQuery();
            if (!set.next()) {
                set.close();
                ps.close();
                //a missing compound set doesn't break the store
                resetError = true;
                throw new IllegalStateException("cset doesn't exist");
            }

            CompoundSet cset =
                    new CompoundSetSpec().parse(set.getBinaryStream(1));

            if (cset == null) {
                set.close();
                ps.close();
                throw new IllegalStateException("can't parse byte stream!");
            }

            // The parsed set is returned after the try; the catch only handles failures.
            return cset;
        } catch (Throwable t) {
            endTransaction();
            if (!resetError) {
                broken = true;
            }
            throw t;
        }
    }


    /**
     * Remove a single {@link CompoundSet} from the database.
     *
     * @param uuid uuid is not null of a compound set to remove
     * @throws IllegalArgumentException if {@code uuid} is null
     * @throws IllegalStateException    if {@code uuid} is not located in the database
     */
    @Override
    public void removeById(UUID uuid) throws SQLException {
        checkNotBroken();
        if (uuid == null) {
            throw new IllegalArgumentException();
        }

        final long least = uuid.getLeastSignificantBits();
        final long most = uuid.getMostSignificantBits();

        // As in loadCompound, a missing row is the only failure that leaves the store usable.
        boolean resetError = false;
        try {
            final PreparedStatement ps =
                    connection.prepareStatement("SELECT MOST_UUID FROM ODDJOB_TABLES_V2.COMPOUNDSETS WHERE " +
                            "LEAST_UUID = ?" + " AND MOST_UUID = ?");
            ps.setLong(1, uuid.getLeastSignificantBits());
            ps.setLong(2, uuid.getMostSignificantBits());

            final ResultSet set = ps.executeQuery();
            // A first row means the set exists; only that fact is used.
            boolean exists = set.next();
            set.close();
            ps.close();

            if (!exists) {
                //a missing compound set doesn't break the store
                resetError = true;
                throw new IllegalStateException("cset doesn't exist in db");
            }

            // The delete is pending until the next commit.
            PreparedStatement statement =
                    connection.prepareStatement("DELETE FROM ODDJOB_TABLES_V2.COMPOUNDSETS WHERE LEAST_UUID = ?" +
                            " AND MOST_UUID = ?");
            statement.setLong(1, least);
            statement.setLong(2, most);
            statement.executeUpdate();
            statement.close();
        } catch (Throwable t) {
            endTransaction();
            if (!resetError) {
                broken = true;
            }
            throw t;
        }
    }

    @Override
    @SneakyThrows
    public UUID[] getUuids() {
        // The list stays empty when the table has no rows, giving an empty array.
        checkNotBroken();

        List<UUID> uuids = Lists.newLinkedList();
        try {
            Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);

            ResultSet set = statement.executeQuery("SELECT LEAST_UUID, MOST_UUID FROM ODDJOB_TABLES_V2.COMPOUNDSETS");
            while (set.next()) {
                // Column 2 is MOST_UUID, and the UUID constructor takes the most significant half
                // first.
                uuids.add(new UUID(set.getLong(2), set.getLong(1)));
            }


            set.close();
            statement.close();

        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
        return uuids.toArray(new UUID[uuids.size()]);
    }


    @Override
    @SneakyThrows
    public void beginTransaction() {
        // Needs an open connection from getAll; it only commits, and the next statement starts a
        // new transaction on its own because auto-commit is off.
        checkNotBroken();

        try {
            //commit any pending changes
            connection.commit();
        } catch (Throwable t) {
            endTransaction();
            broken = true;
            throw t;
        }
    }

    /**
     * Rolls back pending changes and drops the cached keys.
     * <p>
     * This may also be called after an arbitrary exception, so a failed rollback is only logged.
     */
    @Override
    public void endTransaction() {
        // Not guarded by checkNotBroken, so the failure handlers and close can all call it.
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (Throwable s) {
            broken = true;
            Log.logObjectWithThrowable("Attempt to rollback derby backend failed.", s);
        }
        // Clearing the cache makes the next contains, size or getKeys reload keys from committed
        // rows, dropping keys changed by rolled-back writes.
        keys = null;
    }


    /**
     * Called first by each public operation except getAll, close and endTransaction.
     */
    private void checkNotBroken() {
        if (broken) {
            throw new IllegalStateException(getClass().getSimpleName() + " has had errors and is now broken.");
        }
    }


    /**
     * Undoes deflate: the zlib data is decompressed in 1024-byte chunks into a growing buffer
     * until the stream's end is reached. A zero-length array is returned unchanged, and malformed
     * data becomes an unchecked RuntimeException that wraps the DataFormatException.
     */
    private static final byte[] inflate(final byte[] in) {
        Preconditions.checkNotNull(in);

        if (in.length == 0) {
            return in;
        }

        final Inflater zipInflater = new Inflater();
        zipInflater.setInput(in);

        // The initial capacity is only the compressed size; the buffer grows as decompressed data
        // exceeds it.
        ByteArrayOutputStream outputSteam = new ByteArrayOutputStream(in.length);

        final byte[] inflateBuffer = new byte[1024];

        while (!zipInflater.finished()) {
            try {
                int inflatedSize = zipInflater.inflate(inflateBuffer);
                outputSteam.write(inflateBuffer, 0, inflatedSize);
            } catch (DataFormatException dfe) {
                throw new RuntimeException(dfe);
            }
        }

        try {
            // Closing a ByteArrayOutputStream has no effect, but IOException is declared, so it is
            // wrapped.
            outputSteam.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return outputSteam.toByteArray();
    }

    /**
     * Compresses bytes with a {@link Deflater} at best compression.
     *
     * @param in raw, uncompressed bytes.
     * @return deflated bytes.
     */
    private static final byte[] deflate(final byte[] in) {
        Deflater deflater = new Deflater();
        // Best compression trades speed for smaller blobs, which suits rows written once and read
        // many times.
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(in);
        // finish() marks the input as complete, so the loop below ends once all compressed output
        // has been drained.
        deflater.finish();

        ByteArrayOutputStream outputSteam = new ByteArrayOutputStream(in.length);
        final byte[] inflateBuffer = new byte[1024];

        // Each pass writes at most 1024 bytes; for example, 2500 bytes of output take three passes
        // of 1024, 1024 and 452.
        while (!deflater.finished()) {
            int inflatedSize = deflater.deflate(inflateBuffer);
            outputSteam.write(inflateBuffer, 0, inflatedSize);
        }
        try {
            // As in inflate, a close that cannot fail is wrapped only because IOException is
            // declared.
            outputSteam.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return outputSteam.toByteArray();
    }
}
