package com.zalvatix.market.internal.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with a fixed pattern, time zone and locale. Date, Calendar and epoch-millisecond
 * inputs each have a String form and a form that appends to the caller's StringBuffer and returns
 * that same buffer.
 */
public interface DatePrinter {

    /**
     * <p>Formats a {@link Date}.</p>
     *
     * @param date the date to format
     * @return the formatted string
     */
    String format(Date date);

    /**
     * <p>Formats a {@link Calendar}.</p>
     *
     * @param calendar the calendar to format
     * @return the formatted string
     */
    String format(Calendar calendar);

    /**
     * <p>Formats a millisecond {@code long} value.</p>
     *
     * @param millis The millisecond offset from the Epoch of the date to Format
     * @return the formatted string
     */
    String format(long millis);

    /**
     * <p>Formats a {@link Date} into the supplied {@link StringBuffer StringBuffer}.</p>
     *
     * @param date the date to format
     * @param buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Date date, StringBuffer buffer);

    /**
     * <p>Formats a {@link Calendar} into the supplied {@link StringBuffer StringBuffer}.</p>
     *
     * @param calendar the calendar to format
     * @param buf the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Calendar calendar, StringBuffer buf);

    /**
     * <p>Formats a date/time into the supplied {@link StringBuffer StringBuffer}.</p>
     *
     * @param millis The millisecond offset from the Epoch of the date to Format
     * @param buf The buffer to format into
     * @return The specified string buffer
     */
    StringBuffer format(long millis, StringBuffer buf);

    /**
     * <p>Returns the pattern used by this printer.</p>
     *
     * @return a <code>String</code> containing the pattern for this printer
     */
    String getPattern();

    /**
     * <p>Returns the time zone used by this printer.</p>
     *
     * @return the time zone used by this printer
     */
    TimeZone getTimeZone();

    /**
     * <p>Returns the locale used by this printer.</p>
     *
     * @return the locale used by this printer
     */
    Locale getLocale();

    // Format methods
    // -----------------------------------------------------------------------
    /**
     * <p>Formats a {@link Date}, {@link Calendar} or
     * {@link Long} (milliseconds) object.</p>
     *
     * @param obj  the object to format
     * @param toAppendTo  the buffer to append to
     * @param pos  the position
     * @return the buffer passed in
     */
    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
