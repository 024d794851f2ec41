package com.zalvatix.market.internal.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses text with a fixed pattern, time zone and locale. The ParsePosition overloads signal
 * failure by returning null and setting the error index. The single-argument overloads signal
 * failure by throwing ParseException.
 */
public interface DateParser {

    /**
     * <p>
     * Parses a formatted date string according to the format.
     * Upon success, the ParsePosition index is updated to indicate how much of the source text was consumed.
     * Not all source text needs to be consumed. Upon parse failure, ParsePosition error index is updated to
     * the offset of the source text which does not match the supplied format.
     * </p>
     *
     * @param source A <code>String</code> whose beginning should be parsed.
     * @param pos A <code>ParsePosition</code> object with index and error
     *            index information as described above.
     * @return A <code>Date</code> parsed from the string. In case of
     *         error, returns null.
     */
    Date parse(String source, final ParsePosition pos);

    /**
     * <p>
     * Parses a formatted date string according to the format.
     * </p>
     *
     * @param source A <code>String</code> whose beginning should be parsed.
     * @return A <code>Date</code> parsed from the string.
     * @throws ParseException if parsing fails
     */
    Date parse(String source) throws ParseException;

    /* Accessors
       ========= */

    /**
     * <p>Returns the pattern used by this parser.</p>
     *
     * @return a <code>String</code> containing the pattern for this parser
     */
    String getPattern();

    /**
     * <p>Returns the time zone used by this parser.</p>
     *
     * @return the time zone used by this parser
     */
    TimeZone getTimeZone();

    /**
     * <p>Returns the locale used by this parser.</p>
     *
     * @return the locale used by this parser
     */
    Locale getLocale();

    /**
     * <p>Parses the given text as defined by the format pattern and returns a Date object.<p>
     *
     * @param source the String to parse, not null
     * @param pos  the position to parse from, updated to post-parse position
     * @return the parsed Date, null if parse failed, no update of position occurs
     *  in this case
     */
    Object parseObject(String source, ParsePosition pos);

    /**
     * <p>Parses the given text as defined by the format pattern and returns a Date object.<p>
     *
     * @param source the String to parse
     * @return the parsed Date, not null
     * @throws ParseException if parsing fails
     */
    Object parseObject(String source) throws ParseException;
}
