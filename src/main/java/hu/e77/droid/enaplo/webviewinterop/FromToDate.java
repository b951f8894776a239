/*
 * Holds two mutable dates. The constructors derive a seven-day window ending on a given day, and
 * the setters move either end freely.
 */
package hu.e77.droid.enaplo.webviewinterop;

import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * The date range (a week by default) shown by the charts and statistics. One instance is shared
 * by a fragment and its WebView bridges, which read it on each query.
 */
public class FromToDate {
    /**
     * The setters accept any date, and nothing here keeps fromDate before toDate or either one at
     * midnight.
     */
    private Date fromDate;
    private Date toDate;

    /** to = today, from = six days earlier, both at midnight. */
    public FromToDate() {
        this(DateTimeFormat.getNow());
    }

    /** to = the given date's day, from = six days earlier, both at midnight. */
    public FromToDate(Date date) {
        toDate = DateTimeFormat.getDateOnlyFromDateTime(date);
        // Calendar arithmetic keeps midnight across a daylight saving change.
        Calendar from = Calendar.getInstance();
        from.setTime(toDate);
        // Six days back makes seven days including both ends: a toDate on the 10th gives a
        // fromDate on the 4th.
        from.add(Calendar.DATE, -6);
        fromDate = from.getTime();
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
