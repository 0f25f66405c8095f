/*
 * Builds a batch export table off the FX thread and writes it to one file. Each readable file
 * becomes one or more CompoundTableModel instances. The compound columns are gathered from all
 * models, filtered by the included and excluded compound sets and sorted by name. Cell texts and
 * cell colors are assembled as parallel row lists, and write streams them to the target,
 * transposing on the fly when asked. Progress advances once per file over files.length + 1 steps,
 * leaving the last step for building and writing. Cancellation is checked between files, and a
 * cancelled run returns before any table is built or written.
 */
package bratenia.ccma.export.table;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.CompoundInfoColumn;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.ExportType;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SpectrumInfoColumn;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.ExcelWriter;
import bratenia.utils.persist.TableWriter;
import bratenia.utils.persist.TableWriter.TabularFormat;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * Writes the profile data of a batch export: one table with a row for each exported profile
 * (spectrum file, or each of its metaprofiles) and a column for each compound, holding the value
 * the export type asks for. Spectrum info columns and compound info rows are added as chosen; the
 * table is transposed when the settings say so.
 */
public final class TableExporter {

    /**
     * No instances; every member is static.
     */
    private TableExporter() {
    }

    /**
     * Exports the files of the settings into the target file. Runs off the FX thread.
     *
     * @return the export files that could not be read, or null when the target file could not be
     *         written
     */
    public static ImmutableSet<Path> export(final BatchExportSettings settings, final ProgressHandle progress) {
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(progress);
        FxThread.assertThread(false);

        final ExportType type = settings.getExportType();
        final Path[] files = settings.getExportFiles();
        final ImmutableSet.Builder<Path> failures = ImmutableSet.builder();
        final List<CompoundTableModel> models = Lists.newArrayList();

        // Read every file into one model per exported metaprofile.
        for (int i = 0; i < files.length && !progress.getCancelHandler().isCancelled(); i++) {
            final Path file = files[i];
            try {
                // A null result counts as a failure, the same as a thrown RuntimeException; in
                // both cases the file is reported and the loop goes on with the next file.
                final CnxFile cnx = CnxFiles.readCnx(file);
                if (cnx == null) {
                    failures.add(file);
                } else {
                    // With all metaprofiles exported, a file yields one model per metaprofile with
                    // its list index; otherwise it yields only its main metaprofile, at index 0.
                    final List<MetaProfile> profiles = settings.getExportAllMetaprofiles()
                            ? cnx.getMetaprofiles() : Lists.newArrayList(cnx.getMetaprofile());
                    for (int index = 0; index < profiles.size(); index++) {
                        models.add(new CompoundTableModel(file, type, settings.getZeroHandling(),
                                new Spectrum2(cnx.getSpectrum()), profiles.get(index), index));
                    }
                }
            } catch (final RuntimeException e) {
                Log.logObjectWithThrowable("ERROR: could not export " + file, e);
                failures.add(file);
            }
            // Example: with 3 files, progress reads 0.25, 0.5 and 0.75 after the files, and the
            // final quarter covers building and writing, which ends at 1.0.
            progress.getProgressSource().setProgress((i + 1) / (double) (files.length + 1));
        }
        // Checked again because the loop may have stopped early; a cancelled export writes nothing
        // and returns the failures seen so far.
        if (progress.getCancelHandler().isCancelled()) {
            return failures.build();
        }

        final CompoundInfoCache info = new CompoundInfoCache(models, null);
        final List<UUID> compounds = chooseCompounds(settings, models, info);
        final List<List<String>> cells = Lists.newArrayList();
        final List<List<Color>> colors = Lists.newArrayList();
        // cells and colors are filled in place, row for row, so colors.get(r).get(c) is the color
        // of cells.get(r).get(c).
        buildTable(settings, models, compounds, info, cells, colors);

        final boolean written = write(settings.getTargetFile(), type, settings.getTransposeOutput(), cells, colors);
        progress.getProgressSource().setProgress(1.0);
        // A null result tells the caller the write failed, which is distinct from an empty set,
        // where every file was read.
        return written ? failures.build() : null;
    }

