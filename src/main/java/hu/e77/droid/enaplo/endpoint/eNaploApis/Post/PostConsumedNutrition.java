/*
 * Uploads every consumed-nutrition row that has no server id and is not deleted, sending them as
 * one JSON array POSTed to the patient's meal diary endpoint. setData reads the rows through
 * DataBaseManager and turns each one into a ConsumedNutritionToUpload. It then sends the batch
 * with the bearer token from the AuthState and the patient id from the UserProfile. The call
 * reports success only when the server answers 207 and every parsed per-item status in the body is
 * 201.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.ConsumedNutritionEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.ConsumedNutritionToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostConsumedNutrition
{
    /**
     * Supplies the bearer access token for the Authorization header.
     */
    AuthState authStateToken;
    /**
     * Its id becomes the patient path segment of the request URL.
     */
    UserProfile userProfile;
    public ConsumedNutrition consumedNutrition;

    /**
     * Created once per instance and only appended to by setData, so a second setData call on the
     * same instance posts the earlier rows again along with the new ones.
     */
    ArrayList<ConsumedNutritionToUpload > consumedNutritionToUpload;

    Gson gson = new Gson();

    public PostConsumedNutrition(AuthState authStateToken, UserProfile userProfile)
    {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        consumedNutritionToUpload = new ArrayList<>();
    }

    /**
     * Returns true when there is nothing to send or the batch is accepted, and false on any other
     * status, a rejected item or an exception; it only reads the table and changes no row.
     */
    public boolean setData()   {

        HttpURLConnection con = null;
        try
        {

            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            SQLiteDatabase db = dataBaseManager.getDataBase();

            // The filter picks rows still marked with server_entry_id '0' that are not flagged
            // deleted.
            Cursor cursor = dataBaseManager.select( ConsumedNutrition.class,"WHERE (server_entry_id = '0' AND deleted = '0')");
            try
            {
                int count = cursor.getCount();
                // An empty result returns true before any transaction or network work, and the
                // finally block still closes the cursor.
                if(count == 0)
                {
                    return true;
                }
                db.beginTransaction();

                Log.i("KKQ", "PostConsumedNutrition.java " + "uploadCh  count: " + count);
                int i;
                // moveToNext is called once per counted row, since a fresh cursor sits before the
                // first row.
                for(i = 0; i < count; i++)
                {
                    cursor.moveToNext();
                    ConsumedNutrition consumedNutrition = new ConsumedNutrition();
                    DataBaseManager.ObjectFromCursor( consumedNutrition, cursor );


                    ConsumedNutritionToUpload consumedNuitritionToUpload = new ConsumedNutritionToUpload();
                    consumedNuitritionToUpload.entry = new ConsumedNutritionEntry();

                    // Carbohydrate becomes the entry value, ConsumptionDate the entry date and
                    // Note the details text.
                    consumedNuitritionToUpload.entry.value = consumedNutrition.Carbohydrate;
                    consumedNuitritionToUpload.entry.entryDate = consumedNutrition.ConsumptionDate;
                    consumedNuitritionToUpload.entry.details = consumedNutrition.Note;

                    // Rows with DeviceId -1 leave deviceNumber and the meter date unassigned; for
                    // other rows the id is sent as a decimal string and the consumption date
                    // doubles as the meter date.
                    if(consumedNutrition.DeviceId != -1)
                    {
                        consumedNuitritionToUpload.entry.deviceNumber = Long.toString(consumedNutrition.DeviceId);
                        consumedNuitritionToUpload.entry.meterDeviceMeasurementDate = consumedNutrition.ConsumptionDate;
                    }
                    consumedNutritionToUpload.add(consumedNuitritionToUpload);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            finally
            {
                cursor.close();
            }


            // Lets SQLite free unused memory after the cursor is closed and before the network
            // request.
            SQLiteDatabase.releaseMemory();

            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/meal/");

            con = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream can carry the request body.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            con.setRequestProperty("Content-Type", "application/json");

            con.connect();



            // Gson writes the whole list as one JSON array with one element per row; with no rows
            // this point is never reached.
            String json = gson.toJson(consumedNutritionToUpload);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            writer.write(json);
            writer.flush();
            writer.close();



            // getResponseCode completes the request and waits for the status; anything but 207
            // yields false without reading the body.
            int status = con.getResponseCode();
            if(status == 207)
            {
                Log.i("KKQ", "PostConsumedNutrition.java " + "succes, 207 : " + json);

                BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream()));

                String read = "";
                String line="";

                // Lines are concatenated without separators, which leaves the JSON text intact.
                while( (line=reader.readLine())!=null)
                {
                    read += line;
                }

                JSONArray jsonArray = new JSONArray( read);

                // The body is parsed as an array of per-item results, and an empty array leads to
                // true.
                for(int i = 0 ; i < jsonArray.length() ; i++)
                {
                    try
                    {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        int statusCode = object.getInt("statusCode");

                        // The first item whose statusCode is not 201 makes the whole call return
                        // false, even if earlier items were created.
                        if(statusCode != HttpURLConnection.HTTP_CREATED)
                            return false;

                    }
                    catch (Exception e)
                    {
                        // An element that is not an object or lacks statusCode is only printed and
                        // skipped, so it does not fail the batch.
                        e.printStackTrace();
                    }
                }

                return true;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            // Any failure, from the database read through URL building to JSON parsing, is logged
            // and reported as false.
            Log.i("KKQ", "PostConsumedNutrition.java " + "Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            // con is still null when the failure came before the connection was opened, for
            // example during the database read.
            if (con != null)
                con.disconnect();
        }

    }
}
