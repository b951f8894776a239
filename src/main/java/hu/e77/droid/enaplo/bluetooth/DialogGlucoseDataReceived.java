package hu.e77.droid.enaplo.bluetooth;

import android.app.AlertDialog;
import android.content.Context;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Locale;

/**
 * Tells the user the single record a meter has just sent: its value and its date.
 */
public class DialogGlucoseDataReceived {

    public static void show(Context context, Measurement measurement) {
        String value = Measurement.glucoseToString(measurement.MeasurementValue, measurement.IsLow,
                measurement.IsHigh, measurement.ResultValidity) + " mmol/l";
        show(context, context.getResources().getString(R.string.glucose),
                "Új vércukorérték érkezett:\n" + value + "\n" + dateToView(measurement.MeasurementDate),
                R.drawable.vercukor_kek2);
    }

    public static void show(Context context, ConsumedNutrition consumedNutrition) {
        String value = String.format(Locale.getDefault(), "%.0f gramm", consumedNutrition.Carbohydrate);
        show(context, context.getResources().getString(R.string.carbohydrate),
                "Új szénhidrátérték érkezett:\n" + value + "\n" + dateToView(consumedNutrition.ConsumptionDate),
                R.drawable.szenhidrat_kek);
    }

    public static void show(Context context, UsedMedicine usedMedicine) {
        String value = String.format(Locale.getDefault(), "%.1f Egység", usedMedicine.Quantity);
        show(context, context.getResources().getString(R.string.insulin),
                "Új inzulinérték érkezett:\n" + value + "\n" + dateToView(usedMedicine.ApplicationDate),
                R.drawable.insulin_kek);
    }

    private static void show(Context context, String title, String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * The records carry their date as yyyy-MM-dd'T'HH:mm; it is shown as yyyy.MM.dd. HH:mm. A date
     * that does not parse is shown as it stands.
     */
    private static String dateToView(String date) {
        try {
            return DateTimeFormat.dateTimeView.format(DateTimeFormat.dateTimeIntellimed.parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
