/*
 * Uploads pending daily feeling entries from DailyInfo rows, sending them as one JSON array POSTed
 * to the patient's feel diary endpoint. setData selects rows without a server id that are not
 * deleted and maps each one to a DailyInfoToUpload. Along the way it parses the stored comment-id
 * text into an int array. Success depends only on a 207 status, and the response body is not read.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.DailyInfoToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.FeelEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.openid.appauth.AuthState;

public class PostDailyInfo
{
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * setData appends to this list without clearing it, so a later call on the same instance posts
     * the earlier rows again.
     */
    ArrayList<DailyInfoToUpload> dailyInfoToUpload;

    Gson gson = new Gson();

    public PostDailyInfo(AuthState authStateToken, UserProfile userProfile)
    {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        dailyInfoToUpload = new ArrayList<>();
    }

    /**
     * Returns true for an empty selection or a 207 answer, and false for any other status or an
     * exception.
     */
    public boolean setData()    {

        try
        {

            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            SQLiteDatabase db = dataBaseManager.getDataBase();

            // Same pending-row filter as the other uploads: server_entry_id '0' and deleted '0'.
            Cursor cursor = dataBaseManager.select( DailyInfo.class,"WHERE (server_entry_id = '0' AND deleted = '0')");
            try
            {
                int count = cursor.getCount();
                // Returning here skips the transaction and the network, and the finally block
                // still closes the cursor.
                if(count == 0)
                    return true;

                db.beginTransaction();

                Log.i("KKQ", "PostDailyInfo.java " + "uploadDailyInfo  count: " + count);
                int i;
                for(i = 0; i < count; i++)
                {
                    cursor.moveToNext();
                    DailyInfo di = new DailyInfo();
                    DataBaseManager.ObjectFromCursor( di, cursor );

                    DailyInfoToUpload dailyInfoToUploadItem = new DailyInfoToUpload();
                    dailyInfoToUploadItem.entry = new FeelEntry();

                    // Value is the feeling value and DailyInfoDateTime the entry date.
                    dailyInfoToUploadItem.entry.value = di.Value;
                    dailyInfoToUploadItem.entry.entryDate = di.DailyInfoDateTime;


                    // DefaultCommentIds is stored as bracketed text, and exactly "[]" maps to an
                    // empty array.
                    if(di.DefaultCommentIds.equals("[]"))
                        dailyInfoToUploadItem.entry.feelTypeIds = new int[]{};
                    else
                    {
                        // Brackets and all whitespace are stripped before splitting, so "[3, 7]"
                        // becomes "3,7" and then {3, 7}.
                        String temp = di.DefaultCommentIds.replaceAll("\\[", "");
                        temp = temp.replaceAll("\\]", "");
                        temp = temp.replaceAll("\\s","");

                        String array[] = temp.split(",");

                        // The array is sized by the split, so "[3,x]" yields {3, 0}; "[ ]" is not
                        // equal to "[]", strips to "", and its single empty piece yields {0}.
                        int tempInt[] = new int[array.length];
                        for(int j = 0 ; j <array.length ; j++)
                        {
                            try
                            {
                                tempInt[j] = Integer.parseInt(array[j]);
                            }
                            catch (NumberFormatException e) {
                                // unparsable ids stay 0
                            }
                        }
                        dailyInfoToUploadItem.entry.feelTypeIds = tempInt;
                    }


                    // CommentText travels as the note next to the parsed ids.
                    dailyInfoToUploadItem.entry.note = di.CommentText;



                    dailyInfoToUpload.add(dailyInfoToUploadItem);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            finally
            {
                cursor.close();
                // Ends the transaction when the loop throws, as for a null DefaultCommentIds.
                if (db.inTransaction())
                    db.endTransaction();
            }



            // Frees SQLite memory after the cursor is closed and before the request.
            SQLiteDatabase.releaseMemory();


            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/feel/");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            con.setRequestProperty("Content-Type", "application/json");

            con.connect();



            // The list is serialized as one JSON array with an element per row.
            String json = gson.toJson(dailyInfoToUpload);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            writer.write(json);
            writer.flush();
            writer.close();

            // getResponseCode sends the request and waits for the server's status.
            int status = con.getResponseCode();

            // Unlike the nutrition, glucose and insulin uploads, the per-item statuses in a 207
            // body are not inspected here, so 207 alone counts as success.
            if(status == 207)
            {
                Log.i("KKQ", "PostDailyInfo.java " + "succes, 207 : " + json);
                return true;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            // Any exception, including a database or connection failure, is logged and turned into
            // false.
            Log.i("KKQ", "PostDailyInfo.java " + "Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }

    }
}
