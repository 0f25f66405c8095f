/*
 * Builds an .xlsx workbook through POI's streaming SXSSF model and writes it to the given stream
 * on flush or close. Cells are appended left to right to the last row of the sheet that
 * selectSheet picked, and newRow or writeHeading start a row below it. Every write therefore
 * depends on the current sheet index and on each sheet already having at least one row. Styles are
 * created lazily and reused across cells: one shared default style, plus one style for each
 * distinct color.
 */
package bratenia.utils.persist;

import bratenia.utils.StringUtils2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Writes table output to an Excel workbook. Not thread-safe.
 */
public final class ExcelWriter extends TableWriter {
	/**
	 * Streaming workbook with a 20-row window: rows older than the newest 20 on a sheet are
	 * flushed out and can no longer be fetched, so writing only ever touches the last row.
	 */
	private final SXSSFWorkbook workbook;
	private final OutputStream output;
	/**
	 * Holds one style per distinct color, so repeated colors reuse a single style and font instead
	 * of creating one per cell.
	 */
	private final Map<Color, CellStyle> styleCache = new HashMap<>();
	/**
	 * Lazily built style with a default font, shared by every cell written without a color.
	 */
	private CellStyle currentStyle = null;
	/**
	 * Index of the sheet that every cell, row and column call acts on; starts at the first sheet.
	 */
	private int currentSheet = 0;

	public ExcelWriter(final OutputStream output, final int numSheets) throws UnsupportedEncodingException {
		super(new OutputStreamWriter(output, StandardCharsets.UTF_8.name()));
		this.output = output;
		workbook = new SXSSFWorkbook(20);
		// Each sheet gets row 0 up front because writeCell fetches the last row and expects it to
		// exist.
		for (int i = 0; i < numSheets; i++) {
			workbook.createSheet();
			workbook.getSheetAt(i).createRow(0);
		}
	}

	public ExcelWriter(final OutputStream output) throws UnsupportedEncodingException {
		super(new OutputStreamWriter(output, StandardCharsets.UTF_8.name()));
		this.output = output;
		workbook = new SXSSFWorkbook(20);
		workbook.createSheet().createRow(0);
	}

	public void selectSheet(final int i) {
		// The index is not checked here; an index with no sheet fails in getSheetAt on the next
		// call that uses it.
		currentSheet = i;
	}

	public void nameSheet(final int i, final String name) {
		workbook.setSheetName(i, name);
	}

	/**
	 * Writes everything to the current sheet only
	 */
	public void writeCell(final String text, final Color color) {
		final Sheet sheet = workbook.getSheetAt(currentSheet);
		final Row row = sheet.getRow(sheet.getLastRowNum());
		// getLastCellNum is -1 for a row with no cells and otherwise one past the last cell, so
		// the cell is appended: with cells 0 to 2 present it returns 3.
		final Cell cell = row.createCell(row.getLastCellNum() == -1 ? 0 : (int) row.getLastCellNum());
		// Blank text still creates an empty, unstyled cell, so it occupies a column.
		if (!StringUtils2.isBlank(text)) {
			try {
				// Text that parses as a double, such as "3.5", is stored as a number; anything
				// else throws and falls to the string path.
				cell.setCellValue(Double.parseDouble(text));
			} catch (Exception e) {
				// Literal _xHHHH_ sequences get an _x005F prefix because the file format reads
				// _xHHHH_ as an escaped character; "_x0041_" becomes "_x005F_x0041_" so the text
				// survives as written.
				cell.setCellValue(text.replaceAll("_x([0-9A-F]{4}_)", "_x005F_x$1"));
			}
			final CellStyle style;
			if (color == null) {
				if (currentStyle == null) {
					currentStyle = workbook.createCellStyle();
					final Font font = workbook.createFont();
					currentStyle.setFont(font);
				}
				style = currentStyle;
			} else {
				CellStyle cachedStyle = styleCache.get(color);
				if (cachedStyle == null) {
					cachedStyle = workbook.createCellStyle();
					final Font font = workbook.createFont();
					// JavaFX channels run from 0.0 to 1.0; scaling by 255 and casting gives one
					// byte each, so 1.0 becomes 255, stored as the byte -1 whose bits are 0xFF.
					byte[] rgb = { (byte) (color.getRed() * 255), (byte) (color.getGreen() * 255), (byte) (color.getBlue() * 255) };
					((XSSFFont) font).setColor(new XSSFColor(rgb, null));
					cachedStyle.setFont(font);
					styleCache.put(color, cachedStyle);
				}
				style = cachedStyle;
			}
			cell.setCellStyle(style);
		}
	}

	public void setColumnWidth(final int i, final int w) {
		// A column of -1 means the sheet default width and a width of -1 means auto-size, so both
		// together have no meaning.
		if (i == -1 && w == -1) {
			throw new IllegalArgumentException("Cannot set default col width to automatic!");
		}
		final Sheet sheet = workbook.getSheetAt(currentSheet);
		if (i == -1) {
			sheet.setDefaultColumnWidth(w);
		} else {
			if (w > 0) {
				// Widths are in 1/256 of a character, so w of 10 gives 2560.
				sheet.setColumnWidth(i, w * 256);
			} else if (w < 0) {
				// On a streaming sheet, auto-sizing works only for columns registered through
				// trackColumn beforehand.
				sheet.autoSizeColumn(i);
			} else {
				// A width of 0 for a specific column is rejected.
				throw new IllegalArgumentException();
			}
		}
	}

	public void trackColumn(final int col) {
		if (col < 0) {
			// A negative column tracks every column of the current sheet.
			workbook.getSheetAt(currentSheet).trackAllColumnsForAutoSizing();
		} else {
			workbook.getSheetAt(currentSheet).trackColumnForAutoSizing(col);
		}
	}

	public void untrackColumn(final int col) {
		if (col < 0) {
			workbook.getSheetAt(currentSheet).untrackAllColumnsForAutoSizing();
		} else {
			workbook.getSheetAt(currentSheet).untrackColumnForAutoSizing(col);
		}
	}

	//////////////////////////////////////////////////

	@Override
	public void newRow() {
		final Sheet sheet = workbook.getSheetAt(currentSheet);
		// Rows are only ever added after the last one, so writeCell's last-row lookup moves to the
		// new row.
		sheet.createRow(sheet.getLastRowNum() + 1);
	}

	@Override
	public void addCell(final String text) {
		writeCell(text, null);
	}

	@Override
	public void writeHeading(final String text) {
		final Sheet sheet = workbook.getSheetAt(currentSheet);
		final Row row = sheet.getRow(sheet.getLastRowNum());
		// A heading starts on a fresh row unless the current row is still empty.
		if (row.getLastCellNum() != -1) {
			newRow();
		}
		addCell(text);
		final int headingRow = sheet.getLastRowNum();
		// The heading cell is merged across the first eight columns, 0 through 7, of its row.
		sheet.addMergedRegion(new CellRangeAddress(headingRow, headingRow, 0, 7));
		// Moves past the heading so the cells that follow land on the next row.
		newRow();
	}

	@Override
	@SneakyThrows
	public void flush() {
		// The whole workbook goes to the raw stream before the inherited writer is flushed.
		workbook.write(output);
		super.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			// The workbook is closed even when writing it out fails.
			workbook.close();
		}
		super.close();
	}
}
