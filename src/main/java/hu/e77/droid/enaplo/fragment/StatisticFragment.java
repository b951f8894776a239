/*
 * Shows glucose statistics for a date window: count, average and standard deviation from one
 * query, then two derived figures. calculate() runs when the view is created and on every
 * broadcast refresh. It fills the first three views, then reads the diabetes type from preferences
 * and calls bhszSzamolas and HbA1cSzamolas. Those two query a recent window ending at
 * fromToDate2's to date, not the tab's window. fromToDate2 is shared between them, and each
 * rewrites its from date before querying.
 */
package hu.e77.droid.enaplo.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;
import hu.e77.droid.enaplo.utils.StringLoader;
import hu.e77.droid.enaplo.webviewinterop.FromToDate;

import java.util.Locale;

public class StatisticFragment extends BroadcastRefreshFragment {

    /**
     * Half-width of the displayed HbA1c range: an estimate of 7.0 is shown as 6.8-7.2.
     */
    static final double HbA1c_CL = 0.2; //0,2
    /**
     * Estimates below 5 or above 9 are shown as fixed strings instead of a range.
     */
    static final int HbA1cLowLimit = 5;
    static final int HbA1cHighLimit = 9;
    /**
     * The estimate is HbA1cConstans1 + HbA1cConstans2 × the rounded average; an average of 8.0
     * gives 3.5908 + 3.4232 = 7.014.
     */
    static final double HbA1cConstans1 = 3.5908;
    static final double HbA1cConstans2 = 0.4279;



    /**
     * Divisors that turn the interpolated table value into the displayed figure; half of each is
     * added first, and integer division makes those halves 50 and 108.
     */
    static final int Hypo_T2DM_factor = 100;
    static final int Hypo_T1DM_factor = 217;
    /**
     * Eight values; bhszSzamolas reads indexes base and base + 1, and base stays between 0 and 6
     * because hypoValue is kept between Min_HKP and Hypo_max_limit.
     */
    static final int[] HKP_to_T2DM = {27, 87, 238, 547, 1063, 1744, 2417, 2829};
    static final int Min_HKP = 40;


    private TextView textViewCount;
    private TextView textViewAverage;
    private TextView textVievSD;
    private TextView textViewBHSZ;
    private TextView textViewHbA1c;
    /**
     * Window of this tab's main statistics; setDays moves only its from date.
     */
    private FromToDate fromToDate = new FromToDate();
    private double avr;
    private int cnt;
    private double sd;
    private int HypoMinDaySpan = 30; //Minimum spanning length for HbA1c and HKP calculation
    private int HypoSecondMinDaySpan = 45; //Extended spanning length for HKP calculation
    private int HypoMinResult = 90; //Minimum number of measurements for HKP calculation
    /**
     * Window for the two derived figures, shared by bhszSzamolas and HbA1cSzamolas.
     */
    private FromToDate fromToDate2 = new FromToDate();
    private String diabetesType;
    private int premealLimit = 25; //az összes mérésből hány százalék legyen premeal típusú
    private int postmealLimit = 25; //az összes mérésből hány százalék legyen postmeal típusú
    private int everydayMeasureLimit = 30; //hány nem egymás utáni napon van mérés
    /**
     * Cap on hypoValue; at 109, corr is 69 and base is 6, so base + 1 is still inside the table.
     */
    private int Hypo_max_limit = 109;




    /**
     * Moves the from date back by whole days in milliseconds; the -1L makes the product a long so
     * large day counts cannot overflow int. For example, setDays(6) puts the from date 518,400,000
     * ms before the to date. Returns this so it can be chained after the constructor.
     */
    public StatisticFragment setDays(int days){
        fromToDate.setFromDate(DateTimeFormat.dateOffset(fromToDate.getToDate(), -1L * days * 24 * 3600 * 1000));
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        MainActivity.fragmentekszama = 1;
        view = inflater.inflate(R.layout.fragment_statistic, container, false);
        textViewCount = view.findViewById(R.id.textViewMeresekSzamaErtek);
        textViewAverage = view.findViewById(R.id.textViewAtlagErtek);
        textVievSD = view.findViewById(R.id.textViewSzorasErtek);
        textViewBHSZ = view.findViewById(R.id.textViewBHSZErtek);
        textViewHbA1c = view.findViewById(R.id.textViewHba1cErtek);
        // The text views must be bound before calculate(), which writes into all five.
        calculate();
        return view;
    }

    @Override
    public void onReceiveBroadcastRefresh() {
        calculate();
    }

