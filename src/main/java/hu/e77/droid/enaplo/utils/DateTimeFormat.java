/*
 * Shared millisecond constants, formatters and comparison helpers that judge two Date values
 * either by calendar day only or by time of day only, in the default time zone. The between
 * methods build on the compare methods and include both ends of the range.
 */
package hu.e77.droid.enaplo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormat {
    /** számítások konstansai **/
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long ONE_HOUR   = ONE_MINUTE  * 60;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
     */
    public static final long ONE_DAY    = ONE_HOUR    * 24;

    /******** a különbőző megjelenítési és adatbáziki formátumok ********/
    /* megjelenítési formarumok */
    public static SimpleDateFormat dateView        = new SimpleDateFormat("yyyy.MM.dd.");
    public static SimpleDateFormat timeView        = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateTimeView    = new SimpleDateFormat("yyyy.MM.dd. HH:mm");

    /* adatbáziki formátumok*/
    public static SimpleDateFormat dateDb          = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat dateTimeDb      = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Unlike the other formatters, this one is given the default locale explicitly; the quoted T
     * is written literally between the date and the time.
     */
    public static SimpleDateFormat dateTimeIntellimed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());

    /**
     * Returns midnight at the start of the same day in the default time zone.
     */
    public static Date getDateOnlyFromDateTime(Date dateTime) {
        Calendar onlyDate = Calendar.getInstance();
        onlyDate.setTimeInMillis(dateTime.getTime());
        onlyDate.set(Calendar.HOUR_OF_DAY, 0);
        onlyDate.set(Calendar.MINUTE, 0);
        onlyDate.set(Calendar.SECOND, 0);
        onlyDate.set(Calendar.MILLISECOND, 0);
        return onlyDate.getTime();
    }

    /** A mostani idő a telefon óráját alapul véve **/
    public static Date getNow() {
        return new Date(System.currentTimeMillis());
    }

    public static Date dateOffset(Date d, long offset) {
        return new Date(d.getTime() + offset);
    }

    /**
     * Sets year, month and day of month to the same values on both sides, so only hour, minute,
     * second and millisecond decide the order; 23:00 on one day compares after 08:00 on any later
     * day.
     */
    public static int compareTimes(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        ca.set(Calendar.YEAR, 0);
        ca.set(Calendar.MONTH, 0);
        ca.set(Calendar.DATE, 0);

        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        cb.set(Calendar.YEAR, 0);
        cb.set(Calendar.MONTH, 0);
        cb.set(Calendar.DATE, 0);

        return ca.compareTo(cb);
    }

    /**
     * Zeroes the time fields on both sides, so two instants on the same calendar day compare as 0.
     */
    public static int compareDates(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);

        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        cb.set(Calendar.HOUR_OF_DAY, 0);
        cb.set(Calendar.MINUTE, 0);
        cb.set(Calendar.SECOND, 0);
        cb.set(Calendar.MILLISECOND, 0);

        return ca.compareTo(cb);
    }

    public static boolean betweenDates(Date date, Date dateL, Date dateH) {
        return compareDates(date, dateL) >= 0 && compareDates(date, dateH) <= 0;
    }

    /**
     * Compares times of day only, so 10:30 lies between 09:00 and 11:00 whatever the dates; a
     * range that crosses midnight, such as 22:00 to 02:00, matches no time.
     */
    public static boolean betweenTimes(Date time, Date timeL, Date timeH) {
        return compareTimes(time, timeL) >= 0 && compareTimes(time, timeH) <= 0;
    }

    public static boolean betweenDateTimes(Date dateTime, Date dateTimeL, Date dateTimeH) {
        return dateTime.compareTo(dateTimeL) >= 0 && dateTime.compareTo(dateTimeH) <= 0;
    }
}
