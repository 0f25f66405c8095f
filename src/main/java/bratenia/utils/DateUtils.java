package bratenia.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

/**
 * Reading dates written in the forms found in spectrum files, settings and user input, as milliseconds since the
 * epoch, and rounding them to days. Dates without a zone are taken in the local time zone.
 */
public final class DateUtils
{
    /** Date-time forms, tried in order. */
    private static final List<DateTimeFormatter> DATE_TIMES = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss", Locale.ROOT),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT),
            DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US),
            DateTimeFormatter.ofPattern("MMM d yyyy HH:mm:ss", Locale.US));

    /** Date-only forms, tried in order. */
    private static final List<DateTimeFormatter> DATES = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.BASIC_ISO_DATE,
            DateTimeFormatter.ofPattern("MMM d yyyy", Locale.US),
            DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US),
            DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US),
            DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US));

    private DateUtils()
    {
    }

    /**
     * Reads a date: an ISO instant or zoned date-time, one of the date-time or date forms above, the short or
     * medium date of the default locale, or a plain number of milliseconds since the epoch.
     *
     * @return the time in milliseconds since the epoch, or null if the text is no date
     */
    public static Long parseTimeMillis(final String text)
    {
        if (text == null || text.isBlank())
        {
            return null;
        }
        final String value = text.trim();
        // Ten or more digits are taken as epoch milliseconds before any date form. An eight-digit
        // basic ISO date therefore still reaches the date forms below.
        if (value.matches("-?\\d{10,}"))
        {
            return Long.valueOf(value);
        }
        try
        {
            // Texts with an offset or a zone are tried first, so they keep their own zone instead
            // of the local one.
            return Instant.parse(value).toEpochMilli();
        }
        catch (final DateTimeParseException ex)
        {
            // not an instant
        }
        try
        {
            return ZonedDateTime.parse(value).toInstant().toEpochMilli();
        }
        catch (final DateTimeParseException ex)
        {
            // not a zoned date-time
        }
        // Each form must consume the whole text. A date-only text therefore fails every form here
        // and falls through to the date forms. Within each list, the first form that parses wins.
        for (final DateTimeFormatter form : DATE_TIMES)
        {
            try
            {
                // A local time that a clock change skips is moved forward by atZone.
                return LocalDateTime.parse(value, form).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            catch (final DateTimeParseException ex)
            {
                // try the next form
            }
        }
        for (final DateTimeFormatter form : DATES)
        {
            try
            {
                return LocalDate.parse(value, form).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            catch (final DateTimeParseException ex)
            {
                // try the next form
            }
        }
        // These depend on the default locale and may not use all of the text, so they are tried
        // last.
        for (final int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM})
        {
            try
            {
                return DateFormat.getDateInstance(style).parse(value).getTime();
            }
            catch (final ParseException ex)
            {
                // try the next style
            }
        }
        return null;
    }

    /**
     * @return the first millisecond, in the local time zone, of the day that holds the given time
     */
    public static long toStartOfDay(final long timeMillis)
    {
        // atStartOfDay with the zone gives the first valid time of the day, which is not midnight
        // where a clock change skips midnight.
        return Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).toLocalDate()
                      .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