    private void calculate() {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.open();
        // The placeholders are filled by plain text replacement: values from 1.7 to 32.0, from the
        // from date to one day after the to date.
        String sql = StringLoader.loadString(getContext(), "sql/stddevsqrt.sql")
                .replace("{low}", 1.7 + "")
                .replace("{high}", 32.0 + "")
                .replace("{startdate}", DateTimeFormat.dateDb.format(fromToDate.getFromDate()))
                .replace("{stopdate}", DateTimeFormat.dateDb.format(DateTimeFormat.dateOffset(fromToDate.getToDate(),24L*3600*1000)));
        Cursor c = dataBaseManager.query(sql);
        // The query yields one row: a count, an average, and a third column whose square root is
        // shown as the deviation.
        c.moveToNext();
        cnt = c.getInt(0);
        textViewCount.setText(String.valueOf(cnt));
        avr = c.getDouble(1);
        textViewAverage.setText(String.format(Locale.getDefault(), "%.1f", avr));
        sd = c.getDouble(2);
        textVievSD.setText(String.format(Locale.getDefault(), "%.1f", Math.sqrt(sd)));

        c.close();
        // Only the derived figures are inside the try; an exception in bhszSzamolas also skips
        // HbA1cSzamolas and is shown as a message box.
        try {
            Preferences pref = Preferences.getInstance();
            diabetesType = pref.diabetesType;
            bhszSzamolas();
            HbA1cSzamolas();
        }catch (Exception e){
            MessageBox.show(getContext(), e.getMessage());
        }

    }



