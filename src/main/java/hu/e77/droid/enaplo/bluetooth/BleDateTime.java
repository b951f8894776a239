/*
 * Holds date and time fields and turns them into epoch milliseconds through GregorianCalendar in
 * the default time zone.
 */
package hu.e77.droid.enaplo.bluetooth;

import java.util.GregorianCalendar;

public class BleDateTime {
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;

    public long getTimeInMillis() {
        return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
    }
}
