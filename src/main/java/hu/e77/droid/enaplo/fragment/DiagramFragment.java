/*
 * Shows two chart pages for one period and one meal window. When the view is created, it reads the
 * first glucose-range row and the meal begin/end times from the database. It then builds one
 * WebViewInterfaceDiagram per chart page, one with the pre-meal limits and one with the post-meal
 * limits, and loads both pages into two WebViews. The radio buttons swap in the window of the
 * checked meal and reload both pages. currentStart/currentEnd remember that window so a broadcast
 * refresh redraws the same selection, and every interface is given the same fromToDate object,
 * whose start setDays moves.
 */
package hu.e77.droid.enaplo.fragment;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;
import hu.e77.droid.enaplo.webviewinterop.FromToDate;
import hu.e77.droid.enaplo.webviewinterop.WebViewInterfaceDiagram;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DiagramFragment extends BroadcastRefreshFragment {
    /**
     * Passed to every WebViewInterfaceDiagram this fragment creates, so all of them get the same
     * object whose start setDays moves.
     */
    FromToDate fromToDate = new FromToDate();
    LinearLayout linearLayoutDiagramWebView;
    RadioGroup radioGroup1;
    RadioButton radioButtonReggeli;
    RadioButton radioButtonEbed;
    RadioButton radioButtonVacsora;
    WebView webViewDiagram;
    WebView webViewDiagram2;
    /**
     * Maps each chart page file name to the interface object injected into the WebView that loads
     * that page; the listeners and onReceiveBroadcastRefresh replace entries here before
     * reloading.
     */
    Map<String, Object> interfaces = new HashMap<>();


    private static String chartName1 = "circle_chart.html";
    private static String chartName2 = "circle_chart2.html";
    /**
     * Filled from the therapeutic query in onCreateView; a meal whose begin or end is null or
     * unparseable leaves its field null, and that null is passed on to the interfaces as is.
     */
    Date breakfastStart;
    Date lunchStart;
    Date dinnerStart;
    Date breakfastEnd;
    Date lunchEnd;
    Date dinnerEnd;
    /**
     * Window of the checked meal, kept so onReceiveBroadcastRefresh rebuilds the interfaces with
     * the same selection instead of falling back to breakfast.
     */
    Date currentStart;
    Date currentEnd;


    private double premealLow;
    private double premealHigh;
    private double postmealLow;
    private double postmealHigh;
    private DataBaseManager db;
    private GlucoseRanges glucoseRanges;

    public DiagramFragment() {
    }

    // Moves the start of the shown period the given number of days before its end.
    public DiagramFragment setDays(int days){
        // 86,400,000 ms is one day, so setDays(6), as used for the 7-day tab, puts the start
        // 518,400,000 ms before the end date.
        fromToDate.setFromDate(DateTimeFormat.dateOffset(fromToDate.getToDate(),-86400000L * days));
        return this;
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    public void setGlucoseRanges(GlucoseRanges glucoseRanges) {
        this.glucoseRanges = glucoseRanges;
    }
    public void setBreakfastStart(Date breakfastStart) {
        this.breakfastStart = breakfastStart;
    }
    public void setDinnerStart(Date dinnerStart) {
        this.dinnerStart = dinnerStart;
    }
    public void setLunchStart(Date lunchStart) {
        this.lunchStart = lunchStart;
    }
    public void setBreakfastEnd(Date breakfastEnd) {
        this.breakfastEnd = breakfastEnd;
    }
    public void setDinnerEnd(Date dinnerEnd) {
        this.dinnerEnd = dinnerEnd;
    }
    public void setLunchEnd(Date lunchEnd) {
        this.lunchEnd = lunchEnd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.fragmentekszama = 1;
        View v = inflater.inflate(R.layout.fragment_diagram, container, false);
        linearLayoutDiagramWebView = (LinearLayout) v.findViewById(R.id.linearLayoutDiagramWebView);
        radioGroup1 = (RadioGroup) v.findViewById(R.id.radioGroupDiagram1);
        radioButtonReggeli = (RadioButton) v.findViewById((R.id.radioButtonReggeli));
        radioButtonEbed = (RadioButton) v.findViewById((R.id.radioButtonEbed));
        radioButtonVacsora = (RadioButton) v.findViewById((R.id.radioButtonVacsora));
        db = DataBaseManager.getInstance();
        db.open();
        // Only the first row is read; any exception from the query or the mapping is logged and
        // leaves glucoseRanges unset, which the block at the limits below then has to cope with.
        try (Cursor res = db.query("SELECT * FROM GLUCOSERANGES")) {
            res.moveToFirst();
            GlucoseRanges gr = new GlucoseRanges();
            DataBaseManager.ObjectFromCursor(gr, res);
            setGlucoseRanges(gr);
        } catch (Exception e) {
            Log.i("DBHIBA", e.getMessage());
        }
       String query = StringLoader.loadString(getContext(), "sql/therapeutic.sql");
        Cursor cursor = db.query(query);
        int column = cursor.getColumnIndex("type");
        int columnEnd = cursor.getColumnIndex("end");
        int columnStart = cursor.getColumnIndex("begin");

        // Meal time windows (start/end as HH:mm) per meal type
        while (cursor.moveToNext()) {
            // A ParseException abandons the rest of that row, so a bad end value also leaves that
            // row's begin value unset.
            try {
                Date date;
                if (!cursor.isNull(columnEnd)) {

                    // Only the first five characters are parsed, e.g. "07:30:00" becomes "07:30",
                    // so stored values need at least five characters; the type is matched in lower
                    // case and types other than the three cases are ignored.
                    date = DateTimeFormat.timeView.parse(cursor.getString(columnEnd).substring(0, 5));
                    switch (cursor.getString(column).toLowerCase()) {
                        case "reggeli": setBreakfastEnd(date);
                            break;
                        case "ebéd": setLunchEnd(date);
                            break;
                        case "vacsora": setDinnerEnd(date);
                            break;
                    }
                }
                if (!cursor.isNull(columnStart)) {

                    date = DateTimeFormat.timeView.parse(cursor.getString(columnStart).substring(0, 5));
                    switch (cursor.getString(column).toLowerCase()) {
                        case "reggeli": setBreakfastStart(date);
                            break;
                        case "ebéd": setLunchStart(date);
                            break;
                        case "vacsora": setDinnerStart(date);
                            break;
                    }
                }

            } catch (ParseException e) {
            }

        }
        cursor.close();



        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // With a 1080 px wide display each of the two WebViews gets 540 px.
        int screenWidthPixels = size.x;
        webViewDiagram = new WebView(this.getContext());
        // Each web view gets half the screen width and the full height.
        linearLayoutDiagramWebView.addView(webViewDiagram, screenWidthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewDiagram2 = new WebView(this.getContext());
        linearLayoutDiagramWebView.addView(webViewDiagram2, screenWidthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        // Checked before any listener is attached, so no listener fires here; the first drawing
        // comes from the interfaces built below and the rajzol() call at the end.
        radioButtonReggeli.setChecked(true);
        // If the ranges were never loaded, glucoseRanges is null, the first field access throws,
        // and all four limits keep their default of 0.0.
        try {
            premealLow = glucoseRanges.LowRangePreMeal;
            premealHigh = glucoseRanges.HighRangePreMeal;
            postmealLow = glucoseRanges.LowRangePostMeal;
            postmealHigh = glucoseRanges.HighRangePostMeal;

        } catch (Exception e) {
            Log.i("HIBA", e.getMessage());
        }
        // Breakfast is the initial window to match the checked radio button; the first chart gets
        // the pre-meal limits and the second the post-meal limits.
        interfaces.put(chartName1, new WebViewInterfaceDiagram(getContext(), fromToDate, 1, premealLow, premealHigh, breakfastStart, breakfastEnd));
        interfaces.put(chartName2, new WebViewInterfaceDiagram(getContext(), fromToDate, 2, postmealLow, postmealHigh, breakfastStart, breakfastEnd));
        currentStart = breakfastStart;
        currentEnd = breakfastEnd;
        radioButtonReggeli.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onCheckedChanged also fires on the button that is being unchecked, so this guard
                // lets only the newly checked button rebuild and reload; the map entry must be
                // replaced before each load because generateChart looks it up by name.
                if (radioButtonReggeli.isChecked()) {
                    interfaces.put(chartName1, new WebViewInterfaceDiagram(getContext(), fromToDate, 1, premealLow, premealHigh, breakfastStart, breakfastEnd));
                    generateChart(chartName1);
                    interfaces.put(chartName2, new WebViewInterfaceDiagram(getContext(), fromToDate, 2, postmealLow, postmealHigh, breakfastStart, breakfastEnd));
                    generateChart2(chartName2);
                    currentStart = breakfastStart;
                    currentEnd = breakfastEnd;
                }
            }
        });
        radioButtonEbed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same steps as the breakfast listener, using the lunch window.
                if (radioButtonEbed.isChecked()) {
                    interfaces.put(chartName1, new WebViewInterfaceDiagram(getContext(), fromToDate, 1, premealLow, premealHigh, lunchStart, lunchEnd));
                    generateChart(chartName1);
                    interfaces.put(chartName2, new WebViewInterfaceDiagram(getContext(), fromToDate, 2, postmealLow, postmealHigh, lunchStart, lunchEnd));
                    generateChart2(chartName2);
                    currentStart = lunchStart;
                    currentEnd = lunchEnd;
                }
            }
        });
        radioButtonVacsora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same steps as the breakfast listener, using the dinner window.
                if (radioButtonVacsora.isChecked()) {
                    interfaces.put(chartName1, new WebViewInterfaceDiagram(getContext(), fromToDate, 1, premealLow, premealHigh, dinnerStart, dinnerEnd));
                    generateChart(chartName1);
                    interfaces.put(chartName2, new WebViewInterfaceDiagram(getContext(), fromToDate, 2, postmealLow, postmealHigh, dinnerStart, dinnerEnd));
                    generateChart2(chartName2);
                    currentStart = dinnerStart;
                    currentEnd = dinnerEnd;

                }
            }
        });
        rajzol();
        return v;
    }


    /**
     * Reloads both pages with whatever interfaces the map holds at the time of the call.
     */
    private void rajzol() {
        generateChart(chartName1);
        generateChart2(chartName2);
    }

    private void generateChart(String chartName) {
        // The object is injected under the name "Android" before loadUrl, because a WebView
        // exposes injected objects only to pages loaded after the call; the page comes from the
        // www folder of the app's assets.
        webViewDiagram.addJavascriptInterface(interfaces.get(chartName), "Android");
        webViewDiagram.getSettings().setJavaScriptEnabled(true);
        webViewDiagram.getSettings().setDefaultFontSize(20);
        webViewDiagram.loadUrl("file:///android_asset/www/" + chartName);
    }
    /**
     * Same steps as generateChart, but on the second WebView.
     */
    private void generateChart2(String chartName) {
        webViewDiagram2.addJavascriptInterface(interfaces.get(chartName), "Android");
        webViewDiagram2.getSettings().setJavaScriptEnabled(true);
        webViewDiagram2.getSettings().setDefaultFontSize(20);
        webViewDiagram2.loadUrl("file:///android_asset/www/" + chartName);
    }

    @Override
    public void onReceiveBroadcastRefresh() {
        // Rebuilds both interfaces with the last selected meal window and the current limits, then
        // reloads both pages.
        interfaces.put(chartName1, new WebViewInterfaceDiagram(getContext(), fromToDate, 1, premealLow, premealHigh, currentStart, currentEnd));
        interfaces.put(chartName2, new WebViewInterfaceDiagram(getContext(), fromToDate, 2, postmealLow, postmealHigh, currentStart, currentEnd));
        rajzol();
    }
}
