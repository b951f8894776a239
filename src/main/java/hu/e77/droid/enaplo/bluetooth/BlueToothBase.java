/*
 * Turns glucose-meter records received over Bluetooth into glucose, carbohydrate and insulin rows
 * in the local SQLite database, then reports the transfer to the user. Subclasses drive the
 * lifecycle: connected() resets the per-transfer counters and error flag, and disconnected() hands
 * over the buffered measurement and context lists. processData first saves measurements that have
 * no context, then pairs each context with its measurement by sequence number. The pairs go
 * through receiveGlucoseMeasurementContext to one of SaveGlucose, SaveMeal or SaveInsulin. Those
 * methods share the current measurement/context fields, the error flag, the received-record count
 * and the compiled SQL statements, so calls must stay on one thread and in this order.
 */
package hu.e77.droid.enaplo.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.fragment.BroadcastRefreshFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public abstract class BlueToothBase {

    /**
     * These UUIDs are 16-bit Bluetooth SIG assigned numbers expanded onto the standard Bluetooth
     * base UUID, so they match the Glucose service, its characteristics and the client
     * characteristic configuration descriptor used to enable notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_SERVICE              = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_FEATURE              = UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT  = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");

    public static final UUID GLUCOSE_MEASUREMENT_VALUE    = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");

    /**
     * Compared against the lower-cased device name, so entries must be written in lower case to
     * ever match.
     */
    static final String[] DCONT_PREFIXES = {"dcont66"};

    protected boolean mReconnectAftedDisconnect;
    protected String mDeviceAddress;

    /**
     * Kept in step with the listener by doConnectState; true between connected() and
     * disconnected().
     */
    protected boolean mConnected;
    protected Context mContext;
    protected IConnectionStateListener mConnectionStateListener;


    /**
     * Matches by name prefix only, case-insensitively: a device named "DCONT66-1234" is
     * lower-cased to "dcont66-1234" and returns true.
     */
    public static boolean IsDcontDevice(BluetoothDevice device)
    {
        String name = device.getName().toLowerCase();
        for (String prefix : DCONT_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }

        return false;

    }


    //region Data processing

    public abstract void doResume();

    public abstract void doPause();

    public abstract void doDestroy();

    public abstract void doCreate(Context context);

    /**
     * The first record saved in a transfer, kept so disconnected() can show it in a dialog when
     * exactly one record arrived; only the first Save* call of a transfer sets one of these.
     */
    private Measurement oneDataMeasurementGlucose;
    private ConsumedNutrition oneDataMeasurementMeal;
    private UsedMedicine oneDataMeasurementInsulin;

    /**
     * Once set, every Save* call returns early until connected() clears it, and disconnected()
     * shows an error box instead of the data summary.
     */
    private boolean error;

    /**
     * Records counted in the current transfer; 0 means nothing to report, 1 shows the
     * single-record dialog, more shows a summary.
     */
    private int mReceivedDataCount;
    /**
     * The measurement and context being processed; every save path reads them and clears both
     * afterwards.
     */
    private GlucoseMeasurement mGlucoseMeasurement;
    private GlucoseMeasurementContext mGlucoseMeasurementContext;

    /**
     * Precondition: when contextInformationFollows is true, mGlucoseMeasurementContext must
     * already be set, because its sequence number and flags are read without a null check.
     */
    Measurement measurementFromGlucoseData()
    {
        // A missing measurement or base time marks the whole transfer as failed rather than
        // skipping one record.
        if (mGlucoseMeasurement == null || mGlucoseMeasurement.baseTime == null) {
            error = true;
            return null;
        }

        // The device reports months 1-based, Calendar expects 0-based
        Calendar baseTime = new GregorianCalendar(mGlucoseMeasurement.baseTime.year,
                mGlucoseMeasurement.baseTime.month - 1,
                mGlucoseMeasurement.baseTime.day,
                mGlucoseMeasurement.baseTime.hour,
                mGlucoseMeasurement.baseTime.minute,
                0);

        // Seconds are fixed at 0 and the calendar uses the default time zone, so the stored time
        // has minute resolution in local time.
        Date measurementTime = new Date(baseTime.getTimeInMillis());

        if (mGlucoseMeasurement.contextInformationFollows) {
            // A context whose sequence number differs from its measurement's aborts the transfer
            // instead of attaching the wrong meal or exercise flags.
            if (mGlucoseMeasurement.sequenceNumber != mGlucoseMeasurementContext.sequenceNumber) {
                error = true;
                return null;
            }
        }

        Measurement m = new Measurement();
        try {
            // A numeric serial number in preferences wins; otherwise the MAC address is read as
            // hex and masked to 32 bits, for example "00:11:22:33:44:55" becomes 0x001122334455,
            // masked to 0x22334455.
            m.DeviceId = Long.parseLong(Preferences.getInstance().glucoseMeterSerialNumber);
        }catch (Exception e){
            m.DeviceId = Long.valueOf(mDeviceAddress.replace(":", ""), 16) & 0xffffffffL;
        }
        m.MeasurementDate = DateTimeFormat.dateTimeIntellimed.format(measurementTime);
        m.MeasurementValue = mGlucoseMeasurement.getGlucoseAsMmolPerLiter();
        // A zero reading is stored as 0.1, so a saved measurement never carries a value of exactly
        // zero.
        if(m.MeasurementValue == 0.0){
            m.MeasurementValue=0.1;
        }
        m.IsHigh = mGlucoseMeasurement.SensorResultHigherThanTheDeviceCanProcess;
        m.IsLow = mGlucoseMeasurement.SensorResultLowerThanTheDeviceCanProcess;
        m.IsHypo= false;
        m.isNormal = false;
        // 1 means low, 3 means high, 2 otherwise; low takes precedence when both flags are set.
        m.ResultValidity = 2;
        if (m.IsLow) m.ResultValidity = 1;
        else if (m.IsHigh) m.ResultValidity = 3;

        m.MeasuredByDevice = true;

        // Every context-derived flag is false when no context follows, so a context-less reading
        // is saved as unmarked, not sport, and with no meal timing.
        m.IsMarked = mGlucoseMeasurement.contextInformationFollows && mGlucoseMeasurementContext.extendedFlagsPresent;

        m.IsSport = mGlucoseMeasurement.contextInformationFollows && mGlucoseMeasurementContext.exerciseDurationAndExerciseIntensityPresent;
        m.IsPremeal = mGlucoseMeasurement.contextInformationFollows && mGlucoseMeasurementContext.mealPresent && mGlucoseMeasurementContext.meal.equals(BleGlucoseProfile.GlucoseMeasurementContextMeal.BLE_GLS_CONTEXT_MEAL_PREPRANDIAL);
        m.IsPostmeal = mGlucoseMeasurement.contextInformationFollows && mGlucoseMeasurementContext.mealPresent && mGlucoseMeasurementContext.meal.equals(BleGlucoseProfile.GlucoseMeasurementContextMeal.BLE_GLS_CONTEXT_MEAL_POSTPRANDIAL);
        m.IsFasting = mGlucoseMeasurement.contextInformationFollows && mGlucoseMeasurementContext.mealPresent && mGlucoseMeasurementContext.meal.equals(BleGlucoseProfile.GlucoseMeasurementContextMeal.BLE_GLS_CONTEXT_MEAL_FASTING);

        m.serverEntryId = 0;

        return m;
    }

    private DataBaseManager db;
    private SQLiteStatement stmtInsert;
    private SQLiteStatement stmtQuery;

    /**
     * 21 placeholders, bound in SaveGlucose in column order; sync_time is bound as an empty
     * string, and server_entry_id and deleted as 0.
     */
    final String sqlInsertGlucose=
            "INSERT INTO GLUCOSE (device_id, measurement_id, glucose, date, measured_by_device, marked, blood_plazma, low, high, normal, result_validity ,transfer_id, hypo, sport, post_meal, pre_meal, fasting,ketone,sync_time,server_entry_id, deleted) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    /**
     * Duplicate test: a row counts as present when glucose is within 0.02 and the date and every
     * listed flag match.
     */
    final String sqlQueryGlucose = "SELECT COUNT(*) FROM GLUCOSE WHERE abs(glucose-?)<0.02 AND date=? AND measured_by_device=? AND marked=? AND blood_plazma=? AND low=? AND high=? AND hypo=? AND sport=? AND post_meal=? AND pre_meal=? AND fasting=?";


    /**
     * Same duplicate test as above but without the low and high columns; this is the variant
     * SaveGlucose compiles.
     */
    final String sqlQueryGlucose2 = "SELECT COUNT(*) FROM GLUCOSE WHERE abs(glucose-?)<0.02 AND date=? AND measured_by_device=? AND marked=? AND blood_plazma=?  AND hypo=? AND sport=? AND post_meal=? AND pre_meal=? AND fasting=?";



    /**
     * Builds a Measurement from the current measurement/context and inserts it unless an equal row
     * already exists.
     */
    public void SaveGlucose(){
        if(error)return;
        Measurement m = measurementFromGlucoseData();

        if(error)return;

        // Example: the first record of a transfer always counts; a later record counts only when
        // it came without context, so its count is not added again when its paired context is
        // delivered.
        if(mReceivedDataCount==0){
            oneDataMeasurementGlucose = m;
        }

        if(mReceivedDataCount==0)
        {
            mReceivedDataCount++;
        }
        else if(!mGlucoseMeasurement.contextInformationFollows) {
            mReceivedDataCount++;
        }

        // Cleared so a later save without a fresh measurement hits the null check and flags an
        // error instead of reusing stale data.
        mGlucoseMeasurement = null;
        mGlucoseMeasurementContext = null;

        DataBaseManager dbN = DataBaseManager.getInstance();
        // The statements are tied to the database they were compiled on, so a new DataBaseManager
        // instance is opened and gets freshly compiled statements.
        if(db!=dbN)
        {
            db=dbN;
            db.open();


            stmtInsert = db.getDataBase().compileStatement(sqlInsertGlucose);
            stmtQuery = db.getDataBase().compileStatement(sqlQueryGlucose2);
        }

        // stmtInsert and stmtQuery are shared by the glucose, meal and insulin paths, so they are
        // compiled here from the glucose SQL on every call, after the previous ones are closed.
        stmtInsert.close();
        stmtQuery.close();
        stmtInsert = db.getDataBase().compileStatement(sqlInsertGlucose);
        stmtQuery =  db.getDataBase().compileStatement(sqlQueryGlucose2);
        stmtQuery.clearBindings();
        stmtQuery.bindDouble(1, m.MeasurementValue);
        // Only the first 16 characters of the formatted date are stored and compared, so the query
        // matches exactly what the insert writes.
        stmtQuery.bindString(2, m.MeasurementDate.substring(0,16));
        stmtQuery.bindLong(3, (m.MeasuredByDevice)?1:0);
        stmtQuery.bindLong(4, (m.IsMarked)?1:0);
        stmtQuery.bindLong(5, (m.Bloodplazma)?1:0);
        stmtQuery.bindLong(6, (m.IsHypo)?1:0);
        stmtQuery.bindLong(7, (m.IsSport)?1:0);
        stmtQuery.bindLong(8, (m.IsPostmeal)?1:0);
        stmtQuery.bindLong(9, (m.IsPremeal)?1:0);
        stmtQuery.bindLong(10, (m.IsFasting)?1:0);
        // COUNT(*) returns one row, so simpleQueryForLong reads it directly; any match skips the
        // insert.
        boolean exist = stmtQuery.simpleQueryForLong()>0;
        if(!exist) {
            stmtInsert.clearBindings();
            stmtInsert.bindDouble(1, m.DeviceId);
            stmtInsert.bindLong(2, m.MeasurementId);
            stmtInsert.bindDouble(3, m.MeasurementValue);
            stmtInsert.bindString(4, m.MeasurementDate.substring(0,16));
            stmtInsert.bindLong(5, (m.MeasuredByDevice) ? 1 : 0);
            stmtInsert.bindLong(6, (m.IsMarked) ? 1 : 0);
            stmtInsert.bindLong(7, (m.Bloodplazma) ? 1 : 0);
            stmtInsert.bindLong(8, (m.IsLow) ? 1 : 0);
            stmtInsert.bindLong(9, (m.IsHigh) ? 1 : 0);
            stmtInsert.bindLong(10, (m.isNormal) ? 1 : 0);
            m.ResultValidity = 2;
            if (m.IsLow) m.ResultValidity = 1;
            else if (m.IsHigh) m.ResultValidity = 3;
            stmtInsert.bindLong(11, m.ResultValidity);
            stmtInsert.bindLong(12, m.TransferId);
            stmtInsert.bindLong(13, (m.IsHypo) ? 1 : 0);
            stmtInsert.bindLong(14, (m.IsSport) ? 1 : 0);
            stmtInsert.bindLong(15, (m.IsPostmeal) ? 1 : 0);
            stmtInsert.bindLong(16, (m.IsPremeal) ? 1 : 0);
            stmtInsert.bindLong(17, (m.IsFasting) ? 1 : 0);
            stmtInsert.bindLong(18, (m.isKetone) ? 1 : 0);
            stmtInsert.bindString(19, "");
            stmtInsert.bindLong(20, 0);
            stmtInsert.bindLong(21, 0);




            stmtInsert.executeInsert();

        }
    }
    /**
     * Same time, sequence-number and device-id rules as the glucose conversion, but it always
     * reads the context, so it must only run once a context is set.
     */
    ConsumedNutrition nmeasurementFromMealData()
    {
        if (mGlucoseMeasurement == null || mGlucoseMeasurement.baseTime == null) {
            error = true;
            return null;
        }

        Calendar baseTime = new GregorianCalendar(mGlucoseMeasurement.baseTime.year,
                mGlucoseMeasurement.baseTime.month - 1,
                mGlucoseMeasurement.baseTime.day,
                mGlucoseMeasurement.baseTime.hour,
                mGlucoseMeasurement.baseTime.minute,
                0);

        Date measurementTime = new Date(baseTime.getTimeInMillis());

        if (mGlucoseMeasurement.contextInformationFollows) {
            if (mGlucoseMeasurement.sequenceNumber != mGlucoseMeasurementContext.sequenceNumber) {
                error = true;
                return null;
            }
        }

        ConsumedNutrition m = new ConsumedNutrition();

        try {
            m.DeviceId = Long.parseLong(Preferences.getInstance().glucoseMeterSerialNumber);
        }catch (Exception e){
            m.DeviceId = Long.valueOf(mDeviceAddress.replace(":", ""), 16) & 0xffffffffL;
        }

        m.ConsumptionDate = DateTimeFormat.dateTimeIntellimed.format(measurementTime);

        m.Carbohydrate = mGlucoseMeasurementContext.carbohydrate;
        // A carbohydrate value of 1023 is stored as 0; any other value is copied unchanged.
        if (mGlucoseMeasurementContext.carbohydrate == 1023) {
            m.Carbohydrate = 0;
        }else{
            m.Carbohydrate = mGlucoseMeasurementContext.carbohydrate;
        }

        m.MeasuredByDevice = true;
        m.serverEntryId = 0;
        m.syncTime = "";

        return m;
    }

    /**
     * SaveMeal inserts through db.insert rather than this statement, and the duplicate check uses
     * sqlQueryMeal.
     */
    final String sqlInsertMeal =
            "INSERT INTO CARBOHYDRATE (device_id, consumed_nutrition_id,date,carbohydrate,note, measured_by_device, sync_time, server_entry_id, deleted) VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * Duplicate test for meals: carbohydrate within 0.02, same 16-character date and same
     * measured-by-device flag.
     */
    final String sqlQueryMeal = "SELECT COUNT(*) FROM CARBOHYDRATE WHERE abs(carbohydrate-?)<0.02  AND date=? AND measured_by_device=?";

    /**
     * Unlike SaveGlucose, each meal saved increments the count, whether or not it is the first
     * record.
     */
    public void SaveMeal(){
        if(error)return;
        ConsumedNutrition m = nmeasurementFromMealData();
        if (error) return;
        if(mReceivedDataCount==0)
            oneDataMeasurementMeal = m;
        mGlucoseMeasurement = null;
        mGlucoseMeasurementContext = null;
        mReceivedDataCount++;


        DataBaseManager dbN = DataBaseManager.getInstance();
        if(db!=dbN)
        {
            db=dbN;
            db.open();

            stmtInsert = db.getDataBase().compileStatement(sqlInsertMeal);
            stmtQuery = db.getDataBase().compileStatement(sqlQueryMeal);
        }
        // Recompiled from the meal SQL because the statement fields are shared with the other
        // record types; the previous ones are closed first.
        stmtInsert.close();
        stmtQuery.close();
        stmtInsert = db.getDataBase().compileStatement(sqlInsertMeal);
        stmtQuery = db.getDataBase().compileStatement(sqlQueryMeal);
        stmtQuery.clearBindings();
        stmtQuery.bindDouble(1, m.Carbohydrate);
        stmtQuery.bindString(2, m.ConsumptionDate.substring(0,16));
        stmtQuery.bindLong(3, (m.MeasuredByDevice)?1:0);
        boolean exist = stmtQuery.simpleQueryForLong()>0;
        if(!exist) {
            // The row is written through DataBaseManager.insert with the ConsumedNutrition object,
            // not through stmtInsert.
            db.insert(m);
        }
    }

    /**
     * Like the meal conversion, it reads the context unconditionally, so it is only reached from
     * the context path.
     */
    UsedMedicine nmeasurementFromInsulinData()
    {
        if (mGlucoseMeasurement == null || mGlucoseMeasurement.baseTime == null) {
            error = true;
            return null;
        }

        Calendar baseTime = new GregorianCalendar(mGlucoseMeasurement.baseTime.year,
                mGlucoseMeasurement.baseTime.month - 1,
                mGlucoseMeasurement.baseTime.day,
                mGlucoseMeasurement.baseTime.hour,
                mGlucoseMeasurement.baseTime.minute,
                0);

        Date measurementTime = new Date(baseTime.getTimeInMillis());

        if (mGlucoseMeasurement.contextInformationFollows) {
            if (mGlucoseMeasurement.sequenceNumber != mGlucoseMeasurementContext.sequenceNumber) {
                error = true;
                return null;
            }
        }

        UsedMedicine m = new UsedMedicine();
        try {
            m.DeviceId = Long.parseLong(Preferences.getInstance().glucoseMeterSerialNumber);
        }catch (Exception e){
            m.DeviceId = Long.valueOf(mDeviceAddress.replace(":",""), 16) & 0xffffffffL;
        }

        m.ApplicationDate = DateTimeFormat.dateTimeIntellimed.format(measurementTime);

        m.TTT = 999999997;
        // A medication value of 1023 becomes a quantity of 0; any other value is used as the
        // quantity.
        if (mGlucoseMeasurementContext.medication == 1023) {
            m.Quantity = 0;
        }else{
            m.Quantity = mGlucoseMeasurementContext.medication;
        }
        m.UsedMedicineId = 0;
        m.MeasuredByDevice = true;




        m.serverEntryId = 0;
        m.syncTime = "";

        return m;
    }

    final String sqlInsertInsulin =
            "INSERT INTO INSULIN (_id,device_id,used_medicine_id,ttt,date,insulin, measured_by_device,  sync_time, server_entry_id, deleted) VALUES (?,?,?,?,?,?,?,?,?,?)";
    /**
     * Duplicate test for insulin: quantity within 0.02, same 16-character date and same
     * measured-by-device flag.
     */
    final String sqlQueryInsulin = "SELECT COUNT(*) FROM INSULIN WHERE abs(insulin-?)<0.02  AND date=? AND measured_by_device=?";

    /**
     * Mirrors SaveMeal: counts every saved record and skips the insert when a matching row exists.
     */
    public void SaveInsulin(){
        if(error)return;
        UsedMedicine m = nmeasurementFromInsulinData();
        if (error) return;
        if(mReceivedDataCount==0)
            oneDataMeasurementInsulin = m;
        mGlucoseMeasurement = null;
        mGlucoseMeasurementContext = null;
        mReceivedDataCount++;


        DataBaseManager dbN = DataBaseManager.getInstance();
        if(db!=dbN)
        {
            db=dbN;
            db.open();

            stmtInsert = db.getDataBase().compileStatement(sqlInsertInsulin);
            stmtQuery = db.getDataBase().compileStatement(sqlQueryInsulin);
        }
        // Recompiled from the insulin SQL because the statement fields are shared with the other
        // record types; the previous ones are closed first.
        stmtInsert.close();
        stmtQuery.close();
        stmtInsert = db.getDataBase().compileStatement(sqlInsertInsulin);
        stmtQuery = db.getDataBase().compileStatement(sqlQueryInsulin);
        stmtQuery.clearBindings();
        stmtQuery.bindDouble(1, m.Quantity);
        stmtQuery.bindString(2, m.ApplicationDate.substring(0,16));
        stmtQuery.bindLong(3, (m.MeasuredByDevice)?1:0);
        boolean exist = stmtQuery.simpleQueryForLong()>0;
        if(!exist) {
            db.insert(m);
        }
    }

    /**
     * Two passes: the first saves context-less readings as they come; the second delivers each
     * context together with the measurement whose sequence number it matches.
     */
    protected void processData(ArrayList<GlucoseMeasurementContext> mGlucoseMeasurementContexts, ArrayList<GlucoseMeasurement> mGlucoseMeasurements){

        Log.i("KKQ", "processData started  : " + mGlucoseMeasurementContexts.size()+"__"+mGlucoseMeasurements.size());

        if(mGlucoseMeasurements.size()>0)
        {

            for(int i=0; i<mGlucoseMeasurements.size();i++)
            {
                receiveGlucoseMeasurement(mGlucoseMeasurements.get(i));
            }
        }


        if(mGlucoseMeasurementContexts.size()>0)
        {
            // Every measurement is compared with every context, so a context whose sequence number
            // matches no measurement is never delivered and is dropped.
            for (int i = 0; i < mGlucoseMeasurements.size(); i++) {
                for (int j=0; j<mGlucoseMeasurementContexts.size();j++) {

                    if(mGlucoseMeasurements.get(i).sequenceNumber==mGlucoseMeasurementContexts.get(j).sequenceNumber)
                    {
                        // The save paths read mGlucoseMeasurement for the time and sequence check,
                        // so it must be set to the paired measurement before the context is
                        // delivered.
                        mGlucoseMeasurement = mGlucoseMeasurements.get(i);
                        receiveGlucoseMeasurementContext(mGlucoseMeasurementContexts.get(j));
                    }
                }
            }
        }

        // Empties the caller's lists, so the same records are not processed again on the next
        // disconnect.
        mGlucoseMeasurementContexts.clear();
        mGlucoseMeasurements.clear();
    }

    /**
     * Starts a transfer: clears the count and error flag left from any earlier transfer, then
     * reports the connected state.
     */
    protected void  connected(){
        mReceivedDataCount = 0;
        error = false;

        doConnectState(true);
    }



    public abstract void disconnect(boolean reConnect);

    public abstract void connect();

    /**
     * Ends a transfer: processes whatever was buffered, reports the disconnected state, then shows
     * one result, in order of priority: error, one record, or several records.
     */
    protected void disconnected(ArrayList<GlucoseMeasurementContext> mGlucoseMeasurementContexts, ArrayList<GlucoseMeasurement> mGlucoseMeasurements) {

        Log.i("KKQ", "disconnected  : " + mGlucoseMeasurementContexts.size()+"__"+mGlucoseMeasurements.size());

        // Processing is skipped when both lists are empty, leaving the count at 0 so no dialog
        // appears.
        if (mGlucoseMeasurementContexts.size()>0 || mGlucoseMeasurements.size()>0) {
            processData(mGlucoseMeasurementContexts,mGlucoseMeasurements);
        }

        doConnectState(false);

        if (error) {
            MessageBox.show(mContext, "Adatkapcsolat hiba", "Hiba történt az adatok fogadása közben.\nPróbálja újra!", R.drawable.vercukor_kek2);
        } else if (mReceivedDataCount == 1) {
            if(oneDataMeasurementGlucose != null) {
                DialogGlucoseDataReceived.show(mContext, oneDataMeasurementGlucose);
            }
            else if(oneDataMeasurementMeal != null) {
                DialogGlucoseDataReceived.show(mContext, oneDataMeasurementMeal);
            }
            else if(oneDataMeasurementInsulin != null) {
                DialogGlucoseDataReceived.show(mContext, oneDataMeasurementInsulin);
            }
            // The system notification is added only when the main activity is not in the
            // foreground; the dialog is shown either way.
            if(!MainActivity.isInForeground) {
                notifyThis("Dcont eNAPLÓ", "1 db új adat érkezett !");
            }
        } else if (mReceivedDataCount > 1) {
            MessageBox.show(mContext, String.format("Több új adat érkezett !", mReceivedDataCount), null, R.drawable.dcont100_kek);
            if(!MainActivity.isInForeground) {
                notifyThis("Dcont eNAPLÓ", "Több új adat érkezett !");
            }
        }

        // Reset after reporting, so a later disconnect without new data shows nothing and a later
        // single record is not shown as this transfer's record.
        mReceivedDataCount = 0;
        oneDataMeasurementGlucose = null;
        oneDataMeasurementMeal = null;
        oneDataMeasurementInsulin = null;
        // Sent after every disconnect, whether data arrived or not, so listening fragments reload
        // their lists.
        BroadcastRefreshFragment.sendBroadcastRefresh(mContext);
    }


    /**
     * Posts a notification that opens MainActivity when tapped and is dismissed after the tap.
     */
    public void notifyThis(String title, String message) {

        // Android 8.0 and later require a channel; channel "0" is created or updated on every call
        // before the notification is posted.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){

            NotificationChannel nc = new NotificationChannel("0", title, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = ( NotificationManager )mContext.getSystemService( Context.NOTIFICATION_SERVICE );
            nc.setDescription("1");
            nc.enableVibration(true);
            notificationManager.createNotificationChannel(nc);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "0");
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            // FLAG_ONE_SHOT lets the pending intent be sent once; request code 1251 keeps it apart
            // from the pre-O branch, which uses 0.
            pendingIntent = PendingIntent.getActivity(mContext, 1251, intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentTitle(title)
                    .setSmallIcon(R.drawable.dcont100_kek)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setChannelId("0")
                    .setContentIntent(pendingIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int notificationId = 0;

            // Id 0 is fixed, so each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(notificationId, builder.build());

        }else {

            // Pre-O branch: the notification opens the app as a launcher intent and uses the fixed
            // id 1, so it also replaces its predecessor.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.dcont100_kek)
                    .setTicker("Új adat érkezett !")
                    .setContentTitle(title)
                    .setChannelId("CHANNELID")
                    .setContentText(message);
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            builder.setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1, builder.build());
        }


    }

    //endregion

    //region Data receive

    protected void receiveGlucoseMeasurement(GlucoseMeasurement measurement) {
        // Any previous context is cleared so a context-less save never pairs with an older
        // context; readings that expect a context wait for it in processData.
        mGlucoseMeasurement = measurement;
        mGlucoseMeasurementContext = null;

        // Saved here only when no context follows and the concentration type and sample location
        // are present; other readings are never saved by this method.
        if (!mGlucoseMeasurement.contextInformationFollows){
             if (mGlucoseMeasurement.glucoseConcentrationTypeAndSampleLocationPresent) {
                 SaveGlucose();
             }
        }

    }
    protected void receiveGlucoseMeasurementContext(GlucoseMeasurementContext context) {
        // Only one record type is saved per context: carbohydrate comes first, then medication,
        // then a glucose reading carrying meal, exercise or extended flags; a context with none of
        // these is ignored.
        mGlucoseMeasurementContext = context;

        if (mGlucoseMeasurementContext.carbohydrateIdAndCarbohydratePresent) {
            SaveMeal();
        }
        else{
            if(mGlucoseMeasurementContext.medicationIdAndMedicationPresent){
                SaveInsulin();
            }
            else{
                if(mGlucoseMeasurementContext.mealPresent || mGlucoseMeasurementContext.exerciseDurationAndExerciseIntensityPresent || mGlucoseMeasurementContext.extendedFlagsPresent) {
                    SaveGlucose();
                }
            }
        }
    }

    //endregion

    //region Connection state
    private void doConnectState(boolean connected) {
        // Updates the flag before notifying, so a listener that reads the state sees the new
        // value.
        mConnected = connected;
        if (mConnectionStateListener != null) {
            mConnectionStateListener.onStateChanged(connected);
        }
    }
    //endregion

    //region Properties
    public void setConnectionStateListener(IConnectionStateListener listener) {
        // Replaces any earlier listener; null disables the state callbacks.
        mConnectionStateListener = listener;
    }

    public void setDeviceAddress(String deviceAddress) {
        // Used as the device-id fallback, so it must be a colon-separated hex MAC address before
        // any record is saved.
        mDeviceAddress = deviceAddress;
    }
    //endregion

}
