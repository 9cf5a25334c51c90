/*
 * Date parsing and day bounds for the extraction periods and the converted ticket dates.
 */
package kd.fi.evp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFomatUtils {

    /**
     * Text that does not match the pattern throws IllegalArgumentException.
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date beginOfDay(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date endOfDay(Date date) {
        return dayTime(date, 23, 59, 59, 999);
    }

    private static Date dayTime(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
