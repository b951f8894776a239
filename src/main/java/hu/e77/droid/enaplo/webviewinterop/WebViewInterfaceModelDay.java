/*
 * Runs model_day.sql over the selected date range and returns a JSON array with one object per
 * row, holding the day as "MM.dd", the time of day in minutes and a value. Exceptions are logged
 * and give null, and the cursor is closed in the finally block.
 */
package hu.e77.droid.enaplo.webviewinterop;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.webkit.JavascriptInterface;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;

public class WebViewInterfaceModelDay extends WebViewInterfaceDate {
    public WebViewInterfaceModelDay(Context context, FromToDate fromToDate) {
        super(context, fromToDate);
    }

    @JavascriptInterface
    public String getData() {
        String script = StringLoader.loadString(getContext(), "sql/model_day.sql").
                replace("{startdate}", DateTimeFormat.dateDb.format(getFromToDate().getFromDate())).
                replace("{stopdate}", DateTimeFormat.dateDb.format(DateTimeFormat.dateOffset(getFromToDate().getToDate(), DateTimeFormat.ONE_DAY)));
        DataBaseManager dbm = DataBaseManager.getInstance();
        Cursor cur = null;
        try{
            dbm.open();
            cur = dbm.query(script);
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            while(cur.moveToNext()){
                boolean isLast = cur.isLast();
                sb.append("{");
                sb.append("\"d\":");
                // Column 1 is read twice, once as the date and once as minutes since midnight; the
                // false flags add the commas between keys, and true on y ends the object without
                // one.
                Helper.addDateWithoutYear(sb, cur, 1, false);
                sb.append("\"x\":");
                Helper.addTimeMinutes(sb, cur, 1, false);
                sb.append("\"y\":");
                Helper.addNumber(sb, cur, 2, true);
                sb.append("}");
                if(!isLast)
                    sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        }catch (Exception e) {
            Log.e("Exception:", e.getMessage());
        }finally {
            if(cur != null)
                cur.close();
        }
        return null;
    }
}
