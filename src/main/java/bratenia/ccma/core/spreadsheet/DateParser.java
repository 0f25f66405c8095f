package bratenia.ccma.core.spreadsheet;

import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Utility class used to parse sample measurement information out of an Excel file
 */
public class DateParser {

    /**
     * The text that stands in a spreadsheet cell for a value that is not known.
     */
    public static final String UNKNOWN_STRING = "N/A";

    /**
     * Parses the pH measurements of all samples listed below the first header row that contains both a name and a pH
     * column.
     *
     * @param aSumFile          The file to parse
     * @param aCancelCheck      An object used to check if a cancellation has been requested
     * @param aProgressListener An object to report progress to
     * @return A map of pH measurements by sample name
     */
    public static final Map<String, PhMeasurement> parse( final Path aSumFile,
                                                          final CancelCheck aCancelCheck,
                                                          final ProgressListener aProgressListener ) {
        Preconditions.checkNotNull(aSumFile);

        final CancelCheck myCancelCheck = aCancelCheck == null ? CancelCheck.NEVER : aCancelCheck;
        ProgressListener p = aProgressListener == null ? ProgressListener.NONE : aProgressListener;

        Map<String, PhMeasurement> pHMap = new HashMap<>();


        try {
            // The workbook is read as XLSX through XSSFWorkbook, so other spreadsheet formats fail
            // here and give an empty map.
            InputStream is = Files.newInputStream(aSumFile);
            XSSFWorkbook workbook = new XSSFWorkbook(is);


            //Default column positions
            int nameColInd = -1; //Name column index
            int pHColInd = -1; //pH column index
            int uncColInd = -1; //uncertainty column index

            //Boolean init
            boolean found = false; //both required columns have been found
            boolean havePH = false; //pH has been found
            boolean haveName = false; //name has been found
            boolean haveUncertainty = false; //uncertainty has been found


            int headerRowInd = 0;
            int sheetIndex = -1;
            int cellIndex;

            //Search for header row
            outer_loop:
            for (Sheet sheet : workbook) {
                sheetIndex++;
                int rowIndex = 0;
                for (Row row : sheet) {
                    cellIndex = 0;
                    // cellIndex is taken from each cell's own column index, so missing cells
                    // earlier in the row do not shift it.
                    for (Cell cell : row) {
                        cellIndex = cell.getColumnIndex();

                        //Search for the data columns
                        if (cell.getCellType() == CellType.STRING) {
                            // Header matching ignores case but needs the exact text, so
                            // surrounding spaces stop a match.
                            String cellVal = cell.getStringCellValue().toLowerCase();
                            switch (cellVal) {
                                case "ph":
                                    havePH = true;
                                    pHColInd = cellIndex;
                                    break;
                                case "name":
                                case "sample":
                                case "filename":
                                    haveName = true;
                                    nameColInd = cellIndex;
                                    break;
                                case "∆ph":
                                case "∆ ph":
                                case "ph uncertainty":
                                case "+/- ph":
                                case "± ph":
                                    haveUncertainty = true;
                                    uncColInd = cellIndex;
                                    break;
                                default:
                                    break;
                            }
                        }
                        cellIndex++;
                    }
                    //Check if all required columns are found
                    if (!haveName || !havePH) {
                        havePH = false;
                        haveName = false;
                        haveUncertainty = false;

                        pHColInd = -1;
                        nameColInd = -1;
                        uncColInd = -1;
                    } else {
                        found = true;
                        // rowIndex counts iterated rows, not sheet row numbers, so it matches the
                        // header's row number only when no earlier rows are missing.
                        headerRowInd = rowIndex;
                        break outer_loop;
                    }
                    rowIndex++;
                }
            }

            Log.logObject("search was successful=" + found);
            if (!found) {
                Log.logObject("search was unsuccesfull");
                workbook.close();
                return pHMap;

            }

            double pH;
            XSSFSheet datatypeSheet = workbook.getSheetAt(sheetIndex);
            for (int i = headerRowInd + 1; i <= datatypeSheet.getLastRowNum(); i++) {

                Row currentRow = datatypeSheet.getRow(i);
                if (currentRow == null) {
                    continue;
                }
                //Samplename
                Cell currentCell = currentRow.getCell(nameColInd);
                if (currentCell != null && currentCell.getCellType() == CellType.STRING) {
                    String name = currentCell.getStringCellValue();

                    //pH value
                    Cell pHCell = currentRow.getCell(pHColInd);
                    if (pHCell != null && pHCell.getCellType() == CellType.NUMERIC) {
                        pH = pHCell.getNumericCellValue();


                        // pH values outside the PhValue range drop the row instead of being
                        // clamped.
                        if (pH > PhValue.MAXIMUM.getValue() || pH < PhValue.MINIMUM.getValue()) {
                            continue;
                        }
                        //Uncertainty
                        final Double pHNoise;
                        if (haveUncertainty) {
                            Cell noiseCell = currentRow.getCell(uncColInd);
                            // When an uncertainty column exists, a row without a numeric
                            // uncertainty is skipped entirely rather than stored without noise.
                            if (noiseCell == null || noiseCell.getCellType() != CellType.NUMERIC) {
                                continue;
                            }
                            pHNoise = noiseCell.getNumericCellValue();

                        } else {
                            pHNoise = null;
                        }
                        // A repeated sample name keeps the value from the lowest row in the sheet,
                        // since later rows overwrite earlier ones.
                        pHMap.put(name, new PhMeasurement(new PhValue(pH), pHNoise));
                    }
                }


            }


            workbook.close();
        } catch (Exception e1) {
            // Any read error discards rows already parsed, so the caller gets either a complete
            // result or an empty map.
            pHMap = new HashMap<>();
            Log.logObjectWithThrowable("ERROR: error encountered reading file: " + aSumFile, e1);
        }

        if (pHMap != null && pHMap.isEmpty()) {
            Log.logObject("ERROR: no pH information could be extracted from file: " + aSumFile);
        }
        return pHMap;
    }


}
