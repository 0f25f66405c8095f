/*
 * Reads and writes bin definition text files, where each data line holds a label followed by a
 * lower and an upper bound. readBinDefinitions reads the file as UTF-8, one line at a time, and
 * turns each valid line into a Bin with a DoubleRange. It reports progress as the fraction of
 * bytes read, and it returns null rather than a partial list on cancellation, on a bad line, on
 * too many bins, on any exception, or when no bins are found. writeBinDefinitions writes header
 * comment lines, then one line per bin with both bounds given to five decimals. The two methods
 * share no state.
 */
package bratenia.ccma.binning;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.binning2.Bin;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.persist.TextWriter;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BinDefFileIO {
    ////////////////////////////////////////////////////////////////////////////////
    /// Public
    
    public static final List<Bin> readBinDefinitions(Path path, CancelCheck canc,
            ProgressListener plsn) {
        Preconditions.checkNotNull(path);
        canc = (canc != null) ? canc : CancelCheck.NEVER;
        plsn = (plsn != null) ? plsn : ProgressListener.NONE;
        
        List<Bin> bins = Lists.newArrayList();
        
        try (
            InputStream inputStream = Files.newInputStream(path);
            InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            LineNumberReader lineReader = new LineNumberReader(streamReader);
        ) {
            boolean firstLine = true;
            
            final long totalBytes = Files.size(path);
            String line;
            // The lazy label group lets the label hold spaces, because only the last two
            // whitespace-free tokens become the bounds. For example, "Peak A 1.5 2.0" gives the
            // label "Peak A", 1.5 and 2.0. The match runs on the trimmed line, so the anchors
            // ignore padding at either end.
            Matcher lineMtchr = Pattern.compile("(.+?)\\s++([^\\s]++)\\s++([^\\s]++)$").matcher("");
            for (line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
                // remove UTF-8 BOM from beginning of file so it won't trip up regex
                if (lineReader.getLineNumber() == 1) { // only on the first line, obviously
                    line = line.replaceFirst("^\ufeff?(.*)", "$1");
                }
                
                // Cancellation is checked before each line is parsed, and it discards every bin
                // read so far instead of returning them.
                if (canc.isCancelled()) {
                    bins = null;
                    break;
                }
                if (bins.size() >= 100010) {
                    Log.logFormat("WARNING: file contains more than %d bins.\n", 100010);
                    bins = null;
                    break;
                }
                
                // fraction read so far, from the bytes left in the stream vs the total size of the file:
                plsn.setProgress((double) (totalBytes - inputStream.available()) / totalBytes);
                
                line = line.trim();
                if (line.isEmpty() || line.startsWith("//")) { continue; } // skip comment/empty lines
                
                lineMtchr.reset(line);
                
                boolean lineParsed = lineMtchr.matches();
                String label = (lineParsed) ? lineMtchr.group(1) : null;
                Double lower = (lineParsed) ? parseDoubleOrNull(lineMtchr.group(2)) : null;
                Double upper = (lineParsed) ? parseDoubleOrNull(lineMtchr.group(3)) : null;
                
                // A match still fails unless the label is non-blank and at most 100 characters
                // long and both bound tokens are accepted by Double.parseDouble.
                lineParsed = lineParsed && (!StringUtils2.isBlank(label) && label.length() <= 100)
                    && (lower != null && upper != null);
                
                if (lineParsed) {
                    bins.add(new Bin(label, new DoubleRange(lower, upper)));
                }
                else if (!firstLine || !bins.isEmpty()) { // allow for header-line but nothing else
                    bins = null;
                    Log.logFormat("ERROR: invalid bin definition at line %d in file: %s\n",
                        lineReader.getLineNumber(), path
                    );
                    break;
                }
                else { firstLine = false; } // ignore a line of text at the top
            }
        }
        catch (final Exception ex) {
            bins = null;
            Log.logObjectWithThrowable("ERROR: error encountered reading file: " + path, ex);
        }
        // An empty list is turned into null, so a non-null result always holds at least one bin.
        if (bins != null && bins.isEmpty()) {
            bins = null;
            Log.logObject("ERROR: no bins read from file: " + path);
        }
        
        return bins;
    }
    
    public static final boolean writeBinDefinitions(Path path, List<Bin> bins, CancelCheck canc,
            ProgressListener plsn) {
        // Cancelling stops the loop after the current bin, so the file keeps only the bins written
        // so far, and success stays true. Only an IOException sets it to false.
        boolean success = true;
        canc = (canc != null) ? canc : CancelCheck.NEVER;
        plsn = (plsn != null) ? plsn : ProgressListener.NONE;

        try (
            OutputStream outputStream = Files.newOutputStream(path);
            TextWriter writer = TextWriter.create(outputStream);
        ) {
            final DateFormat dateFormat = new SimpleDateFormat(CommonMessages.binningFilesDateFormat$);
            writer.writeLine(CommonMessages.printf(CommonMessages.binDefFileCommentLine1$, dateFormat.format(new Date())));
            writer.writeLine(CommonMessages.binDefFileCommentLine2$);
            writer.writeLine(CommonMessages.binDefFileCommentLine3$);
            writer.writeLine(CommonMessages.binDefFileCommentLine4$);
            writer.writeLine(CommonMessages.binDefFileCommentLine5$);
            writer.endLine();

            // DecimalFormat uses root-locale symbols and no grouping, so the output matches what
            // Double.parseDouble accepts on reading.
            final DecimalFormat numFmt = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // Both fraction-digit limits are pinned at five, so 1.5 is written as "1.50000" and
            // 2.123456 is rounded to "2.12346".
            numFmt.setMinimumFractionDigits(5);
            numFmt.setMaximumFractionDigits(5);
            
            ProgressCounter pcntr = new ProgressCounter(plsn, bins.size());
            for (final Bin bin : bins) {
                if (canc.isCancelled()) { break; }
                
                writer.writeField(bin.getLabel());
                
                DoubleRange range = bin.getRange();
                writer.writeField(numFmt.format(range.lowerValue()));
                writer.writeField(numFmt.format(range.upperValue()));
                writer.endLine();
                
                pcntr.increment();
            }
        }
        catch (final IOException ex) {
            success = false;
            Log.logObjectWithThrowable("ERROR: error writing bin definition file: " + path, ex);
        }

        return success;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Private
    
    private static Double parseDoubleOrNull(String str) {
        // Returns null instead of throwing when the text is not a valid double. This lets the
        // caller treat a bad bound like a missing one.
        Preconditions.checkNotNull(str);
        
        Double result = null;
        try { result = Double.parseDouble(str); }
        catch (final NumberFormatException ex) { result = null; }
        
        return result;
    }

}
