/*
 * Runs a two-way sync between the app's local SQLite tables and the server. sync() runs on a
 * background AsyncTask and makes a fixed chain of calls that each return a boolean, and the first
 * failure skips every later step. downloadUserInfo runs first because it fills the static
 * userProfile, and most later requests take userProfile along with the static Accesstoken. Each
 * diary table (glucose, daily info, sport, carbohydrate, insulin, patient medicines) is uploaded
 * before it is downloaded, because most of the downloads empty their table before writing the
 * server's rows. Only a run in which every step succeeds records lastSyncDate and fullSyncDone and
 * saves the preferences.
 */
package hu.e77.droid.enaplo.synchronisation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeleteConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeleteDailyInfo;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeleteGlucose;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeleteInsulin;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeleteKetone;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeletePatientMedicine;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Delete.DeletePatientSport;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetCarbohydrates;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetDailyInfo;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetDefaultComments;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetDiabetesStatus;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetGlucose;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetGlucoseRanges;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetInsulin;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetKeton;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetMealTimeType;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetMedicine;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetPairedDevices;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetPatientMedicine;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetPatientSport;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetPrivacyPolicy;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetSports;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetTherapyData;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetUserInfo;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostDailyInfo;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostGlucose;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostInsulin;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostKeton;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostPatientMedicine;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Post.PostPatientSport;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.DiabType;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.GlucoseDevice;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
import hu.e77.droid.enaplo.endpoint.jsontypes.DefaultComment;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
import hu.e77.droid.enaplo.endpoint.jsontypes.MealTimeType;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.endpoint.jsontypes.Medicine;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
import hu.e77.droid.enaplo.endpoint.jsontypes.Sport;
import hu.e77.droid.enaplo.endpoint.jsontypes.SportIntensity;
import hu.e77.droid.enaplo.endpoint.jsontypes.TherapeuticData;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Static helper that syncs the local SQLite tables with the server. Most download methods replace
 * a whole table with the server's list. Upload methods send the rows not yet sent (synchronized = 0,
 * or server_entry_id 0 in the diary tables). The token, profile and downloaded lists live in static
 * fields shared by every call.
 */
public class Sync {


    /**
     * Shared preferences object; downloadUserInfo and downloadPrivacyPolicy write into it, and
     * sync() saves its Preferences instance only at the end of a fully successful run.
     */
    static Preferences preferences = Preferences.getInstance();

    //static members
    public static UserProfile userProfile;
    /**
     * Filled by downloadPairedDiabDevices and kept only in memory; it becomes null when that
     * request fails.
     */
    public static GlucoseDevice[] glucoseDevices;
    /**
     * AppAuth state passed to every request in this class; checkToken loads it from storage when
     * it is null.
     */
    public static AuthState Accesstoken;
    static public String ROOT = "";
    /**
     * Filled by downloadPatientDiabetesType and held only in memory; null after a failed request.
     */
    static DiabType diabType;
    /**
     * Set to true when sync() starts and back to false in onPostExecute, but only when a listener
     * was given.
     */
    private static boolean isRunning;
    /**
     * Cleared at the start of each sync run and set to true when the user-info request returns
     * nothing.
     */
    public static boolean needReLogin = false;

    /**
     * Fetches the profile with the current token and, on success, copies name, id, privacy
     * acceptance, import id and connection token into preferences and marks newAppUsed. A null
     * result means the request failed, and callers are then asked to log in again through
     * needReLogin.
     */
    public static boolean downloadUserInfo() {
        Log.i("KKQ", "Sync.java downloadUserInfo() started");
        // userProfile is overwritten even with null, so this must succeed before any request that
        // takes userProfile; sync() stops the chain when it returns false.
        userProfile = new GetUserInfo(Accesstoken).getData();
        if (userProfile != null) {
            preferences.lastUserName = userProfile.fullname;
            preferences.lastUserId = userProfile.id;
            preferences.nyilatkozatElfogadva = userProfile.privacyAccepted;
            preferences.importId = userProfile.importId;
            preferences.pin2Code = userProfile.connectionToken;
            preferences.newAppUsed = true;
            preferences.userProfilePref = userProfile;
            return true;
        } else {
            needReLogin = true;
            return false;
        }
    }

    /**
     * A szerverről leszedett adatokat (Medicine) bemásolja a lokális db-be
     */
    static boolean downloadPatientMedicines() {
        Log.i("KKQ", "Sync.java downloadPatientMedicines() started");
        // result is never set to false, so the method returns true whenever the download succeeds.
        boolean result = true;
        //letöltjük
        PatientMedicines[] arr = new GetPatientMedicine(Accesstoken, userProfile).getData();
        // A null array means the request failed; returning here leaves the local table untouched.
        if (arr == null)
            return false;

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        // Every local row is removed, including ones still marked synchronized = 0, which is why
        // sync() calls uploadPatientMedicines right before this method.
        db.execSQL("DELETE FROM PATIENTMEDICINES");
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM PATIENTMEDICINES");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO PATIENTMEDICINES (used_medicine_id, name, formulation, " +
                "activeSubstance, available, " +
                "distributorId, distributorName, pharmaceuticalFormId, " +
                "pharmaceuticalFormName, " +
                "synchronized, deleted) " +

                "VALUES (?,?,?,?,?,?,?,?,?,?,?)");

