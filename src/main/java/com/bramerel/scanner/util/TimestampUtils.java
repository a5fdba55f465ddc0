/*
 * Formats the current time in the device locale as day-month-year plus a 24-hour clock time
 * followed by an am/pm marker.
 */
package com.bramerel.scanner.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimestampUtils
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy | HH:mm:ss a", Locale.getDefault());

    public static String getTimestamp()
    {
        return StringUtils.trimToEmpty(dateFormat.format(new Date(System.currentTimeMillis())));
    }
}
