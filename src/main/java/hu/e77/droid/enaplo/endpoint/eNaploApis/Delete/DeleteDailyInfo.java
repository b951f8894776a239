/*
 * Sends server DELETE requests for daily notes that were deleted locally, then marks each one as
 * synced. setData selects rows with deleted = 1 and sync_time 'none' and walks them inside one
 * transaction. For each row whose server Id is positive it calls the feel endpoint with the bearer
 * token held by the object. A 200 or 400 reply stamps sync_time on that DAILYINFO row, and any
 * other code stops the walk with false. Token and profile come from the constructor and are read
 * again for every request.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class DeleteDailyInfo {
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * AST provides the access token for each Authorization header, and UP provides the patient id
     * in the URL path.
     */
    public DeleteDailyInfo(AuthState AST, UserProfile UP){
        authStateToken = AST;
        userProfile = UP;
    }

    /**
     * Returns true when nothing was pending or every row was walked; a refused reply or an
     * exception gives false.
     */
    public boolean setData(){
        SQLiteDatabase db = null;
        Cursor dailyInfoCursor = null;
        try
        {
            DataBaseManager dataBase = DataBaseManager.getInstance();
            db = dataBase.getDataBase();
            dailyInfoCursor = dataBase.select(DailyInfo.class, "WHERE (deleted = 1 AND sync_time = 'none')");

            db.beginTransaction();
            // An empty selection commits the empty transaction and returns true before any request
            // is made.
            int count = dailyInfoCursor.getCount();
            if (count == 0)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
                SQLiteDatabase.releaseMemory();
                return true;
            }

            for (int i = 0; i < count; i++)
            {
                // Each moveToNext advances one row from the initial before-first position, so the
                // loop covers exactly count rows.
                dailyInfoCursor.moveToNext();

                DailyInfo dailyInfo = new DailyInfo();
                DataBaseManager.ObjectFromCursor(dailyInfo, dailyInfoCursor);
                // dailyId is the local _id used for stamping; dailyInfo.Id is the server's id used
                // in the URL.
                int dailyId = dailyInfo.id;

                // A row whose server Id is 0 or less is neither sent nor stamped, so it stays
                // pending for later runs.
                if (dailyInfo.Id > 0){
                    // With patient id 3 and server Id 20 this gives Sync.ROOT +
                    // "/v1/patient/3/diary/feel/20".
                    URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/feel/" + dailyInfo.Id);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setDoOutput(true);
                    http.setRequestMethod("DELETE");
                    http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                    http.setRequestProperty("Content-Type", "application/json");

                    http.connect();
                    int responseCode = http.getResponseCode();

                    // 200 and 400 both stamp the entry as synced; any other code ends the run with
                    // false, so the remaining rows are retried on a later call.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        String query = String.format("_id = %d", dailyId);
                        ContentValues contentValues = new ContentValues();
                        // A real timestamp in place of 'none' drops the row from the pending
                        // selection.
                        contentValues.put("sync_time", DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow()));
                        // The stamp goes into DAILYINFO inside the transaction and is committed
                        // when the loop finishes or stops.
                        db.update("DAILYINFO", contentValues, query, null);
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
            // The exception is printed and swallowed, so the method falls through to the closing
            // return false.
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
            if (dailyInfoCursor != null)
                dailyInfoCursor.close();
        }

        return false;
    }
}