    private void bhszSzamolas(){
        // Tries a 30-day window, then a 45-day one, and needs at least HypoMinResult rows. Each
        // value is multiplied by 18.02 and rounded before summing.
        boolean ok = false;
        double avg = 0;
        double avgdiffpercents = 0;
        fromToDate2.setFromDate(DateTimeFormat.dateOffset(fromToDate2.getToDate(), -1L * HypoMinDaySpan * 24 * 3600 * 1000));
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.open();
        String sql = StringLoader.loadString(getContext(), "sql/glucosemeasurexday.sql")
                .replace("{startdate}", DateTimeFormat.dateDb.format(fromToDate2.getFromDate()));
        Cursor c = dataBaseManager.query(sql);

        double sum = 0;
        while (c.moveToNext()) {
            sum += Math.round(18.02 * c.getDouble(0));
        }
        c.close();
        int count = c.getCount();
        if (count >= HypoMinResult) {
            ok = true;
        }else{
            fromToDate2.setFromDate(DateTimeFormat.dateOffset(fromToDate2.getToDate(), -1L * HypoSecondMinDaySpan * 24 * 3600 * 1000));
            sql = StringLoader.loadString(getContext(), "sql/glucosemeasurexday.sql")
                    .replace("{startdate}", DateTimeFormat.dateDb.format(fromToDate2.getFromDate()));
            c = dataBaseManager.query(sql);
            sum = 0;
            while (c.moveToNext()) {
                sum += Math.round(18.02 * c.getDouble(0));
            }
            c.close();
            count = c.getCount();
            if (count >= HypoMinResult) {
                //ha ebben is legyen elegendő mérés
                ok = true;
            }else{
                textViewBHSZ.setText("-");
            }
        }
        if (ok) {
            // Mean of the scaled values, rounded to a whole number.
            avg = Math.round(sum/count);
            Log.i("avg","avg: " + avg/18.02);
            // Reruns whichever query supplied count and sums each row's absolute deviation from
            // that mean.
            c = dataBaseManager.query(sql);
            double avgdiff = 0;
            while (c.moveToNext()) {
                avgdiff += Math.abs(avg - Math.round(18.02 * c.getDouble(0))) ;
            }
            c.close();
            avgdiffpercents = avgdiff * 100;
            Log.i("avg", "avgdiff: " + avgdiff);
            double result = 0;
            double hypoValue=0; //ez azonos a HKP-vel

            // hypoValue is 100 × mean absolute deviation / (avg − 70). For example, avg 150 with a
            // mean deviation of 40 gives 4000 / 80 = 50. The avg > 70 test keeps the divisor
            // positive.
            if(avg>(70)) {
                hypoValue=avgdiffpercents/(count*(avg-70));

                if (hypoValue> Hypo_max_limit) {
                    hypoValue = Hypo_max_limit;
                }
                Log.i("hypoValue", "hypo: " + hypoValue + " count: " + count + " avg:"+ avg/18.02 + " avgdiffpercent:" + avgdiffpercents);
                if (hypoValue >= Min_HKP) {
                    // linear interpolation in the HKP_to_T2DM table (steps of 10 from 40)
                    double corr = hypoValue - 40.0;
                    int base = (int) (corr / 10);
                    double y1 = HKP_to_T2DM[base];
                    double y2 = HKP_to_T2DM[base + 1];
                    // Example: hypoValue 57 gives corr 17, base 1 and y = 87 + 7 × 151 / 10 =
                    // 192.7. Type "2" then gives (192.7 + 50) / 100 = 2.427, shown as 2.
                    double y = y1 + corr % 10 * (y2 - y1) / 10;
                    Log.i("hypoValue","hypo: " + y);
                    // Diabetes types other than "1" and "2" give 0, which is shown as "-".
                    if (diabetesType.equals("2")) {
                        result = (y + Hypo_T2DM_factor / 2) / Hypo_T2DM_factor;
                    } else if (diabetesType.equals("1")) {
                        result = (y + Hypo_T1DM_factor / 2) / Hypo_T1DM_factor;
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }

            }else{
                result = 0;
            }
            if (result!=0){
                    textViewBHSZ.setText(String.format("%d", Math.round(result)));
            } else {
                    textViewBHSZ.setText("-");
            }
        }
    }

    private void HbA1cSzamolas() {
        String underLimit = getResources().getString(R.string.under_5);
        String overLimit = getResources().getString(R.string.over_9);
        double avg = 0;
        double hba1c = 0;
        double sum = 0;
        int count = 0;
        int premealcount = 0;
        int postmealcount = 0; //postprandial, after meal
        int span = 0;

        // Always a 30-day window here, whichever window bhszSzamolas ended on.
        fromToDate2.setFromDate(DateTimeFormat.dateOffset(fromToDate2.getToDate(), -1L * HypoMinDaySpan * 24 * 3600 * 1000));
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.open();
        String sql = StringLoader.loadString(getContext(), "sql/glucosemeasurexday.sql")
                .replace("{startdate}", DateTimeFormat.dateDb.format(fromToDate2.getFromDate()));
        Cursor c = dataBaseManager.query(sql);
        // Starting value that no real date prefix equals, so the first row counts as a new day.
        String datum = "2016-00-00";
                while (c.moveToNext()) {
                    sum += c.getDouble(0);
                    Log.i("DATUM",c.getString(1));
                    // span counts changes in the first ten characters of column 1 between
                    // consecutive rows, so it equals the number of distinct days only when rows
                    // arrive ordered by date.
                    if(!datum.equals(c.getString(1).substring(0,10))) {
                        datum = c.getString(1).substring(0, 10);
                        span++;
                    }
                    // Columns 2 and 3 are flags; 1 marks a postmeal or a premeal measurement,
                    // respectively.
                    if(c.getInt(2)==1){
                        postmealcount++;
                    }
                    if(c.getInt(3)==1){
                        premealcount++;
                    }
                }
        // The average is rounded to one decimal before the estimate, so 7.96 becomes 8.0.
        avg = Math.round(sum/c.getCount() * 10)/10.0;
        count = c.getCount();
        Log.i("SUMCOUNT","sum: " + sum + ", count: " + count + ", avg: " + sum/c.getCount());
        double premealpercent = Math.round(100.0 * premealcount / c.getCount());
        double postmealpercent = Math.round(100.0 * postmealcount / c.getCount());
        Log.i("MEALCOUNT","premeal: " + premealpercent +", postmeal: " + postmealpercent + ", napok száma:"+ span);
        c.close();
        // The estimate needs at least 25% premeal rows, 25% postmeal rows and 30 counted days;
        // otherwise the view shows "-".
        if(premealpercent>=premealLimit && postmealpercent >= postmealLimit && span >= everydayMeasureLimit) {
            hba1c = HbA1cConstans1 + HbA1cConstans2 * avg;
            Log.i("HBA1C","avg30: " + avg + ", HbA1c: " + hba1c);
            if(hba1c < HbA1cLowLimit){
                textViewHbA1c.setText(underLimit);
            }else if(hba1c > HbA1cHighLimit){
                textViewHbA1c.setText(overLimit);
            }else{
                textViewHbA1c.setText(String.format("%.1f",(hba1c-HbA1c_CL))+"-"+String.format("%.1f",(hba1c+HbA1c_CL)));
            }
        }else {
            textViewHbA1c.setText("-");
        }
    }

}