        // The inserts are grouped in one transaction so that they are committed together.
        db.beginTransaction();
        for (PatientMedicines mm : arr) {
            result = true;

            sqlInsert.bindLong(1, mm.UsedMedicineId);
            sqlInsert.bindString(2, mm.Name);
            sqlInsert.bindString(3, mm.Formulation);
            sqlInsert.bindString(4, mm.ActiveSubstance);
            sqlInsert.bindLong(5, mm.Available ? 1 : 0);
            sqlInsert.bindLong(6, mm.DistributorId);
            sqlInsert.bindString(7, mm.DistributorName);
            sqlInsert.bindLong(8, mm.PharmaceuticalFormId);
            sqlInsert.bindString(9, mm.PharmaceuticalFormName);
            // Rows that come from the server are stored as synchronized, so
            // uploadPatientMedicines, which selects synchronized = 0, does not send them back.
            sqlInsert.bindLong(10, 1); // synchronized
            sqlInsert.bindLong(11, 0); // deleted
            sqlInsert.executeInsert();
            // Clearing the bindings keeps one row's values from carrying over into the next
            // insert.
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Lets SQLite free cache memory it no longer needs once the batch is done.
        db.releaseMemory();
        Log.i("KKQ", "Sync.java downloadPatientMedicines() finished");
        return result;
    }


    /**
     * A szerverről leszedett adatokat (Medicine) bemásolja a lokális db-be
     */
    static boolean downloadMedicines(boolean isTherapyTab) {
        // Downloads the medicine catalogue, with no userProfile passed, and replaces the whole
        // MEDICINES table with it.
        Log.i("KKQ", "Sync.java downloadMedicines() started");
        //letöltjük
        Medicine[] arr = new GetMedicine(Accesstoken).getData();
        if (arr == null)
            return false;

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        db.execSQL("DELETE FROM MEDICINES");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO MEDICINES "
                + "(_id, name, formulation, activeSubstance, activeSubstanceType,"
                + " available, distributorId, distributorName,"
                + " pharmaceuticalFormId, pharmaceuticalFormName) VALUES (?,?,?,?,?,?,?,?,?,?)");
        db.beginTransaction();
        for (Medicine mm : arr) {
            // The local _id column takes the value of the TTT field of each downloaded entry.
            sqlInsert.bindLong(1, mm.TTT);
            sqlInsert.bindString(2, mm.Name);
            sqlInsert.bindString(3, mm.Formulation);
            sqlInsert.bindString(4, mm.ActiveSubstance);
            sqlInsert.bindLong(5, mm.ActiveSubstanceType);
            sqlInsert.bindLong(6, mm.Available ? 1 : 0);
            sqlInsert.bindLong(7, mm.DistributorId);
            sqlInsert.bindString(8, mm.DistributorName);
            sqlInsert.bindLong(9, mm.PharmaceuticalFormId);
            sqlInsert.bindString(10, mm.PharmaceuticalFormName);
            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();

        // Setting this flag means that later runs of sync() refresh this list only when the
        // calendar month changes.
        Preferences.getInstance().isMedicineSnycedFirstTime = true;
        Log.i("KKQ", "Sync.java downloadMedicines() finished");
        return true;
    }


    /**
     * When isSportTab is true the table is emptied first, so the count below is 0 and the server
     * list is written. When it is false and the table already has rows, the downloaded list is
     * dropped and true is returned. sync() always passes true.
     */
    static boolean downloadSports(boolean isSportTab) {
        Log.i("KKQ", "Sync.java downloadSports() started");
        //letöltjük
        Sport[] arr = new GetSports(Accesstoken).getData();
        if (arr == null)
            return false;

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        if (isSportTab)
            db.execSQL("DELETE FROM SPORTNAME");

        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM SPORTNAME");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO SPORTNAME (_id, sport_name) VALUES (?,?)");

        //meglévő db tábla meglévő sorainak számát lekérdezzük
        long dnum = sqlCount.simpleQueryForLong();

        // A non-empty table counts as success with nothing written.
        if (dnum > 0)
            return true;


        db.beginTransaction();
        for (Sport mm : arr) {
            sqlInsert.bindLong(1, mm.SportId);
            sqlInsert.bindString(2, mm.SportName);

            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        Log.i("KKQ", "Sync.java downloadSports() finished");
        return true;
    }

    /**
     * Follows the same rule as downloadSports: isCommentTab true forces a refresh, while false
     * keeps a non-empty table as it is and discards the download.
     */
    static boolean downloadDefaultComment(boolean isCommentTab) {
        Log.i("KKQ", "Sync.java downloadDefaultComment() started");
        //letöltjük
        DefaultComment[] arr = new GetDefaultComments(Accesstoken).getData();
        if (arr == null)
            return false;

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        if (isCommentTab)
            db.execSQL("DELETE FROM DEFAULTCOMMENT");

        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM DEFAULTCOMMENT");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO DEFAULTCOMMENT " +
                "(_id, comment_text) VALUES (?,?)");

        //meglévő db tábla meglévő sorainak számát lekérdezzük
        long dnum = sqlCount.simpleQueryForLong();

        // An existing non-empty table is left as it is and reported as success.
        if (dnum > 0)
            return true;


        db.beginTransaction();
        for (DefaultComment mm : arr) {
            sqlInsert.bindLong(1, mm.CommentId);
            sqlInsert.bindString(2, mm.CommentText);

            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        Log.i("KKQ", "Sync.java downloadDefaultComment() finished");
        return true;
    }

