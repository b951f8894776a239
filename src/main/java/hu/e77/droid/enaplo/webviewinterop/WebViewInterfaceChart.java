/*
 * Runs the normal_chart.sql query over the selected date range and turns its rows into a JSON
 * object of five parallel arrays, one for each of result columns 1 to 5, which a WebView page
 * reads through getData. Each row adds one element to every array, so index i in each array
 * belongs to the same row. Any exception is logged and null is returned, and the cursor is closed
 * in the finally block either way.
 */
package hu.e77.droid.enaplo.webviewinterop;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.webkit.JavascriptInterface;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;

public class WebViewInterfaceChart extends WebViewInterfaceDate {
    public WebViewInterfaceChart(Context context, FromToDate fromToDate) {
        super(context, fromToDate);
    }

    @JavascriptInterface
    // {"d" : [...], "g" : [...], "c" : [...], "i" : [...], "s" : [...] }
    public String getData() {
        StringBuilder dates = new StringBuilder();
        StringBuilder gluc = new StringBuilder();
        StringBuilder carb = new StringBuilder();
        StringBuilder insl = new StringBuilder();
        StringBuilder snck = new StringBuilder();
        // The start date is the from-date itself, while the stop date is filled with the day after
        // getToDate.
        String script = StringLoader.loadString(getContext(), "sql/normal_chart.sql").
                replace("{startdate}", DateTimeFormat.dateDb.format(getFromToDate().getFromDate())).
                replace("{stopdate}", DateTimeFormat.dateDb.format(DateTimeFormat.dateOffset(getFromToDate().getToDate(), DateTimeFormat.ONE_DAY)));
        DataBaseManager dbm = DataBaseManager.getInstance();
        Cursor cur = null;
        try {
            dbm.open();
            cur = dbm.query(script);
            while (cur.moveToNext()) {
                // Passing isLast keeps Helper from adding a comma after the final element; an
                // empty result yields five empty arrays.
                boolean isLast = cur.isLast();
                Helper.addDateTimeWithoutYear(dates, cur, 1, isLast);
                Helper.addNumber(gluc, cur, 2, isLast);
                Helper.addNumber(carb, cur, 3, isLast);
                Helper.addNumber(insl, cur, 4, isLast);
                Helper.addNumber(snck, cur, 5, isLast);
            }
            return "{\"d\":[" + dates.toString() + "],\"g\":[" + gluc.toString() + "],\"c\":[" + carb.toString() + "],\"i\":[" + insl.toString() + "],\"s\":[" + snck.toString() + "]}";
        } catch (Exception e) {
            Log.e("Exception:", e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
        }
        return null;
    }
}
