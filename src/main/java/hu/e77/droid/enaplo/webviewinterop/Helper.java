/*
 * Static appenders that write one cursor column as a JSON array element into a StringBuilder: SQL
 * NULL becomes null, other values become quoted strings or bare numbers, and a comma follows
 * unless isLast is true. Callers chain them per row to build arrays or objects.
 */
package hu.e77.droid.enaplo.webviewinterop;

import android.database.Cursor;

public class Helper {
    public static void addDateTimeWithoutYear(StringBuilder sb, Cursor cur, int n, boolean isLast) {
        if (cur.isNull(n))
            sb.append("null");
        else {
            sb.append("\"");
            String s = cur.getString(n);
            // Needs a value at least 16 characters long shaped like yyyy-MM-ddTHH:mm; characters 5
            // to 15, "MM-ddTHH:mm", become "MM.dd. HH:mm".
            sb.append(s.substring(5, 16).replace("-", ".").replace("T", ". "));
            sb.append("\"");
        }
        if (!isLast)
            sb.append(",");
    }

    public static void addDateWithoutYear(StringBuilder sb, Cursor cur, int n, boolean isLast) {
        if (cur.isNull(n))
            sb.append("null");
        else {
            sb.append("\"");
            String s = cur.getString(n);
            sb.append(s.substring(5, 10).replace("-", ".").replace("T", ". "));
            sb.append("\"");
        }
        if (!isLast)
            sb.append(",");
    }

    public static void addTime(StringBuilder sb, Cursor cur, int n, boolean isLast) {
        if (cur.isNull(n))
            sb.append("null");
        else {
            sb.append("\"");
            String s = cur.getString(n);
            sb.append(s.substring(11, 16));
            sb.append("\"");
        }
        if (!isLast)
            sb.append(",");
    }

    // Appends the time of day as minutes since midnight
    public static void addTimeMinutes(StringBuilder sb, Cursor cur, int n, boolean isLast) {
        if (cur.isNull(n))
            sb.append("null");
        else {
            String s = cur.getString(n);
            // Reads hours at positions 11-12 and minutes at 14-15; for a time part of 07:30 this
            // gives 7*60+30 = 450.
            int time = Integer.valueOf(s.substring(11, 13)) * 60 + Integer.valueOf(s.substring(14, 16));
            sb.append(time);
        }
        if (!isLast)
            sb.append(",");
    }

    public static void addNumber(StringBuilder sb, Cursor cur, int n, boolean isLast) {
        if (cur.isNull(n))
            sb.append("null");
        else
            sb.append(cur.getString(n));
        if (!isLast)
            sb.append(",");
    }
}
