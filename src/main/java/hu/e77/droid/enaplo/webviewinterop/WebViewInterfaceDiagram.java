/*
 * Loads one of two glucose scripts chosen by index, fills in the date range, the low and high
 * limits and a start and end time of day, and returns the first result row as a JSON array of
 * {"name","y"} objects for a WebView to read through getData. The columns are labelled low, good
 * and high from string resources, in that order. Errors are logged and give null, and the cursor
 * is closed in the finally block.
 */
package hu.e77.droid.enaplo.webviewinterop;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.webkit.JavascriptInterface;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewInterfaceDiagram extends WebViewInterfaceDate{

    private int index = 1;
    private double low = 0.0;
    private double high = 0.0;
    Date start;
    Date end;
    public WebViewInterfaceDiagram(Context context, FromToDate fromToDate,
                                   int index, double low, double high, Date start, Date end){
        super(context, fromToDate);
        this.index = index;
        this.low = low;
        this.high = high;
        this.start = start;
        this.end = end;
    }

    @JavascriptInterface
    public String getData(){
        // Index 2 selects glucoseafter.sql, 1 selects glucose.sql, and any other value gives an
        // empty path.
        String glucoseScript = (index == 2) ? "sql/glucoseafter.sql": ((index==1) ? "sql/glucose.sql": "");

        // Only the time of day of start and end is kept, as HH:mm:ss, with the date part dropped.
        java.text.SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String script = StringLoader.loadString(getContext(), glucoseScript).
                replace("{startdate}", DateTimeFormat.dateDb.format(getFromToDate().getFromDate())).
                replace("{stopdate}", DateTimeFormat.dateDb.format(DateTimeFormat.dateOffset(getFromToDate().getToDate(), DateTimeFormat.ONE_DAY))).
                replace("{low}", ""+low).
                replace("{high}", ""+high).
                replace("{start}", "" + sdf.format(start)).
                replace("{end}", "" + sdf.format(end));
        Log.i("startend", "" + sdf.format(start) + ", " + sdf.format(end) + " ; " + high + ", " + low);
        DataBaseManager dbm = DataBaseManager.getInstance();
        Cursor cur = null;
        try {
            dbm.open();
            cur = dbm.query(script);
            cur.moveToFirst();
            DataBaseManager.DumpCursor(cur);
            StringBuilder sb = new StringBuilder();

            sb.append("[");
            String[] legends = new String[3];
            legends[0] = getContext().getResources().getString(R.string.low);
            legends[1] = getContext().getResources().getString(R.string.good);
            legends[2] = getContext().getResources().getString(R.string.high);

            // The query must return at most three columns, since legends holds only three labels;
            // a fourth column would throw and the method would return null. Helper gets isLast
            // true, so this loop itself places the commas between objects.
            for (int n = 0, cnt = cur.getColumnCount(); n < cnt; n++) {
                sb.append("{");
                sb.append("\"name\":\"");
                sb.append(legends[n]);
                sb.append("\",\"y\":");
                Helper.addNumber(sb, cur, n, true);
                sb.append("}");
                if (n < cnt - 1)
                    sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        } catch (Exception e) {
            Log.e("Exception:", e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
        }
        return null;
    }
}
