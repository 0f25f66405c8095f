package bratenia.ccma.adjust.command;

import bratenia.ccma.controls.ShortcutTableView;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.text.Text;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * A command to display statistical data about the selected plot range.
 */
public class StatisticsReportCommand extends BackgroundTask {

    /**
     * The Session of the Plot who's range will be analyzed.
     */
    private final ChartContext session;

    /**
     * A Command to display statistical data about the selected plot range.
     * @param session The Session of the Plot who's range will be analyzed
     */
    public StatisticsReportCommand(ChartContext session) {
        super(false, false);
        Preconditions.checkNotNull(session);

        this.session = session;
    }

    /**
     * {@inheritDoc} <p>
     *     Calculates statistical data for the selected range.  Examines the detector samples values (Y values) within
     *     the selected range.  Performs the noise calculation from
     *     {@link PeakMath#computeResidualArea(Spectrum2, int) computeResidualArea(Spectrum2 spectrum, int regionSize)}
     *     using an initial region size of 256.
     *     </p>
     */
    @Override
    public void run() {
        super.run();

        // Lock the graph settings while the report is built and shown
        String region = getClass().getName();
        GraphSettings graph = session.getGraphSettings();
        Spectrum2 spectrum2 = graph.getSpectrum();
        double[] ptsCorrectedYValues = spectrum2.getYValues();
        // Locked only after the spectrum and its values have been read; the finally block at the
        // end releases it, but an exception thrown between here and the try would leave the lock
        // held.
        graph.lock(region);

        DocumentWindowTitle window = session.getDocumentWindowTitle();
        // The canvas's visible bounds are in the chart's data units, x in points.
        Rectangle2D visible = session.getGraphCanvas().getVisibleBounds();
        IntegerRange viewRange = new IntegerRange((int) Math.floor(visible.getMinX()), (int) Math.ceil(visible.getMaxX()));
        // Clamp the axis range to valid sample indices so the loops below never index past the
        // array; a view wider than the spectrum, such as 0..40000 on 32768 points, is cut to
        // 0..32767.
        viewRange = viewRange.intersect(new IntegerRange(0, ptsCorrectedYValues.length - 1));
        SummaryStatistics ptsStats = new SummaryStatistics();
        double siConversionFactor = spectrum2.getSiConversionFactor();
        double niConversionFactor = spectrum2.getNiConversionFactor();

        // The background is computed once in point units, then divided by the same conversion
        // factor as the samples so the signal-to-noise ratio stays unit-free.
        double estimatedBackground = 3.5 * PeakMath.computeResidualArea(spectrum2, 256);
        // No default branch, so a unit outside NI, PTS and SI leaves ptsStats empty and the
        // background in point units.
        switch (graph.getUnit()) {
            case NI: {
                viewRange.forEach(i -> ptsStats.addValue(ptsCorrectedYValues[i] / niConversionFactor));
                estimatedBackground /= niConversionFactor;
                break;
            }
            case PTS: {
                viewRange.forEach(i -> ptsStats.addValue(ptsCorrectedYValues[i]));
                break;
            }
            case SI: {
                viewRange.forEach(i -> ptsStats.addValue(ptsCorrectedYValues[i] / siConversionFactor));
                estimatedBackground /= siConversionFactor;
                break;
            }
        }

        // Setup the TableView to hold the statistical data
        ShortcutTableView<StatisticsEntry> tableView = new ShortcutTableView<StatisticsEntry>();
        TableColumn<StatisticsEntry, String> statisticNameCol = new TableColumn<StatisticsEntry, String>(ProfilerMessages.statisticColumnLabel$);
        TableColumn<StatisticsEntry, Double> statisticValueCol = new TableColumn<StatisticsEntry, Double>(ProfilerMessages.valueColumnLabel$);
        statisticNameCol.setCellValueFactory(new PropertyValueFactory<StatisticsEntry, String>("statName"));
        statisticValueCol.setCellValueFactory(new PropertyValueFactory<StatisticsEntry, Double>("value"));
        // Up to six fraction digits in the mantissa, so 0.000123456789 becomes "1.234568E-4".
        DecimalFormat decimalFormat = new DecimalFormat("0.######E0");

        // When the table contains a NaN entry, show the notANumberEntry constant from ProfilerMessages
        // When the table contains a value that is an Integer, show the value as an Integer
        // Otherwise, show the value using scientific notation
        statisticValueCol.setCellFactory(column -> new TableCell<StatisticsEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                }
                else if (item.isNaN()) {
                    setText(ProfilerMessages.notANumberEntry$);
                }
                else if (item.intValue() == item) {
                    setText(String.format("%d", item.intValue()));
                }
                else {
                    setText(decimalFormat.format(item));
                }
            }
        });
        tableView.getColumns().add(statisticNameCol);
        tableView.getColumns().add(statisticValueCol);
        // Maximum over the visible range divided by 3.5 times the residual area. If the range is
        // empty the maximum is NaN and the cell shows the not-a-number text.
        tableView.getItems().add(new StatisticsEntry(ProfilerMessages.signalToNoiseEntry$, ptsStats.getMax() / estimatedBackground));
        tableView.getItems().add(new StatisticsEntry(ProfilerMessages.noiseLevelEntry$, estimatedBackground));

        // Add the data from ptsStats to the TableView
        String[] stats = ptsStats.toString().split("\n");
        for (String stat : stats) {
            if (stat.contains(":")) {
                String[] s = stat.split(":");
                if (s.length == 2) {
                    tableView.getItems().add(new StatisticsEntry(s[0], Double.valueOf(s[1])));
                }
            }
        }

        // Size the columns and enable multiple cell selection
        autoSizeColumns(tableView);
        tableView.getSelectionModel().setCellSelectionEnabled(true);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Add keyboard shortcut to TableView so meta-C copies data to clipboard
        final KeyCodeCombination copyData = new KeyCodeCombination(KeyCode.C, KeyCombination.META_ANY);
        tableView.setOnKeyPressed(event -> {
            if (copyData.match(event)){
                copySelectionToClipboard(tableView);
            }
        });

        // Creates a context menu that copies data to clipboard
        final MenuItem copyDataToClipboard = new MenuItem(ProfilerMessages.copyOperationLabel$);
        copyDataToClipboard.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                copySelectionToClipboard(tableView);
            }
        });

        ColorPalettePopup contextMenu = new ColorPalettePopup();
        contextMenu.getItems().add(copyDataToClipboard);
        tableView.setContextMenu(contextMenu);

        try {
            // Show the tableView in a MessageDialog
            MessageDialog.showMessage(window, tableView, "Statistics Report", MessageDialog.infoIcon, false);
        }
        finally {
            // Release the graph settings
            graph.unlock(region);
        }
    }

    /**
     * Auto resize the columns of a TableView to contain all of the data without Strings being truncated
     * @param table The TableView to contain the data
     */
    public static void autoSizeColumns(TableView<?> table) {
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().stream().forEach( (column) -> {
            //  Minimal width = columnheader
            Text t = new Text( column.getText() );
            double max = t.getLayoutBounds().getWidth();
            for (int i = 0; i < table.getItems().size(); i++) {
                //cell must not be empty
                if (column.getCellData(i) != null) {
                    t = new Text(column.getCellData(i).toString());
                    double cellWidth = t.getLayoutBounds().getWidth();
                    if (cellWidth > max) {
                        max = cellWidth;
                    }
                }
            }
            // The 20 pixels of slack leave room for cell padding beyond the measured text width.
            column.setPrefWidth(max + 20.0f);
        });
    }

    /**
     * Helper method to copy the selected rows of a TableView to the clipboard as tab-separated text
     * @param table The TableView who's selection will be added to the clipboard
     */
    @SuppressWarnings("unchecked")
    public void copySelectionToClipboard(TableView<?> table) {

        final Set<Integer> rows = new TreeSet<>();
        for (final TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
            rows.add(tablePosition.getRow());
        }
        final StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        for (final Integer row : rows) {
            if (!firstRow) {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;
            for (final TableColumn<?, ?> column : table.getColumns()) {
                if (!firstCol) {
                    strb.append('\t');
                }
                firstCol = false;
                final Object cellData = column.getCellData(row);
                strb.append(cellData == null ? "" : cellData.toString());
            }
        }
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(strb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * StatisticsEntry is a POJO to hold a String and a Double
     */
    public class StatisticsEntry {
        private String name;
        private Double value;

        public StatisticsEntry(String name, double value) {
            this.name = name;
            this.value = value;
        }

        /** Read by the "statName" column's PropertyValueFactory. */
        public String getStatName() {
            return name;
        }

        /** Read by the "value" column's PropertyValueFactory. */
        public Double getValue() {
            return value;
        }
    }
}
