/*
 * Builds a diary record from form values and writes it to the local database, with one static
 * method per record kind: glucose measurement, insulin use, carbohydrate intake, sport and daily
 * notes. Each method formats the given date with DateTimeFormat.dateTimeIntellimed and fills the
 * record's fields. It then opens the DataBaseManager instance and either updates the row whose _id
 * equals the given id or inserts a new row when that id is zero or negative. Where a method sets a
 * server-side identifier (MeasurementId, UsedMedicineId or serverEntryId), it sets it to zero.
 */
package hu.e77.droid.enaplo.database;

import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.util.Date;

public class SaveValues {
    /**
     * Copies each flag onto a Measurement field and derives ResultValidity from the low and high
     * flags; selfMeasured ends up in MeasuredByDevice and deviceId in DeviceId.
     */
    public static void saveGlucose(long glucoseId, Date dateTime, double val, boolean low,
                                   boolean high, boolean plasma, boolean marked, boolean sport, boolean premeal, boolean postmeal,
                                   boolean fasting, boolean hypo, boolean selfMeasured, long deviceId)
    {
        Measurement m = new Measurement();
        m.DeviceId = deviceId;
        m.MeasurementId = 0;
        m.MeasurementValue = val;
        m.MeasurementDate = DateTimeFormat.dateTimeIntellimed.format(dateTime);
        m.MeasuredByDevice = selfMeasured;
        m.IsMarked = marked;
        m.Bloodplazma = plasma;
        m.IsLow = low;
        m.IsHigh = high;
        m.TransferId = 0;
        m.IsHypo = hypo;
        m.IsSport = sport;
        m.IsPostmeal = postmeal;
        m.IsPremeal = premeal;
        m.IsFasting = fasting;
        m.serverEntryId = 0;

        // ResultValidity is 2 unless a flag changes it: low gives 1 and high gives 3. Low is
        // checked first, so low=true with high=true yields 1.
        m.ResultValidity = 2;
        if (m.IsLow)
            m.ResultValidity = 1;
        else if (m.IsHigh)
            m.ResultValidity = 3;

        DataBaseManager dataBase = DataBaseManager.getInstance();
        // open() comes before every update or insert in this class.
        dataBase.open();
        if (glucoseId > 0)
        {
            // For glucoseId 42 the clause is "_id = 42"; the where-args are null because the id is
            // formatted straight into the text.
            String where = String.format("_id = %d", glucoseId);
            dataBase.update(m, where, null);
        }
        else{
            // A glucoseId of 0 or less, such as 0 for a new entry, always inserts a fresh row.
            dataBase.insert(m);
        }
    }

    public static void saveInsulin(int insulinId, Date dateTime, double amount, int time){
        UsedMedicine u = new UsedMedicine();
        u.ApplicationDate = DateTimeFormat.dateTimeIntellimed.format(dateTime);
        // The time argument is stored unchanged in TTT.
        u.TTT = time;
        u.Quantity = amount;
        // serverEntryId stays 0, which keeps the server delete call from being sent for this
        // entry.
        u.UsedMedicineId = 0;

        DataBaseManager dataBase = DataBaseManager.getInstance();
        dataBase.open();
        if (insulinId > 0){
            String where = String.format("_id = %d", insulinId);
            // The local id is also copied onto the record before the update, so the object and its
            // where clause name the same row.
            u.id = insulinId;
            dataBase.update(u, where, null);
        } else{
            dataBase.insert(u);
        }
    }

    public static void saveCarbohydrate(int carboId, Date dateTime, int carbohydrate, String notes){
        ConsumedNutrition c = new ConsumedNutrition();
        c.ConsumptionDate = DateTimeFormat.dateTimeIntellimed.format(dateTime);
        c.Carbohydrate = carbohydrate;
        // The notes string is stored as given, null included.
        c.Note = notes;
        c.serverEntryId = 0;

        DataBaseManager dataBase = DataBaseManager.getInstance();
        dataBase.open();
        if (carboId > 0){
            c.id = carboId;
            String where = String.format("_id = %d", carboId);
            dataBase.update(c, where, null);
        } else{
            dataBase.insert(c);
        }
    }

    /**
     * sportId is the local row id, while sportType is stored in SportId and intensity in
     * SportIntensityId.
     */
    public static void saveSport(int sportId, Date dateTime, int duration, int sportType, int intensity){
        PatientSport p = new PatientSport();
        p.SportBegin = DateTimeFormat.dateTimeIntellimed.format(dateTime);
        p.Duration = duration;
        p.SportId = sportType;
        p.SportIntensityId = intensity;

        DataBaseManager dataBase = DataBaseManager.getInstance();
        dataBase.open();
        if (sportId > 0){
            p.id = sportId;
            String where = String.format("_id = %d", sportId);
            dataBase.update(p, where, null);
        } else{
            dataBase.insert(p);
        }
    }

    public static void saveDailyInfo(int dailyInfoId, Date dateTime, String feelingTags, String notes){
        DailyInfo d = new DailyInfo();
        d.DailyInfoDateTime = DateTimeFormat.dateTimeIntellimed.format(dateTime);
        // The feeling tags are stored as one unparsed string in DefaultCommentIds.
        d.DefaultCommentIds = feelingTags;
        d.CommentText = notes;

        DataBaseManager dataBase = DataBaseManager.getInstance();
        dataBase.open();
        if (dailyInfoId > 0){
            d.id = dailyInfoId;
            String where = String.format("_id = %d", dailyInfoId);
            dataBase.update(d, where, null);
        } else{
            dataBase.insert(d);
        }
    }
}
