/*
 * Exports the profiler's compound table to an XLSX, CSV or TSV file as a background task. run
 * takes the model lock, checks the save license, asks for a path and confirms any overwrite, then
 * shows a progress dialog and calls exportTable. exportTable snapshots the table rows and visible
 * columns on the FX thread and wraps each column in an ExportColumn, which renders cell text
 * through that column's own cell factory. writeTable chooses the format from the file extension
 * and writes a header row, then one row per compound, colouring the colour column in Excel output.
 * The finally block closes the progress dialog and releases the lock however run ends.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.app.cells.CompoundCell;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.ExcelWriter;
import bratenia.utils.persist.TableWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;

public final class ExportCompoundTableTask extends BackgroundTask {

    /**
     * Window that supplies the model, stage, directories and compound table; set once in the
     * constructor.
     */
    private final ProfilerWindow app;

    public ExportCompoundTableTask(final ProfilerWindow context) {
        super(false, false);
        Preconditions.checkNotNull(context);

        this.app = context;
    }

    @Override
    public void run() {
        super.run();

        final OverlaySettings model = this.app.getModel();
        final ProfilerDocumentWindow stage = this.app.getStage();
        // Starts as ProgressHandle.EMPTY so the finally block can call close even when no dialog
        // was ever created, for example after a cancel.
        ProgressHandle progress = ProgressHandle.EMPTY;
        // The class name is the lock owner key, and the same string has to be passed to
        // releaseLock in the finally block.
        final String lockOwner = this.getClass().getName();

        try {
            // The lock is taken before any dialog is shown, so the finally block releases it even
            // if a dialog or the export throws.
            model.requestLock(lockOwner);

            // Ensure this feature is available to the user by checking the profiler license.
            if (!Activation.getInstance().isProfilerSave()) {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(stage);
                this.setCancelled(true);
            }

            // Only ask for an output file if the task hasn't been cancelled.
            Path outputFile = null;
            // chooseOutputPath marks the task cancelled itself and returns null when the chooser
            // is dismissed.
            if (!this.isCancelled()) outputFile = this.chooseOutputPath();

            if (outputFile != null) {
                // Declining to overwrite an existing file cancels the task, so the export below is
                // skipped.
                if (!FileUtils.confirmOverwrite(outputFile, stage)) {
                    this.setCancelled(true);
                }
            }

            if (!this.isCancelled() && (outputFile != null)) {
                // Instantiate progress dialog.
                progress = ProgressHandle.create(
                        ProfilerMessages.exportCompoundTableDelayDialogText$, stage,
                        ProgressHandle.CancelMode.CANCEL, false);

                // Do the actual export.
                assert !model.getCompoundModel().isUpdating();
                // This runs on the task's thread, and every access to the table inside goes
                // through FxSupplier or FxThread.
                final boolean result = this.exportTable(outputFile);

                // A failure after a cancel shows no warning. Otherwise the progress dialog is
                // closed before the warning appears, and the finally block closes it a second
                // time.
                if (!result && !this.isCancelled()) {
                    progress.close();
                    MessageDialog.showMessage(stage,
                            ProfilerMessages.exportCompTableFailureDialogText$,
                            ProfilerMessages.exportCompTableFailureDialogTitle$,
                            MessageDialog.warningIcon, true);
                }
            }
        }
        finally {
            progress.close();
            model.releaseLock(lockOwner);
        }
    }

    /**
     * The initial path is the document's own path when its location is read-only. Otherwise it is
     * the document's file name inside the window's current directory. Either way it is given the
     * XLSX extension.
     */
    private Path chooseOutputPath() {
        final DocumentState.DocumentLocation location = this.app.getModel().getDocumentLocation();
        Path locPath = null;

        if (location.isReadOnly()) {
            locPath = location.getPath();
        } else {
            final Path fileName = FileUtils.getFileName(location.getPath());
            locPath = this.app.getDirectories().getDirectory().resolve(fileName);
        }

        locPath = FileUtils.withExtension(locPath, FileType.XLSX.getExtension(), FileType.CNX.getExtension());
        final FileDialog chooser = new FileDialog(this.app.getDirectories());
        chooser.setInitialPath(locPath);
        // The selected filter does not set the output format; writeTable picks the format from the
        // chosen file's extension.
        chooser.getFilters().setAll(
                FileDialog.xlsxFilter,
                FileDialog.csvFilter,
                FileDialog.tsvFilter);
        chooser.setSelectedFilter(FileDialog.xlsxFilter);
        chooser.setTitle(ProfilerMessages.exportCompoundTableFCDialogTitle$);

        final Path outputFile = chooser.chooseSaveFile(this.app.getStage());

        if (outputFile == null) {
            // Canceled
            this.setCancelled(true);
        }

        return outputFile;
    }

    /**
     * Returns false when the table has no rows or no visible columns, or when writeTable reports a
     * failure.
     */
    private boolean exportTable(final Path outputFile) {
        Preconditions.checkNotNull(outputFile);

        boolean success = true;

        // Copy the table items and the visible columns.
        final List<BaseCompound> items = new FxSupplier<List<BaseCompound>>() {

            @Override
            public List<BaseCompound> compute() {
                return ImmutableList.copyOf(ExportCompoundTableTask.this.app.getCompoundTable().getItems());
            }

        }.evaluate();
        // Only visible columns are kept, in their current table order, and they define both the
        // header and the cell order of every row.
        final List<TableColumn<BaseCompound, ?>> columns = new FxSupplier<List<TableColumn<BaseCompound, ?>>>() {

            @SuppressWarnings("unchecked")
            @Override
            public List<TableColumn<BaseCompound, ?>> compute() {
                return ImmutableList.copyOf(Collections2.filter(
                        ExportCompoundTableTask.this.app.getCompoundTable().getColumns(),
                        column -> column.isVisible()));
            }

        }.evaluate();

        // Stopping here on empty input keeps writeTable's checkArgument preconditions from
        // throwing.
        if ((items.size() == 0) || (columns.size() == 0)) {
            Log.logObject("ERROR: no table data available to export");
            success = false;
        } else {
            // Prepare one export column per visible table column.
            final List<ExportColumn<?>> exportColumns = new FxSupplier<List<ExportColumn<?>>>() {

                @Override
                protected List<ExportColumn<?>> compute() {
                    final List<ExportColumn<?>> cols =
                            Lists.transform(columns, (column) -> new ExportColumn<>(column));
                    return ImmutableList.copyOf(cols);
                }

            }.evaluate();

            // The finally block detaches and disposes every export column on the FX thread, even
            // if writeTable throws.
            try {
                success = this.writeTable(outputFile, exportColumns, items);
            }
            finally {
                FxThread.runNowOrWait(() -> {
                    for (final ExportColumn column : exportColumns) {
                        column.dispose();
                    }
                });
            }
        }

        return success;
    }

    /**
     * Writes the header row and then one row per item, in item order. It returns false only when
     * an IOException is caught; other exceptions propagate to the caller.
     */
    private boolean writeTable(final Path outputFile,
                               final List<ExportColumn<?>> columns,
                               final List<BaseCompound> items) {
        Preconditions.checkNotNull(outputFile);
        Preconditions.checkArgument(!columns.isEmpty());
        Preconditions.checkArgument(!items.isEmpty());

        // Prepare the export format.
        boolean success = true;
        TableWriter.TabularFormat format = TableWriter.TabularFormat.XLSX;

        // An extension that matches none of these three keeps the XLSX default; for example,
        // out.tsv gives TSV and out.txt gives XLSX.
        if (FileType.XLSX.matchesFile(outputFile)) {
            format = TableWriter.TabularFormat.XLSX;
        } else if (FileType.TSV.matchesFile(outputFile)) {
            format = TableWriter.TabularFormat.TSV;
        } else if (FileType.CSV.matchesFile(outputFile)) {
            format = TableWriter.TabularFormat.CSV;
        }

        // try-with-resources closes the writer and then the stream. An IOException from opening,
        // writing or closing is logged and becomes a false result.
        try (OutputStream outgoing = Files.newOutputStream(outputFile);
             TableWriter writer = TableWriter.create(
                     outgoing, format, Prefs.getBoolean("platform.output.tabular.writebom"))) {
            // Put the header row into the file.
            final String[] headers = this.buildRowValues(null, columns);
            writer.writeValues(headers);

            // Find out which column stores the color hex string, if it's included in the export table.
            final int colorColumn = new FxSupplier<Integer>() {

                @Override
                protected Integer compute() {
                    int colorColumn = -1;
                    for (int col = 0; col < columns.size(); col++) {
                        if (columns.get(col).getCellText(null).equals(
                                ComparisonColumn.COLOR.getTitle(false))) {
                            colorColumn = col;
                        }
                    }

                    return colorColumn;
                }

            }.evaluate();

            // Export all rows as text, replacing the color hex string code with rendered color swatch.
            int itemNumber = 1;
            // The resize happens after row min(9, size). With 20 items it happens after the 9th
            // row; with 4 items it happens after the 4th, so short tables are still sized.
            final int measureSwimlaneAt = Math.min(9, items.size());
            // Column tracking starts before the first data row and ends in the resize step below;
            // only Excel output does either.
            if (writer instanceof ExcelWriter) {
                ((ExcelWriter)writer).trackColumn(-1);
            }

            for (final BaseCompound item : items) {
                final String[] values = this.buildRowValues(item, columns);

                for (int col = 0; col < values.length; col++) {
                    // If this column should display color, use ExcelWriter's cell color functionality.
                    if ((col == colorColumn) && (writer instanceof ExcelWriter)) {
                        // Convert hex string to JavaFX Color.
                        final String hex = values[col];
                        Color color = null;

                        if (!StringUtils2.isBlank(hex)) {
                            // This is a Hexcolor
                            color = Color.web("#" + hex);
                        }

                        ((ExcelWriter)writer).writeCell(values[col], color);
                    } else {
                        // Write the value as a regular string.
                        writer.addCell(values[col]);
                    }
                }

                // After the ninth row, measure the content and auto-resize the columns.
                if ((itemNumber == measureSwimlaneAt) && (writer instanceof ExcelWriter)) {
                    // Each exported column gets setColumnWidth(col, -1), once, at the measuring
                    // row.
                    for (int col = 0; col < columns.size(); col++) {
                        ((ExcelWriter)writer).setColumnWidth(col, -1);
                    }

                    ((ExcelWriter)writer).untrackColumn(-1);
                }

                // Complete the row.
                itemNumber++;
                // itemNumber is increased before newRow, so on the next pass it equals the 1-based
                // number of the row being written.
                writer.newRow();
            }

        } catch (final IOException e) {
            Log.logObjectWithThrowable("ERROR while exporting table:", e);
            success = false;
        }

        return success;
    }

    // Obtain and lay out formatted text of all cells in a row.
    private String[] buildRowValues(final BaseCompound item, final Iterable<ExportColumn<?>> columns) {
        // All cell texts of one row are read in a single FX-thread call, in column order; a null
        // item yields the header texts.
        return new FxSupplier<String[]>() {

            @Override
            public String[] compute() {
                final List<String> values = new ArrayList<>();
                for (final ExportColumn column : columns) {
                    values.add(column.getCellText(item));
                }

                return values.toArray(new String[0]);
            }

        }.evaluate();
    }

    // Exports the text version of a cell from a column for a row.
    // The getCellText method will return the header value if given a null item.
    private static class ExportColumn<T> {

        /**
         * The cell comes from the column's own cell factory, so the exported text is what that
         * column's cell displays.
         */
        private final CompoundCell<T> cellFactory;
        /**
         * A separate row object that the cell is attached to; getCellText puts the current
         * compound into it before each render.
         */
        private final bratenia.ccma.g.ui.cell.CompoundCell cellRow;

        /**
         * Must run on the FX thread. The casts require the column's table to be an AbstractTable
         * and its cell factory to produce a CompoundCell.
         */
        public ExportColumn(final TableColumn<BaseCompound, T> column) {
            Preconditions.checkNotNull(column);
            FxThread.assertThread(true);

            // "Install" the column and one row to render cells.
            final AbstractTable tableView = (AbstractTable)column.getTableView();
            this.cellFactory = (CompoundCell<T>)column.getCellFactory().call(column);
            this.cellRow = new bratenia.ccma.g.ui.cell.CompoundCell((ProfilerWindow)tableView.getWindow());

            this.cellFactory.markEditing();
            this.cellFactory.updateTableView(tableView);
            this.cellFactory.updateTableColumn(column);
            this.cellFactory.updateTableRow(this.cellRow);
        }

        // Detach the cell from the table and release the row.
        public void dispose() {
            // Detaches in the reverse order of attaching, then disposes the cell.
            this.cellFactory.updateTableRow(null);
            this.cellFactory.updateTableColumn(null);
            this.cellFactory.updateTableView(null);
            this.cellFactory.dispose();

            this.cellRow.dispose();
        }

        public String getCellText(final BaseCompound item) {
            FxThread.assertThread(true);

            final TableColumn column = this.cellFactory.getTableColumn();

            String text = null;

            if (item == null) {
                // Columns with empty header text fall back to their ColumnSpec user data, which
                // must be set.
                if (StringUtils2.isBlank(column.getText())) {
                    text = ((ColumnSpec)column.getUserData()).getTitle(true);
                } else {
                    text = column.getText();
                }
            } else {
                // Pass the compound down through the valueFactory->cellFactory->cellRow->cell chain.
                final TableColumn.CellDataFeatures<BaseCompound, T> features =
                        new TableColumn.CellDataFeatures(column.getTableView(), column, item);
                final ObservableValue<T> value = (ObservableValue<T>)column.getCellValueFactory().call(features);
                final T cellValue = value.getValue();
                // item is never null in this branch, so the second argument is always false.
                this.cellRow.setRowItem(item, item == null);

                // A null value is passed as an empty item, so the display text is whatever the
                // cell shows for an empty cell.
                this.cellFactory.updateItem(cellValue, (cellValue == null));
                text = this.cellFactory.getDisplayText();
            }

            return text;
        }

    }

}
