/*
 * Shows one of two HTML charts from the app's assets in a WebView, locked to landscape, over a
 * from/to date range kept in a FromToDate. onCreate seeds that range from the latest date in the
 * database, or from now, and builds one JavaScript bridge object per chart, handing both the same
 * FromToDate. onCreateView wires two date pickers that check a new date, store it in that range
 * and reload the page, and two toggle buttons that switch currentChart and load the matching page
 * with its bridge. Refresh broadcasts relabel the date buttons and load the current chart again.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.StringLoader;
import hu.e77.droid.enaplo.webviewinterop.FromToDate;
import hu.e77.droid.enaplo.webviewinterop.WebViewInterfaceChart;
import hu.e77.droid.enaplo.webviewinterop.WebViewInterfaceModelDay;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChartFragment extends BroadcastRefreshFragment {

    //for fire eventhandler between MainActivity

    private OnFragmentInteractionListener mListener;

    /**
     * Callback a host activity may implement; onAttach keeps it only when the context implements
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Does nothing when no listener is held, either because the host does not implement the
     * interface or because the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null instead of failing
        // the cast.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means onButtonPressed cannot reach an activity this fragment is
        // no longer attached to.
        mListener = null;
    }

    @Override
    public void onReceiveBroadcastRefresh() {
        refreshChart();
    }

    /**
     * Maps a chart's asset file name to the object that page's script reaches as "Android", so
     * generateChart can pick one by currentChart.
     */
    Map<String, Object> interfaces = new HashMap<>();

    Button buttonDateChartFrom;
    Button buttonDateChartTo;

    Button buttonDiagramNormal;
    Button buttonDiagramModellNap;

    /**
     * These names are used as asset file names, as keys in interfaces and as the values of
     * currentChart.
     */
    static private String chartName = "normal_chart.html";
    static private String modelDayName = "model_day_chart.html";
    /**
     * Stays null until onCreateView sets it, just before the first refreshChart.
     */
    private String currentChart;

    private WebView webView;

    /**
     * onCreate replaces this default, and the bridges and the date pickers then work on that
     * replacement.
     */
    FromToDate fromToDate=new FromToDate();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Null when the query fails, returns no rows or cannot be parsed, so the range then starts
        // from the current time.
        Date lastDate=getLastDate();
        if(lastDate==null){
            lastDate=DateTimeFormat.getNow();
        }
        fromToDate=new FromToDate(lastDate);

        // Both bridges get the same fromToDate object that the picker handlers later change in
        // place.
        interfaces.put(chartName,new WebViewInterfaceChart(getContext(),fromToDate));
        interfaces.put(modelDayName,new WebViewInterfaceModelDay(getContext(),fromToDate));
    }

    public ChartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.fragmentekszama=1;
        View rootView= inflater.inflate(R.layout.fragment_chart, container, false);

        buttonDateChartFrom=(Button) rootView.findViewById(R.id.buttonFromDateChart);
        buttonDateChartTo=(Button) rootView.findViewById(R.id.buttonToDateChart);

        buttonDiagramNormal=(Button) rootView.findViewById(R.id.buttonNormalChart);
        buttonDiagramModellNap=(Button) rootView.findViewById(R.id.buttonModellnapChart);

        webView= (WebView) rootView.findViewById(R.id.web_viewer);

        buttonDateChartFrom.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The picker opens on the current from date, and the final calendar is reused by
                // the listener to build the chosen date.
                final Calendar calendar=Calendar.getInstance();
                calendar.setTime(fromToDate.getFromDate());

                DatePickerDialog dpd=new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Hour, minute and second are set to zero so the chosen day compares as a
                        // day start.
                        calendar.set(year, month, dayOfMonth, 0,0,0);
                        // Rejects future days: if today is 10 May, picking 11 May gives 11 May
                        // 00:00:00, which is after today's date-only value, so a toast is shown
                        // and nothing changes.
                        if(calendar.getTime().after(DateTimeFormat.getDateOnlyFromDateTime(DateTimeFormat.getNow()))){
                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.date_can_not_later_today),Toast.LENGTH_SHORT).show();
                        }
                        else if(calendar.getTime().after(fromToDate.getToDate())){
                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.can_not_choose_a_later_date_than_the_other),Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // The range changes only on valid input; the labels are then updated
                            // and the page reloads so its script runs again with the new dates.
                            fromToDate.setFromDate(calendar.getTime());
                            refreshUI();
                            webView.reload();
                        }
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

                dpd.show();
            }
        });

        buttonDateChartTo.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                final Calendar calendar=Calendar.getInstance();
                calendar.setTime(fromToDate.getToDate());

                DatePickerDialog dpd=new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth, 0,0,0);
                        if(calendar.getTime().after(DateTimeFormat.getDateOnlyFromDateTime(DateTimeFormat.getNow()))){
                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.date_can_not_later_today),Toast.LENGTH_SHORT).show();
                        }
                        else if(calendar.getTime().before(fromToDate.getFromDate())){
                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.can_not_choose_a_later_date_than_the_other),Toast.LENGTH_SHORT).show();
                        }
                        else{
                            fromToDate.setToDate(calendar.getTime());
                            refreshUI();
                            webView.reload();
                        }
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

                dpd.show();
            }
        });

        buttonDiagramNormal.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Switches the page first, then shows the selected button in dark with white text
                // and the other in white with black text.
                currentChart=chartName;
                generateChart();

                buttonDiagramNormal.setTextColor(Color.WHITE);
                buttonDiagramNormal.setBackgroundResource(R.color.buttondark);
                buttonDiagramModellNap.setTextColor(Color.BLACK);
                buttonDiagramModellNap.setBackgroundResource(R.color.white);
            }
        });

        buttonDiagramModellNap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentChart=modelDayName;
                generateChart();

                buttonDiagramNormal.setTextColor(Color.BLACK);
                buttonDiagramNormal.setBackgroundResource(R.color.white);
                buttonDiagramModellNap.setTextColor(Color.WHITE);
                buttonDiagramModellNap.setBackgroundResource(R.color.buttondark);
            }
        });

        // currentChart must be set before refreshChart, because generateChart looks up the
        // interface and URL from it.
        currentChart=chartName;
        refreshChart();

        return rootView;
    }

    /**
     * Needs onCreateView to have run, since the buttons and webView it uses are assigned there.
     */
    void refreshChart(){
        refreshUI();
        generateChart();
    }

    private Date getLastDate() {
        // The SQL text comes from an asset file; the first column of the first row must be a date
        // string in the dateTimeIntellimed format.
        String sqllastdate= StringLoader.loadString(getContext(),"sql/lastdate_all.sql");
        DataBaseManager db=DataBaseManager.getInstance();
        try {
            db.open();
            Cursor cursor = db.query(sqllastdate);//returns with lastdate

            // With no rows, moveToFirst is false, so the cursor is closed and null is returned.
            if(cursor.moveToFirst()){
                String strDate=cursor.getString(0);
                cursor.close();
                return DateTimeFormat.dateTimeIntellimed.parse(strDate);
            }
            cursor.close();
        }
        catch (Exception e){

        }
        return null;
    }

    void refreshUI(){
        buttonDateChartFrom.setText(DateTimeFormat.dateView.format(fromToDate.getFromDate()));
        buttonDateChartTo.setText(DateTimeFormat.dateView.format(fromToDate.getToDate()));
    }

    private void generateChart(){
        // The bridge is added before loadUrl because an injected object is only visible to pages
        // loaded after the call.
        webView.addJavascriptInterface(interfaces.get(currentChart), "Android");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(20);
        webView.loadUrl("file:///android_asset/www/"+currentChart);
    }
}
