/*
 * Uploads pending blood glucose measurements as one JSON array POSTed to the patient's glucose
 * diary endpoint. setData selects Measurement rows that have no server id and are not deleted. It
 * translates each row's flags into numeric codes for validity, meal type and glucoseMetas, then
 * serializes the batch with Gson. A 207 answer counts as success only when every parsed item
 * status in the body is 200 or 201, and any other status or exception gives false.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.GlucoseEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.GlucoseToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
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

public class PostGlucose
{
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * Only appended to by setData and never cleared, so reusing an instance resends earlier
     * measurements.
     */
    ArrayList<GlucoseToUpload> glucoseListToUpload;

    Gson gson = new Gson();

    public PostGlucose(AuthState authStateToken, UserProfile userProfile)
    {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        glucoseListToUpload = new ArrayList<>();
    }

    /**
     * Returns true when nothing is pending or the batch is accepted; the table is only read.
     */
    public boolean setData()
    {

        HttpURLConnection con = null;
        try
        {
            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            SQLiteDatabase db = dataBaseManager.getDataBase();

            // Pending rows are those with server_entry_id '0' and deleted '0'.
            Cursor cursor = dataBaseManager.select(Measurement.class, "WHERE (server_entry_id = '0' AND deleted = '0')");
            try
            {
                int count = cursor.getCount();
                // No rows means true without a transaction or network call, and finally still
                // closes the cursor.
                if(count == 0)
                {
                    return true;
                }
                db.beginTransaction();

                Log.i("KKQ", "PostGlucose.java " + "uploadGlucose  count: " + count);
                int i;
                for(i = 0; i < count; i++)
                {
                    // A fresh cursor sits before its first row, so one moveToNext per counted row
                    // visits all of them.
                    cursor.moveToNext();
                    Measurement m = new Measurement();
                    DataBaseManager.ObjectFromCursor( m, cursor );

                    GlucoseToUpload glucoseToUpload = new GlucoseToUpload();
                    glucoseToUpload.entry = new GlucoseEntry();

                    // The adjustment below compares exact doubles and applies only when DeviceId
                    // is -1: a manual 33.0 is sent as 55.4 and a manual 0.0 as 0.1, while a device
                    // reading of 33.0 is sent unchanged.
                    glucoseToUpload.entry.value = m.MeasurementValue;
                    // manually entered boundary values are sent with adjusted values
                    if(glucoseToUpload.entry.value == 33.0 && m.DeviceId == -1)
                        glucoseToUpload.entry.value = 55.4;
                    if(glucoseToUpload.entry.value == 0.0 && m.DeviceId == -1)
                        glucoseToUpload.entry.value = 0.1;


                    // The measurement date is the entry date for every reading.
                    glucoseToUpload.entry.entryDate = m.MeasurementDate;
                    // Device fields are set only for readings whose DeviceId is not -1.
                    if(m.DeviceId != -1)
                    {
                        try
                        {
                            // The serial number from Preferences is preferred, and the stored
                            // DeviceId string is used only when that call throws, not when it
                            // returns null.
                            glucoseToUpload.entry.deviceNumber = Preferences.getInstance().glucoseMeterSerialNumber;
                        }
                        catch (Exception e)
                        {
                            glucoseToUpload.entry.deviceNumber = Long.toString(m.DeviceId);
                        }
                        glucoseToUpload.entry.meterDeviceMeasurementDate = m.MeasurementDate;
                        // Validity defaults to 2, IsLow gives 1 and IsHigh gives 3; IsLow wins
                        // when both are set.
                        glucoseToUpload.entry.glucoseResultValidity = 2;
                        if(m.IsLow)
                            glucoseToUpload.entry.glucoseResultValidity = 1;
                        else if(m.IsHigh)
                            glucoseToUpload.entry.glucoseResultValidity = 3;
                    }
                    // Later checks override earlier ones, so the last set flag wins: IsFasting
                    // gives 1, IsPremeal 2 and IsPostmeal 3, and with IsFasting and IsPostmeal
                    // both set the type is 3.
                    glucoseToUpload.entry.mealType = 5; //alapbol nem mondunk semmit rola
                    if(m.IsFasting)
                        glucoseToUpload.entry.mealType = 1;
                    if(m.IsPremeal)
                        glucoseToUpload.entry.mealType = 2;
                    if(m.IsPostmeal)
                        glucoseToUpload.entry.mealType = 3;

                    // The branches encode IsSport as 1, IsHypo as 2 and IsMarked as 3 and list the
                    // set flags in ascending order, so sport plus marked gives {1, 3}; with no
                    // flag set, glucoseMetas is left unassigned.
                    if(m.IsSport && m.IsHypo && m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[3];
                        glucoseToUpload.entry.glucoseMetas[0] = 1;
                        glucoseToUpload.entry.glucoseMetas[1] = 2;
                        glucoseToUpload.entry.glucoseMetas[2] = 3;
                    }
                    else if(m.IsSport && m.IsHypo && !m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[2];
                        glucoseToUpload.entry.glucoseMetas[0] = 1;
                        glucoseToUpload.entry.glucoseMetas[1] = 2;
                    }
                    else if(m.IsSport && !m.IsHypo && m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[2];
                        glucoseToUpload.entry.glucoseMetas[0] = 1;
                        glucoseToUpload.entry.glucoseMetas[1] = 3;
                    }
                    else if(!m.IsSport && m.IsHypo && m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[2];
                        glucoseToUpload.entry.glucoseMetas[0] = 2;
                        glucoseToUpload.entry.glucoseMetas[1] = 3;
                    }
                    else if(m.IsSport && !m.IsHypo && !m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[1];
                        glucoseToUpload.entry.glucoseMetas[0] = 1;
                    }
                    else if(!m.IsSport && m.IsHypo && !m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[1];
                        glucoseToUpload.entry.glucoseMetas[0] = 2;
                    }
                    else if(!m.IsSport && !m.IsHypo && m.IsMarked)
                    {
                        glucoseToUpload.entry.glucoseMetas = new int[1];
                        glucoseToUpload.entry.glucoseMetas[0] = 3;
                    }
                    glucoseListToUpload.add(glucoseToUpload);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            finally
            {
                cursor.close();
            }


            SQLiteDatabase.releaseMemory();

            // The path is the patient id followed by /diary/glucose/.
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/glucose/");

            con = (HttpURLConnection) url.openConnection();
            // Body output must be enabled before getOutputStream is used.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            con.setRequestProperty("Content-Type", "application/json");

            con.connect();

            // Serializes the whole list as one JSON array, one element per measurement.
            String json = gson.toJson(glucoseListToUpload);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            writer.write(json);
            writer.flush();
            writer.close();



            // Waits for the server's status; only 207 leads to reading the per-item results.
            int status = con.getResponseCode();

            if(status == 207)
            {
                Log.i("KKQ", "PostGlucose.java " + "succes, 207 : " + json);

                BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream()));

                String read = "";
                String line="";

                // Lines are joined without separators, which leaves the JSON intact.
                while( (line=reader.readLine())!=null)
                {
                    read += line;
                }

                JSONArray jsonArray = new JSONArray( read);

                for(int i = 0 ; i < jsonArray.length() ; i++)
                {
                    try
                    {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        int statusCode = object.getInt("statusCode");

                        // Unlike the other diary uploads, an item status of 200 is accepted as
                        // well as 201; anything else returns false at once, and an empty array
                        // passes.
                        if(statusCode != HttpURLConnection.HTTP_OK)
                            if(statusCode != HttpURLConnection.HTTP_CREATED)
                                return false;

                    }
                    catch (Exception e)
                    {
                        // An element that is not an object or has no statusCode is printed and
                        // skipped without failing the batch.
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
            // Database, URL, connection and parsing failures all end here and yield false.
            Log.i("KKQ", "PostGlucose.java " + "Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            // con is still null when the failure came before the connection was opened.
            if (con != null)
                con.disconnect();
        }

    }

}
