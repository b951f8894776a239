/*
 * Sends server DELETE requests for glucose measurements that were deleted locally, then marks each
 * one as synced. setData selects rows with deleted = 1 and sync_time 'none' and processes them
 * inside one database transaction. For each row with a positive MeasurementId it calls the glucose
 * endpoint with the stored bearer token, reads the status code and closes the connection. A 200 or
 * 400 reply stamps sync_time on the GLUCOSE row, and any other code returns false and leaves the
 * remaining rows pending.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class DeleteGlucose {
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * The constructor stores the auth state and user profile that every request in setData reads.
     */
    public DeleteGlucose(AuthState AST, UserProfile UP){
        authStateToken = AST;
        userProfile = UP;
    }

    /**
     * Returns true when there was nothing to send or every row was processed; otherwise returns
     * false.
     */
    public boolean setData()
    {
        SQLiteDatabase db = null;
        Cursor measurementCursor = null;
        try
        {
            DataBaseManager dataBase = DataBaseManager.getInstance();
            db = dataBase.getDataBase();
            measurementCursor = dataBase.select(Measurement.class, "WHERE (deleted = 1 AND sync_time = 'none')");

            db.beginTransaction();
            int count = measurementCursor.getCount();
            // No pending measurements means an empty commit and a true result with no HTTP
            // traffic.
            if (count == 0)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
                SQLiteDatabase.releaseMemory();
                return true;
            }

            for (int i = 0; i < count; i++)
            {
                // Starting before the first row, count moveToNext calls reach every selected row
                // once.
                measurementCursor.moveToNext();

                Measurement m = new Measurement();
                DataBaseManager.ObjectFromCursor(m, measurementCursor);
                // glucoseId is the local _id used for stamping, and MeasurementId is the server's
                // id used in the URL.
                int glucoseId = m.id;

                // A measurement with no server id, as SaveValues leaves it, is skipped without a
                // stamp and is selected again next time.
                if (m.MeasurementId > 0){
                    // For patient id 5 and MeasurementId 100 the URL is Sync.ROOT +
                    // "/v1/patient/5/diary/glucose/100".
                    URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/glucose/" + m.MeasurementId);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setDoOutput(true);
                    http.setRequestMethod("DELETE");
                    http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                    http.setRequestProperty("Content-Type", "application/json");

                    http.connect();
                    int responseCode = http.getResponseCode();
                    // The connection is released once the status code is read, before the local
                    // update.
                    http.disconnect();

                    // A 200 or 400 reply marks the row synced; any other reply, such as 500,
                    // returns false at once.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        String query = String.format("_id = %d", glucoseId);
                        ContentValues contentValues = new ContentValues();
                        // The current time formatted with dateTimeView replaces 'none', so the row
                        // leaves the pending set.
                        contentValues.put("sync_time", DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow()));
                        db.update("GLUCOSE", contentValues, query, null);
                        continue;
                    }else{
                        return false;
                    }
                }

            }

            // All deletions synced
            db.setTransactionSuccessful();
            db.endTransaction();
            SQLiteDatabase.releaseMemory();

            return true;

        }
        catch (Exception e)
        {
            // The error is printed and the method falls through to the closing return false.
            e.printStackTrace();
        }
        finally
        {
            // A refused request or an exception ends the transaction too, committing the rows
            // stamped before it.
            if (db != null && db.inTransaction())
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (measurementCursor != null)
                measurementCursor.close();
        }

        return false;
    }
}
