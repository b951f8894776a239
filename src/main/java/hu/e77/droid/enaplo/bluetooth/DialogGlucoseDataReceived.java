/*
 * Three show overloads, one per record type, build the same kind of message. Each formats the
 * value with its unit, appends the record's date through dateToView, and passes a title resource
 * and an icon to MessageBox.
 */
package hu.e77.droid.enaplo.bluetooth;

import android.content.Context;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.Locale;

/**
 * Tells the user, in a MessageBox, the single record a meter has just sent: its value and its
 * date.
 */
public class DialogGlucoseDataReceived {

    /**
     * The glucose text, including the low, high and validity cases, comes from
     * Measurement.glucoseToString, and only the unit is appended here.
     */
    public static void show(Context context, Measurement measurement) {
        String value = Measurement.glucoseToString(measurement.MeasurementValue, measurement.IsLow,
                measurement.IsHigh, measurement.ResultValidity) + " mmol/l";
        MessageBox.show(context, context.getResources().getString(R.string.glucose),
                "Új vércukorérték érkezett:\n" + value + "\n" + dateToView(measurement.MeasurementDate),
                R.drawable.vercukor_kek2);
    }

    public static void show(Context context, ConsumedNutrition consumedNutrition) {
        // %.0f rounds half up to whole grams: 12.4 gives "12" and 12.5 gives "13".
        String value = String.format(Locale.getDefault(), "%.0f gramm", consumedNutrition.Carbohydrate);
        MessageBox.show(context, context.getResources().getString(R.string.carbohydrate),
                "Új szénhidrátérték érkezett:\n" + value + "\n" + dateToView(consumedNutrition.ConsumptionDate),
                R.drawable.szenhidrat_kek);
    }

    public static void show(Context context, UsedMedicine usedMedicine) {
        // One decimal place with the default locale's separator: 4.25 gives "4.3", or "4,3" under
        // a comma locale.
        String value = String.format(Locale.getDefault(), "%.1f Egység", usedMedicine.Quantity);
        MessageBox.show(context, context.getResources().getString(R.string.insulin),
                "Új inzulinérték érkezett:\n" + value + "\n" + dateToView(usedMedicine.ApplicationDate),
                R.drawable.insulin_kek);
    }

    /**
     * The records carry their date as yyyy-MM-dd'T'HH:mm; it is shown as yyyy.MM.dd. HH:mm. A date
     * that does not parse is shown as it stands.
     */
    private static String dateToView(String date) {
        // Any exception falls back to the raw input. A null date makes parse throw, returns null,
        // and the message then ends in "null".
        try {
            return DateTimeFormat.dateTimeView.format(DateTimeFormat.dateTimeIntellimed.parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
