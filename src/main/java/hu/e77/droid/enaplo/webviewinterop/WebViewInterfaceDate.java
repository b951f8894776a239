/*
 * Base for the WebView interfaces, holding the Android context used to load SQL scripts and
 * resources and the date range whose bounds fill query placeholders.
 */
package hu.e77.droid.enaplo.webviewinterop;

import android.content.Context;

public class WebViewInterfaceDate {
    private Context context;
    private FromToDate fromToDate;

    public WebViewInterfaceDate(Context context, FromToDate fromToDate) {
        this.context = context;
        this.fromToDate = fromToDate;
    }

    public Context getContext() {
        return context;
    }

    public FromToDate getFromToDate() {
        return fromToDate;
    }
}
