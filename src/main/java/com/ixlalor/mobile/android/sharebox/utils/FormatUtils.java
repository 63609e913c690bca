package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and sizes for display, in the user's locale and settings.
 */
public final class FormatUtils {

    /** Form of a month key, as the gallery's months are named: "2024-03". */
    public static final String MONTH_KEY_PATTERN = "yyyy-MM";

    private FormatUtils() {
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String formatTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * A size in bytes as "12 kB", "3.4 MB", ...
     */
    public static String formatLength(Context context, long length) {
        return Formatter.formatFileSize(context, length);
    }

    /**
     * A month key ("2024-03", or a longer date that starts with one) as "March 2024"; a key of
     * another form is given back as it is.
     */
    public static String formatMonthYear(String date) {
        if ( date == null || date.length() < MONTH_KEY_PATTERN.length() ) {
            return date;
        }
        SimpleDateFormat parser = new SimpleDateFormat(MONTH_KEY_PATTERN, Locale.US);
        parser.setLenient(false);
        Date month;
        try {
            month = parser.parse(date.substring(0, MONTH_KEY_PATTERN.length()));
        } catch ( ParseException e ) {
            return date;
        }
        Locale locale = Locale.getDefault();
        String text = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "LLLLyyyy"), locale).format(month);
        return text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }
}
