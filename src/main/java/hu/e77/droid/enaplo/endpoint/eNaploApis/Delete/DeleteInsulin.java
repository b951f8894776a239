/*
 * Sends server DELETE requests for insulin entries that were deleted locally, then marks each one
 * as synced. setData selects the pending rows and walks them inside one transaction. For each row
 * with a positive serverEntryId it calls the medicine-intake endpoint with the stored bearer
 * token. A 200 or 400 reply stamps sync_time on the INSULIN row so the next selection skips it.
 * Any other code stops the walk and returns false. The constructor must have stored a token and a
 * profile, because every request reads both.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class DeleteInsulin {
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * AST is read for the bearer token on each request, and UP's id forms part of every URL.
     */
    public DeleteInsulin(AuthState AST, UserProfile UP){
        authStateToken = AST;
        userProfile = UP;
    }

    /**
     * Returns true when nothing was pending or the loop finished; a refused reply or an exception
     * returns false.
     */
    public boolean setData()
    {
        SQLiteDatabase db = null;
        Cursor medicineCursor = null;
        try
        {
            DataBaseManager dataBase = DataBaseManager.getInstance();
            db = dataBase.getDataBase();
            // Pending rows are those with deleted = 1 and sync_time 'none'.
            medicineCursor = dataBase.select(UsedMedicine.class, "WHERE (deleted = 1 AND sync_time = 'none')");

            db.beginTransaction();
            int count = medicineCursor.getCount();
            // When nothing is pending, the transaction is committed empty and the method returns
            // true without contacting the server.
            if (count == 0)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
                SQLiteDatabase.releaseMemory();
                return true;
            }

            for (int i = 0; i < count; i++)
            {
                // The cursor starts before the first row, so the first moveToNext moves to row 0
                // and the loop ends on the last row.
                medicineCursor.moveToNext();

                UsedMedicine usedMedicine = new UsedMedicine();
                DataBaseManager.ObjectFromCursor(usedMedicine, medicineCursor);
                // medicineId is the local _id for the stamping update; the URL uses serverEntryId
                // instead.
                int medicineId = usedMedicine.id;

                // serverEntryId 0, as a row saved by SaveValues has, means no server copy exists.
                // The row is skipped and stays pending.
                if (usedMedicine.serverEntryId > 0){
                    // For patient id 9 and serverEntryId 31 the URL is Sync.ROOT +
                    // "/v1/patient/9/diary/medicine-intake/31".
                    URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/medicine-intake/" + usedMedicine.serverEntryId);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setDoOutput(true);
                    http.setRequestMethod("DELETE");
                    http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                    http.setRequestProperty("Content-Type", "application/json");

                    http.connect();
                    int responseCode = http.getResponseCode();

                    // A 200 or 400 reply stamps this entry as synced. Any other code, such as 403,
                    // returns false, and rows after it stay pending for a later call.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        String query = String.format("_id = %d", medicineId);
                        ContentValues contentValues = new ContentValues();
                        // Writing the current time over 'none' takes the row out of the pending
                        // selection.
                        contentValues.put("sync_time", DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow()));
                        db.update("INSULIN", contentValues, query, null);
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
            // The exception is printed, the finally block commits and the method returns false
            // below.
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
            if (medicineCursor != null)
                medicineCursor.close();
        }

        return false;
    }

}