    /**
     * The server returns one ranges object, so the table is replaced with exactly one row holding
     * a low and a high limit for each measuring situation.
     */
    static boolean downloadGlucoseRanges() {
        Log.i("KKQ", "Sync.java downloadGlucoseRanges() started");
        //letöltjük
        GlucoseRanges gr = new GetGlucoseRanges(Accesstoken, userProfile).getData();
        if (gr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        db.execSQL("DELETE FROM GLUCOSERANGES");
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM GLUCOSERANGES");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO GLUCOSERANGES (low_range_fasting, high_range_fasting," +
                " low_range_premeal, high_range_premeal, low_range_postmeal, high_range_postmeal," +
                " low_range_bed_time, high_range_bed_time, low_range_casual, high_range_casual, synchronized, deleted )" +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
        //meglévő db tábla meglévő sorainak számát lekérdezzük
        sqlCount.simpleQueryForLong();

        db.beginTransaction();
        sqlInsert.bindDouble(1, gr.LowRangeFasting);
        sqlInsert.bindDouble(2, gr.HighRangeFasting);
        sqlInsert.bindDouble(3, gr.LowRangePreMeal);
        sqlInsert.bindDouble(4, gr.HighRangePreMeal);
        sqlInsert.bindDouble(5, gr.LowRangePostMeal);
        sqlInsert.bindDouble(6, gr.HighRangePostMeal);
        sqlInsert.bindDouble(7, gr.LowRangeBedTime);
        sqlInsert.bindDouble(8, gr.HighRangeBedTime);
        sqlInsert.bindDouble(9, gr.LowRangeCasual);
        sqlInsert.bindDouble(10, gr.HighRangeCasual);
        // Stored as synchronized (1) and not deleted (0), like the other rows that come from the
        // server.
        sqlInsert.bindLong(11, 1);
        sqlInsert.bindLong(12, 0);
        sqlInsert.executeInsert();
        sqlInsert.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        Log.i("KKQ", "Sync.java downloadGlucoseRanges() finished");
        return true;
    }

    /**
     * The paired devices are not written to the database; success only means the request returned
     * an array.
     */
    static boolean downloadPairedDiabDevices() {
        Log.i("KKQ", "Sync.java downloadPairedDiabDevices() started");
        glucoseDevices = new GetPairedDevices(Accesstoken, userProfile).getData();
        return glucoseDevices != null;
    }

    /**
     * The diabetes type is only kept in the static field; success means the request returned an
     * object.
     */
    static boolean downloadPatientDiabetesType() {
        Log.i("KKQ", "Sync.java downloadPatientDiabetesType() started");
        diabType = new GetDiabetesStatus(Accesstoken, userProfile).getData();
        return diabType != null;
    }

    /**
     * Stores the policy text in preferences.nyilatkozat behind a fixed heading line followed by a
     * newline. A null response leaves the stored text unchanged and reports failure.
     */
    public static boolean downloadPrivacyPolicy() {
        Log.i("KKQ", "Sync.java downloadPrivacyPolicy() started");
        String res = new GetPrivacyPolicy(Accesstoken).getData();
        if (res != null) {
            preferences.nyilatkozat = "Megváltozott az adatkezelési szabályzatunk.\n" + res;
            return true;
        } else
            return false;
    }

    /**
     * Replaces THERAPEUTICDATA with the server's rows. An empty array still counts as success and
     * leaves the table empty.
     */
    static boolean downloadTherData() {
        Log.i("KKQ", "Sync.java downloadTherData() started");
        TherapeuticData[] arr = new GetTherapyData(Accesstoken, userProfile).getData();
        if (arr == null)
            return false;

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        db.execSQL("DELETE FROM THERAPEUTICDATA");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO THERAPEUTICDATA " +
                "(_id, meal_time_type_id, meal_time_begin, meal_time_end" +
                ", carbohydrate, insulin, basal_insulin, synchronized, deleted) " +
                "VALUES (?,?,?,?,?,?,?,?,?)");

        boolean result = false;

        db.beginTransaction();
        // The loop only exits through the break statements. For example, with 3 entries, i = 0, 1
        // and 2 insert a row each, and at i = 3 result becomes true. With 0 entries the first
        // check already sets result to true at i = 0.
        for (int i = 0; ; i++) {
            if (i >= arr.length) {
                result = true;
                break;
            }
            if (arr.length == 0)
                break;
            TherapeuticData td = arr[i];

            sqlInsert.bindLong(1, td.TherapeuticDataId);
            sqlInsert.bindLong(2, td.MealTimeTypeId);
            // Text fields that are null are left unbound, so they are stored as NULL. The
            // clearBindings call at the end of each row stops them from taking the previous row's
            // value.
            if (td.MealTimeBegin != null) {
                sqlInsert.bindString(3, td.MealTimeBegin);
            }
            if (td.MealTimeEnd != null) {
                sqlInsert.bindString(4, td.MealTimeEnd);
            }
            if (td.Carbohydrate != null) {
                sqlInsert.bindString(5, td.Carbohydrate);
            }
            if (td.Insulin != null) {
                sqlInsert.bindString(6, td.Insulin);
            }
            if (td.BasalInsulin != null) {
                sqlInsert.bindString(7, td.BasalInsulin);
            }
            sqlInsert.bindLong(8, 1);
            sqlInsert.bindLong(9, 0);

            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();

        if (!result)
            db.execSQL("DELETE FROM THERAPEUTICDATA");
        Log.i("KKQ", "Sync.java downloadTherData() finished");
        return result;
    }

    /**
     * Replaces MEALTIMETYPE with the server's meal time types. Every row is written with
     * is_required 0, whatever the server sends.
     */
    static boolean downloadMealTimeType() {
        Log.i("KKQ", "Sync.java downloadMealTimeType() started");
        boolean result = false;
        MealTimeType[] arr = new GetMealTimeType(Accesstoken, userProfile).getData();

        //lessöprögetjük teljesen
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        db.execSQL("DELETE FROM MEALTIMETYPE");
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM MEALTIMETYPE");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO MEALTIMETYPE " +
                "(_id, type, is_required, synchronized, deleted) " +
                "VALUES (?,?,?,?,?)");

        db.beginTransaction();
        for (int i = 0; ; i++) {
            if (i >= arr.length) {
                result = true;
                break;
            }
            if (arr.length == 0)
                break;
            sqlCount.clearBindings();
            MealTimeType block = arr[i];

            sqlInsert.bindLong(1, block.Id);
            sqlInsert.bindString(2, block.Type);
            // is_required is always stored as 0, and the rows are marked synchronized and not
            // deleted.
            sqlInsert.bindLong(3, 0);
            sqlInsert.bindLong(4, 1);
            sqlInsert.bindLong(5, 0);

            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        if (!result)
            db.execSQL("DELETE FROM MEALTIMETYPE");
        Log.i("KKQ", "Sync.java downloadMealTimeType() finished");
        return result;
    }

    /**
     * date is the yyyy-MM-dd lower bound that getDate builds in sync(); the request fetches the
     * glucose measurements for that period and rewrites the GLUCOSE table with them.
     */
    static boolean downloadGlucose(String date) {
        Log.i("KKQ", "Sync.java downloadGlucose() started");
        boolean result = false;
        Measurement[] arr = new GetGlucose(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM GLUCOSE "
                + " WHERE measurement_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO GLUCOSE "
                + "(device_id, measurement_id, " +
                "glucose, date, measured_by_device, marked, blood_plazma, "
                + "low, high, normal, result_validity "
                + ",transfer_id, hypo, sport, post_meal, pre_meal, fasting,ketone,sync_time,server_entry_id, deleted) " +
                "VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // The table is emptied before the loop, so the count check below only catches a
        // measurement id repeated within this same response. The first copy is kept and later
        // copies are skipped. Local rows not yet sent would be lost here, which is why sync calls
        // uploadKeton and uploadGlucose before this method.
        db.execSQL("DELETE FROM GLUCOSE");
        db.beginTransaction();

        for (int i = 0; ; i++) {
            if (i >= arr.length) {
                result = true;
                break;
            }
            if (arr.length == 0)
                break;
            Measurement mmm = arr[i];
            // Looks up whether this measurement id has already been inserted during this same
            // loop.
            sqlCount.bindLong(1, mmm.id);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                // device_id is bound as a double from DeviceId.
                sqlInsert.bindDouble(1, mmm.DeviceId);
                sqlInsert.bindLong(2, mmm.id);
                sqlInsert.bindDouble(3, mmm.MeasurementValue);
                sqlInsert.bindString(4, mmm.MeasurementDate);
                sqlInsert.bindLong(5, mmm.MeasuredByDevice ? 1 : 0);
                sqlInsert.bindLong(6, mmm.IsMarked ? 1 : 0);
                sqlInsert.bindLong(7, mmm.Bloodplazma ? 1 : 0);
                sqlInsert.bindLong(8, mmm.IsLow ? 1 : 0);
                sqlInsert.bindLong(9, mmm.IsHigh ? 1 : 0);
                sqlInsert.bindLong(10, mmm.isNormal ? 1 : 0);
                sqlInsert.bindLong(11, mmm.ResultValidity);
                sqlInsert.bindLong(12, mmm.TransferId);
                sqlInsert.bindLong(13, mmm.IsHypo ? 1 : 0);
                sqlInsert.bindLong(14, mmm.IsSport ? 1 : 0);
                sqlInsert.bindLong(15, mmm.IsPostmeal ? 1 : 0);
                sqlInsert.bindLong(16, mmm.IsPremeal ? 1 : 0);
                sqlInsert.bindLong(17, mmm.IsFasting ? 1 : 0);
                sqlInsert.bindLong(18, mmm.isKetone ? 1 : 0);
                sqlInsert.bindString(19, mmm.syncTime);
                // The server's entry id is stored as well; upload code such as uploadKeton selects
                // rows where server_entry_id is 0 as not yet sent.
                sqlInsert.bindLong(20, mmm.serverEntryId);
                sqlInsert.bindLong(21, 0);

                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        Log.i("KKQ", "Sync.java downloadGlucose() finished");
        // After the loop result is true, including for an empty array.
        return result;
    }

    /**
     * Adds the ketone measurements into the same GLUCOSE table without emptying it first, so it
     * must run after downloadGlucose. The count check skips any measurement_id that is already
     * stored, so if downloadGlucose already inserted id 42, a ketone entry with id 42 is not
     * written again.
     */
    static boolean downloadKeton(String date) {
        Log.i("KKQ", "Sync.java downloadKeton() started");
        boolean result = false;
        Measurement[] arr = new GetKeton(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM GLUCOSE "
                + " WHERE measurement_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO GLUCOSE "
                + "(device_id, measurement_id, " +
                "glucose, date, measured_by_device, marked, blood_plazma, "
                + "low, high, normal, result_validity,transfer_id, hypo, sport, post_meal, pre_meal, fasting, ketone, sync_time,server_entry_id, deleted) "
                + "VALUES "
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        db.beginTransaction();

        for (int i = 0; ; i++) {
            if (i >= arr.length) {
                result = true;
                break;
            }
            if (arr.length == 0) {
                break;
            }
            Measurement mmm = arr[i];
            sqlCount.bindLong(1, mmm.id);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                sqlInsert.bindDouble(1, mmm.DeviceId);
                sqlInsert.bindLong(2, mmm.id);
                sqlInsert.bindDouble(3, mmm.MeasurementValue);
                sqlInsert.bindString(4, mmm.MeasurementDate);
                sqlInsert.bindLong(5, mmm.MeasuredByDevice ? 1 : 0);
                sqlInsert.bindLong(6, mmm.IsMarked ? 1 : 0);
                sqlInsert.bindLong(7, mmm.Bloodplazma ? 1 : 0);
                sqlInsert.bindLong(8, mmm.IsLow ? 1 : 0);
                sqlInsert.bindLong(9, mmm.IsHigh ? 1 : 0);
                // Positions 10 and 11 (normal, result_validity) are not bound for ketone rows, so
                // those columns are stored as NULL.
                sqlInsert.bindLong(12, mmm.TransferId);
                sqlInsert.bindLong(13, mmm.IsHypo ? 1 : 0);
                sqlInsert.bindLong(14, mmm.IsSport ? 1 : 0);
                sqlInsert.bindLong(15, mmm.IsPostmeal ? 1 : 0);
                sqlInsert.bindLong(16, mmm.IsPremeal ? 1 : 0);
                sqlInsert.bindLong(17, mmm.IsFasting ? 1 : 0);
                sqlInsert.bindLong(18, mmm.isKetone ? 1 : 0);
                sqlInsert.bindString(19, mmm.syncTime);
                sqlInsert.bindLong(20, mmm.serverEntryId);
                sqlInsert.bindLong(21, 0);
                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return result;
    }


    /**
     * Replaces DAILYINFO with the server's entries for the period starting at date. Because the
     * table is emptied first, the count check only skips an id that repeats within this response.
     * sync() calls uploadDailyInfo before this method.
     */
    static boolean downloadDailyInfo(String date) {
        Log.i("KKQ", "Sync.java downloadDailyInfo() started");
        boolean result = false;
        DailyInfo[] arr;
        arr = new GetDailyInfo(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM DAILYINFO "
                + " WHERE daily_info_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO DAILYINFO "
                + "(daily_info_id, date, default_comment_ids, "
                + "comment_text , value , sync_time, server_entry_id, deleted ) "
                + "VALUES (?,?,?,?,?,?,?,?)");

        db.execSQL("DELETE FROM DAILYINFO");
        db.beginTransaction();
        for (int i = 0; ; i++) {
            if (i >= arr.length) {
                result = true;
                break;
            }
            if (arr.length == 0) {
                break;
            }
            DailyInfo dailyInfo = arr[i];
            sqlCount.bindLong(1, dailyInfo.id);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                // daily_info_id is bound as a double from the entry's integer id.
                sqlInsert.bindDouble(1, dailyInfo.id);
                sqlInsert.bindString(2, dailyInfo.DailyInfoDateTime);
                sqlInsert.bindString(3, dailyInfo.DefaultCommentIds);
                sqlInsert.bindString(4, dailyInfo.CommentText);
                sqlInsert.bindDouble(5, dailyInfo.Value);
                sqlInsert.bindString(6, dailyInfo.syncTime);
                sqlInsert.bindLong(7, dailyInfo.serverEntryId);
                sqlInsert.bindLong(8, 0);
                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return result;
    }

    /**
     * Builds the three intensity levels (ids 1 to 3) locally and rewrites SPORTINTENSITY with
     * them, with no network request.
     */
    static boolean downloadSportsIntensities() {
        Log.i("KKQ", "Sync.java downloadSportsIntensities() started");
        boolean result = false;
        SportIntensity[] arr =
                new SportIntensity[3];
        arr[0] = new SportIntensity();
        arr[0].Intensity = "Enyhe";
        arr[0].SportIntensityId = 1;

        arr[1] = new SportIntensity();
        arr[1].Intensity = "Közepes";
        arr[1].SportIntensityId = 2;

        arr[2] = new SportIntensity();
        arr[2].Intensity = "Intenzív";
        arr[2].SportIntensityId = 3;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        db.execSQL("DELETE FROM SPORTINTENSITY");
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM SPORTINTENSITY");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO SPORTINTENSITY "
                + "(_id, sport_intensity) "
                + "VALUES (?,?)");
        long dnum = sqlCount.simpleQueryForLong();
        db.beginTransaction();
        // result = true runs in the loop's update step after each row, so it becomes true after
        // the first insert; with three fixed entries the method always returns true.
        for (int i = 0; i < arr.length; i++, result = true) {
            SportIntensity pp = arr[i];
            sqlInsert.bindLong(1, pp.SportIntensityId);
            sqlInsert.bindString(2, pp.Intensity);
            sqlInsert.executeInsert();
            sqlInsert.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return result;
    }

    /**
     * Replaces the SPORT table with the server's sport entries for the period, skipping any
     * patient_sport_id that repeats within the response. It returns true for any non-null array,
     * including an empty one.
     */
    static boolean downloadPatientSport(String date) {
        Log.i("KKQ", "Sync.java downloadPatientSport() started");
        PatientSport[] arr = new GetPatientSport(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM SPORT "
                + " WHERE patient_sport_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO SPORT "
                + "(patient_sport_id, sport_id, sport_intensity_id, date, duration "
                + ",sync_time, server_entry_id,deleted ) "
                + "VALUES (?,?,?,?,?,?,?,?)");
        db.execSQL("DELETE FROM SPORT");
        db.beginTransaction();

        for (int i = 0; i < arr.length; i++) {
            if (arr.length == 0)
                break;
            PatientSport ps = arr[i];
            sqlCount.bindLong(1, ps.id);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                sqlInsert.bindLong(1, ps.id);
                sqlInsert.bindLong(2, ps.SportId);
                sqlInsert.bindLong(3, ps.SportIntensityId);
                // Only the first 16 characters of the start time are stored. A shorter string
                // would throw StringIndexOutOfBoundsException.
                sqlInsert.bindString(4, ps.SportBegin.substring(0, 16));
                sqlInsert.bindDouble(5, ps.Duration);
                sqlInsert.bindString(6, ps.syncTime);
                sqlInsert.bindLong(7, ps.serverEntryId);
                sqlInsert.bindLong(8, 0);

                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return true;
    }

    /**
     * Replaces CARBOHYDRATE with the server's consumed-nutrition entries. A repeated
     * consumed_nutrition_id is skipped and a missing note is stored as NULL.
     */
    static boolean downloadCarbohydrate(String date) {
        Log.i("KKQ", "Sync.java downloadCarbohydrate() started");
        ConsumedNutrition[] arr = new GetCarbohydrates(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM CARBOHYDRATE "
                + " WHERE consumed_nutrition_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO CARBOHYDRATE "
                + "(device_id, consumed_nutrition_id,date,carbohydrate,note, measured_by_device"
                + ", sync_time, server_entry_id, deleted) "
                + "VALUES (?,?,?,?,?,?,?,?,?)");
        db.execSQL("DELETE FROM CARBOHYDRATE");
        db.beginTransaction();

        for (int i = 0; i < arr.length; i++) {
            if (arr.length == 0)
                break;
            ConsumedNutrition pp = arr[i];
            sqlCount.bindLong(1, pp.ConsumedNutritionId);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                sqlInsert.bindLong(1, pp.DeviceId);
                sqlInsert.bindLong(2, pp.ConsumedNutritionId);
                // The consumption time is cut to its first 16 characters, the same way as the
                // sport start time.
                sqlInsert.bindString(3, pp.ConsumptionDate.substring(0, 16));
                sqlInsert.bindDouble(4, pp.Carbohydrate);

                if (pp.Note != null) {
                    sqlInsert.bindString(5, pp.Note);
                }
                sqlInsert.bindLong(6, pp.MeasuredByDevice ? 1 : 0);

                sqlInsert.bindString(7, pp.syncTime);
                sqlInsert.bindLong(8, pp.serverEntryId);
                sqlInsert.bindLong(9, 0);

                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return true;
    }

    /**
     * Replaces INSULIN with the server's insulin entries. The server id goes into both _id and the
     * used_medicine_id column that the duplicate check reads.
     */
    static boolean downloadInsulin(String date) {
        Log.i("KKQ", "Sync.java downloadInsulin() started");
        UsedMedicine[] arr = new GetInsulin(Accesstoken, userProfile, date).getData();
        if (arr == null)
            return false;

        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        SQLiteStatement sqlCount = db.compileStatement("SELECT COUNT(*) FROM INSULIN "
                + " WHERE used_medicine_id = ?");
        SQLiteStatement sqlInsert = db.compileStatement("INSERT INTO INSULIN "
                + "(_id,device_id,used_medicine_id,ttt,date,insulin, measured_by_device"
                + ",sync_time,server_entry_id,deleted) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?)");
        db.execSQL("DELETE FROM INSULIN");
        db.beginTransaction();

        for (int i = 0; i < arr.length; i++) {
            if (arr.length == 0)
                break;
            UsedMedicine pp = arr[i];
            sqlCount.bindLong(1, pp.id);
            long dnum = sqlCount.simpleQueryForLong();

            sqlCount.clearBindings();
            if (dnum == 0) {
                sqlInsert.bindLong(1, pp.id);
                sqlInsert.bindLong(2, pp.DeviceId);
                sqlInsert.bindLong(3, pp.UsedMedicineId);
                // The ttt column takes the entry's TTT value as a double.
                sqlInsert.bindDouble(4, pp.TTT);
                sqlInsert.bindString(5, pp.ApplicationDate.substring(0, 16));
                sqlInsert.bindDouble(6, pp.Quantity);
                sqlInsert.bindLong(7, pp.MeasuredByDevice ? 1 : 0);
                sqlInsert.bindString(8, pp.syncTime);
                sqlInsert.bindLong(9, pp.serverEntryId);
                sqlInsert.bindLong(10, 0);
                sqlInsert.executeInsert();
                sqlInsert.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.releaseMemory();
        return true;
    }


    /**
     * Sends new glucose entries and then deletions. The non-short-circuit & makes sure the delete
     * request is sent even when the post fails, and the method returns true only if both requests
     * succeed.
     */
    static boolean uploadGlucose() {
        Boolean result = new PostGlucose(Accesstoken, userProfile).setData();
        return result & new DeleteGlucose(Accesstoken, userProfile).setData();
    }

    /**
     * Same post-then-delete pattern for daily info; both requests always run, and both must
     * succeed.
     */
    static boolean uploadDailyInfo() {
        Boolean result = new PostDailyInfo(Accesstoken, userProfile).setData();
        return result & new DeleteDailyInfo(Accesstoken, userProfile).setData();
    }

    static boolean uploadKeton() {
        // result keeps the outer loop running and turns false on the first failed request. done
        // holds the outcome of the last request and is the value returned.
        boolean result = true;
        boolean done = true;
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        // Each pass selects up to 100 ketone rows not yet sent (server_entry_id 0). Every handled
        // row is marked with server_entry_id -1, which also keeps PostGlucose from sending it, so
        // the next pass gets the next batch. downloadGlucose then replaces it with the server's
        // copy. The loop ends when no rows are left or a request fails.
        while (result) {
            Cursor cursor = dm.select(
                    Measurement.class,
                    "WHERE (server_entry_id = 0 AND ketone = 1) LIMIT 100");
            // The finally block closes the cursor on every path, including the early break when no
            // rows are left.
            try {
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }

                // The row updates for this batch share one transaction, which is committed after
                // the inner loop.
                db.beginTransaction();
                done = true;
                for (int i = 0; i < count; i++) {
                    cursor.moveToNext();
                    Measurement measurement = new Measurement();
                    DataBaseManager.ObjectFromCursor(measurement, cursor);
                    // The local _id, used to update this exact row after its request.
                    int datatabaseId = measurement.id;
                    if (measurement.deleted) {
                        // only entries already known by the server have to be deleted there
                        if (measurement.MeasurementId > 0) {
                            Boolean resultD = new DeleteKetone(Accesstoken, userProfile, measurement).setData();
                            done = resultD;
                            // After a failed request the inner loop stops, but the updates already
                            // made for earlier rows in the batch are still committed below. The
                            // while loop then ends because result is false.
                            if (!resultD) {
                                result = resultD;
                                break;
                            }
                        }
                        // This is also reached for deleted rows that never got a server id. They
                        // are only marked, with no request.
                        ContentValues values = new ContentValues();
                        values.put("server_entry_id", -1);
                        db.update("GLUCOSE", values, String.format("_id = %d", datatabaseId), null);

                    } else {
                        Boolean resultP = new PostKeton(Accesstoken, userProfile, measurement).setData();
                        done = resultP;
                        if (!resultP) {
                            result = resultP;
                            break;
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("server_entry_id", -1);
                            // Writes back whatever MeasurementId the object holds after the post.
                            values.put("measurement_id", measurement.MeasurementId);
                            db.update("GLUCOSE", values, String.format("_id = %d", datatabaseId), null);
                        }
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                cursor.close();
            }
            db.releaseMemory();
        }
        // This returns true when every batch went through, or when there was nothing to send, and
        // false as soon as a request failed.
        return done;
    }

    /**
     * Post-then-delete for sport entries; both requests always run, and both must succeed.
     */
    static boolean uploadPatientSport() {
        Boolean result = new PostPatientSport(Accesstoken, userProfile).setData();
        return result & new DeletePatientSport(Accesstoken, userProfile).setData();
    }

    /**
     * Post-then-delete for consumed carbohydrates, using the same non-short-circuit &.
     */
    static boolean uploadCarbohydrate() {
        Boolean result = new PostConsumedNutrition(Accesstoken, userProfile).setData();
        return result & new DeleteConsumedNutrition(Accesstoken, userProfile).setData();
    }

    /**
     * Post-then-delete for insulin entries, using the same non-short-circuit &.
     */
    static boolean uploadInsulin() {
        boolean result = new PostInsulin(Accesstoken, userProfile).setData();
        return result & new DeleteInsulin(Accesstoken, userProfile).setData();
    }

    /**
     * Sends pending PATIENTMEDICINES rows in batches of up to 100, in the same way as uploadKeton
     * but keyed on synchronized = 0. Each handled row is set to synchronized, so the next query
     * returns the next batch. downloadPatientMedicines then replaces the table.
     */
    static boolean uploadPatientMedicines() {
        Log.i("KKQ", "Sync.java uploadPatientMedicines() started");
        boolean result = true;
        boolean done = true;
        DataBaseManager dm = DataBaseManager.getInstance();
        SQLiteDatabase db = dm.getDataBase();
        while (result) {
            Cursor cursor = dm.select(
                    PatientMedicines.class,
                    "WHERE (synchronized = 0) LIMIT 100");
            try {
                int count = cursor.getCount();
                Log.i("KKQ", "Sync.java uploadPatientMedicines  count: " + count);
                if (count == 0)
                    break;
                db.beginTransaction();
                done = true;
                for (int i = 0; i < count; i++) {
                    cursor.moveToNext();
                    PatientMedicines pm = new PatientMedicines();
                    DataBaseManager.ObjectFromCursor(pm, cursor);
                    int datatabaseId = pm.id;
                    // A deleted row whose UsedMedicineId is 0 was never known to the server, so it
                    // is only marked as synchronized, with no request sent.
                    if (pm.deleted) {
                        // only entries already known by the server have to be deleted there
                        if (pm.UsedMedicineId > 0) {
                            Boolean resultD = new DeletePatientMedicine(Accesstoken, userProfile, pm).setData();
                            done = resultD;
                            if (!resultD) {
                                result = resultD;
                                break;
                            }
                        }
                        ContentValues values = new ContentValues();
                        values.put("synchronized", true);
                        db.update("PATIENTMEDICINES", values, String.format("_id = %d", datatabaseId), null);

                    } else {
                        Boolean resultP = new PostPatientMedicine(Accesstoken, userProfile, pm).setData();
                        done = resultP;
                        if (!resultP) {
                            result = resultP;
                            break;
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("synchronized", true);
                            // Writes back whatever UsedMedicineId the object holds after the post.
                            values.put("used_medicine_id", pm.UsedMedicineId);
                            db.update("PATIENTMEDICINES", values, String.format("_id = %d", datatabaseId), null);
                        }
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {

                cursor.close();
            }
            db.releaseMemory();
        }
        // The result is the outcome of the last request, or true if no rows were pending.
        return done;
    }

    /**
     * Checks only the type of the active network: true for Wi-Fi or mobile data, and false for any
     * other type or when there is no active network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
                else
                    return netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return false;
    }

    /**
     * Returns today minus the given number of months as yyyy-MM-dd. For example, with 3 it gives
     * the date three months back. Calendar moves a day that does not exist in the target month to
     * that month's last day.
     */
    private static String getDate(int month) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -month);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Reads the serialized AuthState stored under the key "token" in the "AuthState" preferences.
     * When nothing is stored or the JSON fails to parse, a new empty AuthState without tokens is
     * returned.
     */
    private static AuthState readState(Context context) {
        String stateJson = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE)
                .getString("token", null);
        if (null == stateJson) {
            return new AuthState();
        }

        try {
            return AuthState.jsonDeserialize(stateJson);
        } catch (JSONException jsonException) {
            return new AuthState();
        }
    }

    /**
     * Loads the token state if none is held and, when it needs a refresh, starts an asynchronous
     * refresh request. Accesstoken is only updated later, in the callback, so code that runs right
     * after this call still sees the old token. A null response leaves the state unchanged.
     */
    private static void checkToken(Context context) {
        if (Accesstoken == null)
            Accesstoken = readState(context);
        if (Accesstoken.getNeedsTokenRefresh()) {
            TokenRequest tokenRequest = Accesstoken.createTokenRefreshRequest();
            AuthorizationService authorizationService = new AuthorizationService(context);
            authorizationService.performTokenRequest(tokenRequest,
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(
                                TokenResponse response, AuthorizationException ex) {
                            if (response != null) {
                                Accesstoken.update(response, ex);
                            }
                        }
                    });
        }
    }



    /**
     * Runs the whole sync on a background thread and reports the result to the listener on the
     * main thread. SERIAL_EXECUTOR queues overlapping calls so they run one after another.
     * syncMonthCount sets how many months back the diary downloads reach.
     */
    public static void sync(final Context context,
                            final OnSyncEndListener listener, final int syncMonthCount) {
        isRunning = true;
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {

                Preferences pp = Preferences.getInstance();
                // first starts as the connectivity check; when offline no step runs, and the
                // listener receives false.
                boolean first = Sync.isConnected(context);
                // Lower bound handed to every diary download, for example three months before
                // today when syncMonthCount is 3.
                String date = getDate(syncMonthCount);
                needReLogin = false;

                //letölt user adatok
                if (first)
                    if (!Sync.downloadUserInfo()) {
                        first = false;
                    }

                //letölt diabteszt tipus
                if (first)
                    if (!Sync.downloadPatientDiabetesType()) {
                        first = false;
                    }

                //letölt adat védelmi nyilatkozat
                if (first)
                    if (!Sync.downloadPrivacyPolicy()) {
                        first = false;
                    }

                // Therapy data and meal time types are download-only, so they come right after the
                // profile steps.
                if (first)
                    if (!Sync.downloadTherData()) {
                        first = false;
                    }

                if (first)
                    if (!Sync.downloadMealTimeType()) {
                        first = false;
                    }

                //feltölti, majd letölti a cukor adatokat
                // Ketone rows share GLUCOSE, so they go up first: uploadGlucose would send them
                // as glucose, and downloadGlucose empties the table.
                if (first)
                    if (!Sync.uploadKeton()) {
                        first = false;
                    }
                if (first)
                    if (!Sync.uploadGlucose()) {
                        first = false;
                    }
                if (first)
                    if (!Sync.downloadGlucose(date)) {
                        first = false;
                    }

                // The ketone download follows the glucose download, which empties GLUCOSE before
                // this step adds to it.
                if (first)
                    if (!Sync.downloadKeton(date)) {
                        first = false;
                    }

                //letölti a glikémia  tartományt
                if (first)
                    if (!Sync.downloadGlucoseRanges()) {
                        first = false;
                    }

                // The medicine catalogue is downloaded on the first run. After that it is only
                // downloaded once fullSyncDone is set and the last sync date falls in a different
                // year or month. For example, a last sync in May and a run in June of the same
                // year trigger a download.
                if (!Preferences.getInstance().isMedicineSnycedFirstTime) {
                    if (first)
                        if (!Sync.downloadMedicines(false)) {
                            first = false;
                        }
                } else {
                    // a gyógyszerlistát havonta egyszer frissítjük
                    if (Preferences.getInstance().fullSyncDone) {
                        Calendar lastUpdate = Calendar.getInstance();
                        Calendar now = Calendar.getInstance();
                        try {
                            // The pattern must match the format that DateTimeFormat.dateTimeView
                            // writes at the end of a successful run. If parsing fails, lastUpdate
                            // stays at the current time, so no refresh happens.
                            lastUpdate.setTime(new SimpleDateFormat("yyyy.MM.dd. HH:mm").parse(pp.lastSyncDate));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        now.setTime(new Date());
                        int y = lastUpdate.get(Calendar.YEAR);
                        int m = lastUpdate.get(Calendar.MONTH);
                        int yn = now.get(Calendar.YEAR);
                        int mn = now.get(Calendar.MONTH);
                        if (y != yn) {
                            if (first)
                                if (!Sync.downloadMedicines(false)) {
                                    first = false;
                                }
                        } else {
                            if (m != mn) {
                                if (first)
                                    if (!Sync.downloadMedicines(false)) {
                                        first = false;
                                    }
                            }
                        }
                    }
                }

                // Passing true makes both list downloads clear their table and write the server's
                // list again on every run.
                if (first)
                    if (!Sync.downloadSports(true)) {
                        first = false;
                    }

                if (first)
                    if (!Sync.downloadDefaultComment(true)) {
                        first = false;
                    }
                // Daily info is uploaded before the download empties and refills DAILYINFO.
                if (first)
                    if (!Sync.uploadDailyInfo()) {
                        first = false;
                    }

                if (first)
                    if (!downloadDailyInfo(date)) {
                        first = false;
                    }
                // Writes the fixed intensity list; it needs no network request.
                if (first)
                    if (!downloadSportsIntensities()) {
                        first = false;
                    }

                // Each upload comes right before the matching download, because these downloads
                // empty their table before writing the server's rows.
                if (first)
                    if (!Sync.uploadPatientSport()) {
                        first = false;
                    }
                if (first)
                    if (!downloadPatientSport(date)) {
                        first = false;
                    }

                if (first)
                    if (!Sync.uploadCarbohydrate()) {
                        first = false;
                    }
                if (first)
                    if (!downloadCarbohydrate(date)) {
                        first = false;
                    }

                if (first)
                    if (!Sync.uploadInsulin()) {
                        first = false;
                    }
                if (first)
                    if (!downloadInsulin(date)) {
                        first = false;
                    }

                // Only refreshes the in-memory device list.
                if (first)
                    if (!downloadPairedDiabDevices()) {
                        first = false;
                    }

                // Pending medicine changes go up before downloadPatientMedicines deletes and
                // refills the table.
                if (first)
                    if (!uploadPatientMedicines()) {
                        first = false;
                    }
                if (first)
                    if (!downloadPatientMedicines()) {
                        first = false;
                    }

                // The sync time and fullSyncDone are saved only when every step succeeded, which
                // keeps the monthly catalogue check based on the last complete run.
                if (first) {
                    pp.lastSyncDate = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                    pp.fullSyncDone = true;
                    pp.saveAll();
                }
                return first;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }


            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the main thread with the value doInBackground returned.
                super.onPostExecute(aBoolean);
                if (listener != null) {
                    listener.onSyncEnd(aBoolean);
                    isRunning = false;
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Callback for the end of a sync run; success is false when the device was offline or any step
     * failed.
     */
    public interface OnSyncEndListener {
        void onSyncEnd(boolean success);
    }
}
