// Stand-in for the core library of the SDK's maker (not part of this project).
// Parsing date text given in a fixed UTC offset, and formatting a date in a time zone.
package cn.thinkingdata.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * The instant that the text (in the pattern) names as a wall-clock time at UTC plus
     * zoneOffsetHours (may be fractional, e.g. 5.5); null when the text does not fit the pattern.
     */
    public static Date getFormatDate(String text, String pattern, double zoneOffsetHours) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        int offsetMillis = (int) Math.round(zoneOffsetHours * 3600000d);
        format.setTimeZone(new SimpleTimeZone(offsetMillis, "UTC" + zoneOffsetHours));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date in the pattern, in the time zone (the default zone when null). */
    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }
}
