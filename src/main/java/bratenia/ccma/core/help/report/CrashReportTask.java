package bratenia.ccma.core.help.report;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Startup;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

/**
 * Writes the crash log of a graphics crash, and sends a crash log of an earlier run to support: the user's mail
 * program opens with a message to the support address that holds the log, after which the log is deleted.
 */
public final class CrashReportTask extends BackgroundTask {

    /** Mail programs refuse overlong mailto addresses, so the log in the message is cut to this many characters. */
    private static final int MAX_MAIL_LOG = 20000;

    private final Path crashLog;

    public CrashReportTask(final Path crashLog) {
        super(false, false);
        Preconditions.checkNotNull(crashLog);
        this.crashLog = crashLog;
    }

    /**
     * Writes the crash log: the time, the version, the application's log so far and the stacks of all threads.
     */
    public static void writeReport(final Path crashLog) {
        final StringBuilder report = new StringBuilder();
        report.append("Crash report: ").append(new Date()).append(FileUtils.LINE_SEPARATOR);
        report.append(BuildInfo.getFullDescription()).append(", build ").append(BuildInfo.getBuildNumber())
              .append(FileUtils.LINE_SEPARATOR).append(FileUtils.LINE_SEPARATOR);
        report.append(Startup.getOutput()).append(FileUtils.LINE_SEPARATOR);
        // Includes the calling thread; each stack is taken when this call runs.
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            report.append("Thread ").append(entry.getKey().getName()).append(" (").append(entry.getKey().getState())
                  .append(")").append(FileUtils.LINE_SEPARATOR);
            for (final StackTraceElement element : entry.getValue()) {
                report.append("\tat ").append(element).append(FileUtils.LINE_SEPARATOR);
            }
        }
        // A failure to write is only logged, so writeReport never throws an IOException to the
        // crashing code.
        try {
            FileUtils.writeFile(crashLog, StandardCharsets.UTF_8, report.toString());
        } catch (IOException ex) {
            Log.logObjectWithThrowable("Unable to write the crash log " + crashLog, ex);
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            // Long.MAX_VALUE lifts the read limit, so the whole file is read and only then cut to
            // MAX_MAIL_LOG characters. The cut counts characters before encoding.
            final String log = StringUtils2.truncate(FileUtils.readString(crashLog, StandardCharsets.UTF_8, Long.MAX_VALUE),
                                                     MAX_MAIL_LOG, true);
            final String subject = BuildInfo.getMarketingName() + " crash report";
            final URI mail = URI.create("mailto:" + BuildInfo.getSupportEmail()
                                        + "?subject=" + encode(subject) + "&body=" + encode(log));
            DesktopUtils.mailTo(mail);
            // The log is deleted only after reading and mailing succeeded; on an IOException it
            // stays for the next run to send.
            Files.deleteIfExists(crashLog);
        } catch (IOException ex) {
            Log.logObjectWithThrowable("Unable to send the crash log " + crashLog, ex);
        }
    }

    /**
     * Encodes text for a mailto query. URLEncoder does form encoding, where a space becomes "+",
     * which a mailto URI does not read as a space; a literal "+" is already "%2B", so the replace
     * touches only spaces. Example: "crash report" gives "crash+report", then "crash%20report".
     */
    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