    /**
     * The compounds found in any model that pass the compound set filter and are not in the
     * excluded set, ordered by name.
     */
    private static List<UUID> chooseCompounds(final BatchExportSettings settings, final List<CompoundTableModel> models,
            final CompoundInfoCache info) {
        // A null set id means no filter on that side: loadSet returns null and the matching test
        // then passes every compound.
        final CompoundSet included = loadSet(settings.getCompoundSetId());
        final CompoundSet excluded = loadSet(settings.getExcludeCompoundSetId());
        // The LinkedHashMap keeps the first Compound seen for each UUID; later models with the
        // same UUID do not replace it.
        final Map<UUID, Compound> found = new LinkedHashMap<>();
        for (final CompoundTableModel model : models) {
            for (final UUID uuid : model.getUuids()) {
                if (!found.containsKey(uuid)) {
                    found.put(uuid, model.getCompound(uuid));
                }
            }
        }
        final List<UUID> result = new ArrayList<>();
        for (final Map.Entry<UUID, Compound> entry : found.entrySet()) {
            final Compound compound = entry.getValue();
            if ((included == null || included.matches(compound)) && (excluded == null || !excluded.matches(compound))) {
                result.add(entry.getKey());
            }
        }
        // List.sort is stable, so compounds whose names tie stay in the order they were first
        // found.
        result.sort((a, b) -> info.getName(a).compareToIgnoreCase(info.getName(b)));
        return result;
    }

    private static CompoundSet loadSet(final UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return new FxSupplier<CompoundSet>() {
            @Override
            protected CompoundSet compute() {
                return LibraryDatabase.getInstance().loadCompoundSet(uuid);
            }
        }.evaluate();
    }

    /**
     * Lays the table out with profiles as rows: the export type and date lines, the header row,
     * a row for each chosen compound info column, then a row for each profile. Compound value
     * cells carry the compound's profile color.
     */
    private static void buildTable(final BatchExportSettings settings, final List<CompoundTableModel> models,
            final List<UUID> compounds, final CompoundInfoCache info,
            final List<List<String>> cells, final List<List<Color>> colors) {
        final List<SpectrumInfoColumn> specInfo = settings.getExtraSpecInfo();
        // Only the CONCENTRATIONS_STD export type asks the models for scaled values.
        final boolean scaled = settings.getExportType() == ExportType.CONCENTRATIONS_STD;

        final List<String> header = Lists.newArrayList(ProfilerMessages.exportPDataSampleCol$);
        for (final SpectrumInfoColumn column : specInfo) {
            header.add(column.getLabel());
        }
        for (final UUID uuid : compounds) {
            header.add(info.getName(uuid));
        }
        // The header row gets no colors: addRow fills a null color for each of its cells.
        addRow(cells, colors, header, null);

        for (final CompoundInfoColumn column : settings.getExtraCompInfo()) {
            final List<String> row = Lists.newArrayList(column.getLabel());
            // Blank cells under the spectrum info columns keep each annotation aligned with its
            // compound's header.
            for (int i = 0; i < specInfo.size(); i++) {
                row.add("");
            }
            for (final UUID uuid : compounds) {
                row.add(info.getAnnotation(uuid, column));
            }
            addRow(cells, colors, row, null);
        }

        // When all paths share a root, rows are named by relative path; otherwise each row is
        // named by its absolute path.
        final boolean common = FileUtils.hasCommonRoot(Lists.transform(models, CompoundTableModel::getPath));
        for (final CompoundTableModel model : models) {
            String name = common ? FileUtils.toRelativePath(model.getPath()).toString()
                    : model.getPath().toAbsolutePath().toString();
            if (settings.getExportAllMetaprofiles()) {
                // The model index is 0-based, so the first metaprofile of a.cnx is shown as "a.cnx
                // [1]".
                name = name + " [" + (model.getIndex() + 1) + "]";
            }
            final List<String> row = Lists.newArrayList(name);
            // The cast makes null a single uncolored element for the sample name cell.
            final List<Color> rowColors = Lists.newArrayList((Color) null);
            for (final SpectrumInfoColumn column : specInfo) {
                row.add(model.getProfileValue(column));
                rowColors.add(null);
            }
            for (final UUID uuid : compounds) {
                row.add(model.getValue(uuid, scaled));
                // Color.web parses the model's default value as a color string; only compound
                // value cells are colored.
                rowColors.add(Color.web(model.getDefaultValue(uuid)));
            }
            addRow(cells, colors, row, rowColors);
        }
    }

