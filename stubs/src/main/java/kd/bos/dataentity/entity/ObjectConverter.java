// Stand-in for the host platform: the value converter, for Date targets.
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * A Date as is, a number as epoch millis, text in one of DATE_PATTERNS. Anything else throws
     * IllegalArgumentException when throwOnError, else gives null.
     */
    public static Object convert(Object value, Class<?> type, boolean throwOnError) {
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number)value).longValue());
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(String.valueOf(value));
            }
            catch (ParseException e) {
                // try the next pattern
            }
        }
        if (throwOnError) {
            throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
        }
        return null;
    }
}
