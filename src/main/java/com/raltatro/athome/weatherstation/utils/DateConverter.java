/*
 * Parses text containing a year-month-day "T" hour:minute:second stamp into a Calendar set in the
 * given time zone, with milliseconds cleared. Text without such a stamp raises the nested checked
 * exception.
 */
package com.raltatro.athome.weatherstation.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateConverter {
    private DateConverter() {}

    /**
     * TimeZone UTC
     * @see Calendar
     */
    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    private static final Pattern PATTERN_TIME = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})");


    public static Calendar strTimeToCalendarTime(String dateTimeStr, TimeZone timeZone) throws DateConversionException {
        // find() rather than matches(), so the stamp may sit inside longer text and anything after
        // it, such as fractional seconds or a zone suffix, is ignored; the zone always comes from
        // the argument.
        Matcher m = PATTERN_TIME.matcher(dateTimeStr);
        if (!m.find()) {
            throw new DateConversionException(String.format("%s not in YYYY-MM-DDTHH:MM:SS format", dateTimeStr));
        }
        int cnt   = m.groupCount(); //should be 6
        int t[] = new int[cnt];
        for (int i = 1; i <= cnt; ++i) {
            t[i-1] = Integer.parseInt(m.group(i));
        }
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(timeZone);
        // Calendar months are zero-based, hence t[1]-1: a month field of 03 becomes 2. Fields are
        // not range-checked here; with the default lenient calendar an hour of 25 rolls into the
        // next day.
        cal.set(t[0], t[1]-1, t[2], t[3], t[4], t[5]);
        // set() keeps the milliseconds of the current time taken at construction, so they are
        // cleared to give a whole-second result.
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }


    public static class DateConversionException extends Exception {
        private static final long serialVersionUID = 6277049371235412101L;

        public DateConversionException() {
            super();
        }

        public DateConversionException(String detailMessage) {
            super(detailMessage);
        }

        public DateConversionException(Throwable throwable) {
            super(throwable);
        }

        public DateConversionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }


}
