/*
 * Describes one ketone reading in two forms: as a row of the KETON table, through SqlColumn
 * annotations with an explicit column order, and as a JSON shape. In the JSON form, the local
 * bookkeeping fields are marked GsonIgnore. ketoneToString turns a reading into display text.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

import java.util.Locale;

@SqlTable(name = "KETON")
public class KetonMeasurement {
    @GsonIgnore
    @SqlColumn(name = "_id", typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL", order = 0)
    public int id;
    @SqlColumn(name = "device_id", order = 1)
    public long DeviceId;
    @SqlColumn(name = "measurement_id", order = 2)
    public int MeasurementId;
    @SqlColumn(name ="ketone", order = 3)
    public double MeasurementValue;
    @SqlColumn(name="date", order = 4)
    public String MeasurementDate;
    @SqlColumn(name="measured_by_device", order = 5)
    public boolean MeasuredByDevice;
    @SqlColumn(name = "marked", order = 6)
    public boolean IsMarked;

    /**
     * synced and deleted both default to 0 in the table, and synced also starts false in Java.
     */
    @SqlColumn(name = "synchronized", typeModifier = "DEFAULT 0", order = 7)
    @GsonIgnore
    public boolean synced = false;

    @SqlColumn(name = "deleted", typeModifier = "DEFAULT 0", order = 8)
    @GsonIgnore
    public boolean deleted;

    //a keton érték szöveges alakja, határértékeknél "LO" vagy "HI"
    public static String ketoneToString(double ketone, boolean ketoLow, boolean ketoHigh) {
        // The low flag wins over the high flag when both are set.
        if (ketoLow) {
            return "LO";
        }
        if (ketoHigh) {
            return "HI";
        }
        // Uses one decimal in the device locale, so 5.0 gives "5.0", or "5,0" where a comma is the
        // decimal separator.
        return String.format(Locale.getDefault(), "%.1f", ketone);
    }
}
