/*
 * Holds one blood glucose measurement as a row of the GLUCOSE table and supplies static helpers
 * that turn a reading into display text. The two glucoseToString overloads choose the out-of-range
 * label differently, one from a numeric validity code and the other from boolean flags. Both fall
 * back to the value printed with one decimal digit.
 */
package hu.e77.droid.enaplo.endpoint.jsontypes;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;
import hu.e77.droid.enaplo.database.annotations.SqlTable;
import hu.e77.droid.enaplo.endpoint.core.GsonIgnore;

import java.util.Locale;

@SqlTable(name = "GLUCOSE")
public class Measurement {

    /**
     * Only resultValidity picks a label here: 0x01 gives "LO", 0x03 gives "HI", and any other
     * code, such as 0x00 or 0x02, prints the number.
     */
    public static String glucoseToString(double glucose, boolean LowerRange, boolean HigherRange, int resultValidity) {
        if (resultValidity == 0x01)  // value lower than the lower accuracy limit
            return "LO";
        if (resultValidity == 0x03)  // value higher than the upper accuracy limit
            return "HI";

        // Formatting follows the device's default locale, so 5.0 becomes "5.0" under an English
        // locale and "5,0" under a Hungarian one. Text produced here may therefore not parse back
        // with Double.parseDouble.
        return String.format(Locale.getDefault(), "%.1f", glucose);
    }

    /**
     * LowerRange is checked first, so when both flags are true the result is "LO".
     */
    public static String glucoseToString(double glucose, boolean LowerRange, boolean HigherRange) {
        if (LowerRange) {
            return "LO";
        }
        if (HigherRange) {
            return "HI";
        }

        // Uses the same locale-dependent one-decimal formatting as the code-based overload, and is
        // reached only when neither flag is set.
        return String.format(Locale.getDefault(), "%.1f", glucose);
    }

    public static final double LOWEST_VALUE = 1.7;

    public static final double HIGHEST_VALUE = 32;

    /**
     * Local key assigned by AUTOINCREMENT. MeasurementId and serverEntryId are stored in separate
     * columns, and nothing here derives them from it.
     */
    @GsonIgnore
    @SqlColumn(name = "_id", order = 0, typeModifier = "PRIMARY KEY AUTOINCREMENT NOT NULL")
    public int id;

    @SqlColumn(name = "device_id", order = 1)
    public long DeviceId;

    @SqlColumn(name = "measurement_id", order = 2)
    public int MeasurementId;

    @SqlColumn(name = "glucose", order = 3)
    public double MeasurementValue;

    @SqlColumn(name = "date", order = 4)
    public String MeasurementDate;

    @SqlColumn(name = "measured_by_device", order = 5)
    public boolean MeasuredByDevice;       //manually, or by device?

    @SqlColumn(name = "marked", order = 6)//the note or bookmark for a measurement
    public boolean IsMarked;

    @SqlColumn(name = "blood_plazma", order = 7)
    public boolean Bloodplazma;

    /**
     * IsLow, IsHigh and isNormal are independent booleans, and nothing in this class keeps exactly
     * one of them true.
     */
    @SqlColumn(name = "low", order = 8)//it represents the RangeType
    public boolean IsLow;

    @SqlColumn(name = "high", order = 9)//it represents the RangeType
    public boolean IsHigh;

    @SqlColumn(name = "normal", order = 10)//it represents the RangeType
    public boolean isNormal;

    /**
     * Kept as the raw int that the first glucoseToString overload compares against 0x01 and 0x03.
     */
    @SqlColumn(name = "result_validity", order = 11)
    public int ResultValidity;

    @SqlColumn(name = "transfer_id", order = 12)
    public int TransferId;

    @SqlColumn(name = "hypo", order = 13)
    public boolean IsHypo;

    @SqlColumn(name = "sport", order = 14)
    public boolean IsSport;

    @SqlColumn(name = "post_meal", order = 15)
    public boolean IsPostmeal;

    @SqlColumn(name = "pre_meal", order = 16)
    public boolean IsPremeal;

    @SqlColumn(name = "fasting", order = 17)
    public boolean IsFasting;

    @SqlColumn(name = "ketone", order = 18)
    public boolean isKetone;

    @SqlColumn(name = "sync_time", order = 19)
    public String syncTime;

    @SqlColumn(name = "server_entry_id", order = 20)
    public int serverEntryId;

    @GsonIgnore
    @SqlColumn(name = "deleted", order = 21, typeModifier = "DEFAULT 0")
    public boolean deleted;
}
