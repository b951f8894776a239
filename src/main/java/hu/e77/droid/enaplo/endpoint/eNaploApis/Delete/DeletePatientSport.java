/*
 * Sends server DELETE requests for sport entries that were deleted locally, then marks each one as
 * synced. setData selects rows with deleted = 1 and sync_time 'none' and walks them inside a
 * single transaction. For each row with a positive PatientSportId it calls the physical-activity
 * endpoint with the stored bearer token. A 200 or 400 reply stamps sync_time on that SPORT row,
 * and any other code ends the walk with false. Token and profile are set once in the constructor
 * and read for every request.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class DeletePatientSport {
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * AST gives the access token for each Authorization header, and UP gives the patient id in
     * each URL.
     */
    public DeletePatientSport(AuthState AST, UserProfile UP){
        authStateToken = AST;
        userProfile = UP;
    }

    /**
     * Returns true when nothing was pending or every row was walked, and false on a refused reply
     * or an exception.
     */
    public boolean setData()
    {
        SQLiteDatabase db = null;
        Cursor sportCursor = null;
        try
        {
            DataBaseManager dataBase = DataBaseManager.getInstance();
            db = dataBase.getDataBase();
            sportCursor = dataBase.select(PatientSport.class, "WHERE (deleted = 1 AND sync_time = 'none')");

            db.beginTransaction();
            // Zero pending sport rows commits the empty transaction and returns true with no
            // request.
            int count = sportCursor.getCount();
            if (count == 0)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
                SQLiteDatabase.releaseMemory();
                return true;
            }

            for (int i = 0; i < count; i++)
            {
                // From the cursor's before-first position, count moveToNext calls step through
                // every selected row.
                sportCursor.moveToNext();

                PatientSport patientSport = new PatientSport();
                DataBaseManager.ObjectFromCursor(patientSport, sportCursor);
                // sportId is the local _id used to stamp the row; PatientSportId is the server's
                // id used in the URL.
                int sportId = patientSport.id;

                // A row without a server id is neither sent nor stamped, so it stays in the
                // pending selection on later runs.
                if (patientSport.PatientSportId > 0){
                    // For patient id 4 and PatientSportId 12 the URL is Sync.ROOT +
                    // "/v1/patient/4/diary/physical-activity/12".
                    URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/physical-activity/" + patientSport.PatientSportId);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setDoOutput(true);
                    http.setRequestMethod("DELETE");
                    http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                    http.setRequestProperty("Content-Type", "application/json");

                    http.connect();
                    int responseCode = http.getResponseCode();

                    // 200 and 400 both count as finished for this entry; any other status returns
                    // false and leaves the rows after it pending.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        String query = String.format("_id = %d", sportId);
                        ContentValues contentValues = new ContentValues();
                        // The formatted current time replaces 'none', which takes the row out of
                        // the pending query.
                        contentValues.put("sync_time", DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow()));
                        // SPORT rows are stamped by local _id inside the transaction, which
                        // commits when the loop finishes or stops.
                        db.update("SPORT", contentValues, query, null);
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
            // The exception is printed, then the finally block commits and the method returns
            // false.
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
            if (sportCursor != null)
                sportCursor.close();
        }

        return false;
    }

}