    /**
     * Pads the colors to the row's length so write can index both lists alike; a null rowColors
     * gives an all-null color row. A non-null rowColors must be at least as long as the row.
     */
    private static void addRow(final List<List<String>> cells, final List<List<Color>> colors, final List<String> row,
            final List<Color> rowColors) {
        cells.add(row);
        final List<Color> filled = Lists.newArrayList();
        for (int i = 0; i < row.size(); i++) {
            filled.add(rowColors == null ? null : rowColors.get(i));
        }
        colors.add(filled);
    }

    /**
     * Writes the lines in the format that the target file's extension names (XLSX, TSV or CSV).
     *
     * @return false when the file could not be written; a partly written file is deleted
     */
    private static boolean write(final Path target, final ExportType type, final boolean transpose,
            final List<List<String>> cells, final List<List<Color>> colors) {
        // XLSX is the fallback for any target that matches neither TSV nor CSV.
        TabularFormat format = TabularFormat.XLSX;
        if (FileType.TSV.matchesFile(target)) {
            format = TabularFormat.TSV;
        } else if (FileType.CSV.matchesFile(target)) {
            format = TabularFormat.CSV;
        }
        boolean success = false;
        try (OutputStream out = Files.newOutputStream(target);
             TableWriter writer = TableWriter.create(out, format, Prefs.getBoolean("platform.output.tabular.writebom"))) {
            // The type and date lines come before the table and are never transposed.
            writer.writeValues(ProfilerMessages.exportPDataTypeOutput$, type.getLabel());
            writer.writeValues(ProfilerMessages.exportPDataDateOutput$, new Date().toString());

            // Transposing swaps the loop bounds and the indices, and short rows are padded with
            // empty, uncolored cells. Example: 3 rows whose longest has 5 cells are written as 5
            // rows of 3 cells.
            final int rows = transpose ? width(cells) : cells.size();
            final int columns = transpose ? cells.size() : width(cells);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    final int row = transpose ? c : r;
                    final int column = transpose ? r : c;
                    final String text = column < cells.get(row).size() ? cells.get(row).get(column) : "";
                    final Color color = column < colors.get(row).size() ? colors.get(row).get(column) : null;
                    // Only the Excel writer takes a color; the text formats drop it.
                    if (writer instanceof ExcelWriter) {
                        ((ExcelWriter) writer).writeCell(text, color);
                    } else {
                        writer.addCell(text);
                    }
                }
                writer.newRow();
            }
            // Reached only after every row has been written.
            success = true;
        } catch (final IOException | RuntimeException e) {
            Log.logObjectWithThrowable("ERROR: unexpected problem exporting " + target, e);
        }
        // An exception while writing the rows leaves success false, and the partly written file is
        // removed.
        if (!success) {
            FileUtils.deleteQuietly(target);
        }
        return success;
    }

    /**
     * Length of the longest row, or 0 for an empty table.
     */
    private static int width(final List<List<String>> cells) {
        int result = 0;
        for (final List<String> row : cells) {
            result = Math.max(result, row.size());
        }
        return result;
    }
}
