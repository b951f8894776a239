/*
 * Sends server DELETE requests for carbohydrate entries that were deleted locally, then marks each
 * one as synced. setData selects rows with deleted = 1 and sync_time 'none' and walks them inside
 * one database transaction. For each row with a positive ConsumedNutritionId it calls the meal
 * endpoint, using the bearer token held by the object. A 200 or 400 reply stamps that row's
 * sync_time in CARBOHYDRATE so later runs skip it. Any other reply stops the walk and returns
 * false.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class DeleteConsumedNutrition {
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * AST supplies the access token, read afresh for each request, and UP supplies the patient id
     * placed in each URL.
     */
    public DeleteConsumedNutrition(AuthState AST, UserProfile UP){
        authStateToken = AST;
        userProfile = UP;
    }

    /**
     * Returns true when there were no pending rows or the loop got through all of them; a refused
     * reply or an exception yields false.
     */
    public boolean setData()
    {
        SQLiteDatabase db = null;
        Cursor nutritionCursor = null;
        try
        {
            DataBaseManager dataBase = DataBaseManager.getInstance();
            db = dataBase.getDataBase();
            nutritionCursor = dataBase.select(ConsumedNutrition.class, "WHERE (deleted = 1 AND sync_time = 'none')");

            db.beginTransaction();
            // With zero pending rows the empty transaction is committed and true is returned
            // without any network call.
            int count = nutritionCursor.getCount();
            if (count == 0)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
                SQLiteDatabase.releaseMemory();
                return true;
            }

            for (int i = 0; i < count; i++)
            {
                // The cursor starts before the first row, so count calls to moveToNext visit rows
                // 0 to count-1.
                nutritionCursor.moveToNext();

                ConsumedNutrition nutrition = new ConsumedNutrition();
                DataBaseManager.ObjectFromCursor(nutrition, nutritionCursor);
                // The local _id is kept for the stamping update, while ConsumedNutritionId is the
                // server id used in the URL.
                int carboId = nutrition.id;

                // A row with no server id gets no request and no stamp, so it stays pending and is
                // selected again on the next run.
                if (nutrition.ConsumedNutritionId > 0){
                    // For patient id 7 and ConsumedNutritionId 15 the URL is Sync.ROOT +
                    // "/v1/patient/7/diary/meal/15".
                    URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/meal/" + nutrition.ConsumedNutritionId);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setDoOutput(true);
                    http.setRequestMethod("DELETE");
                    http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                    http.setRequestProperty("Content-Type", "application/json");

                    http.connect();
                    int responseCode = http.getResponseCode();

                    // Both 200 and 400 count as done for this entry and stamp it; any other code,
                    // such as 401 or 500, returns false and leaves the remaining rows for a later
                    // run.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        String query = String.format("_id = %d", carboId);
                        ContentValues contentValues = new ContentValues();
                        // The timestamp replaces 'none', so the row no longer matches the pending
                        // query.
                        contentValues.put("sync_time", DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow()));
                        db.update("CARBOHYDRATE", contentValues, query, null);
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
            // The exception is only printed; after finally runs, control reaches the closing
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
            if (nutritionCursor != null)
                nutritionCursor.close();
        }

        return false;
    }
}
