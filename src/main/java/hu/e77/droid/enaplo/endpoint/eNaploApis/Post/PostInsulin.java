/*
 * Uploads pending medicine intake rows from UsedMedicine as one JSON array POSTed to the patient's
 * medicine-intake diary endpoint. setData reads rows that have no server id and are not deleted.
 * It maps quantity, the TTT code, date and device details into InsulinToUpload items and sends
 * them with the bearer token. The result is true when nothing is pending, or when the server
 * answers 207 and no parsed item status differs from 201.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.InsulinEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.InsulinToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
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

public class PostInsulin
{
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * setData adds to this list without clearing it, so a second call on the same instance
     * includes the earlier rows.
     */
    ArrayList<InsulinToUpload> insulinToUpload;

    Gson gson = new Gson();

    public PostInsulin(AuthState authStateToken, UserProfile userProfile)
    {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;

        insulinToUpload = new ArrayList<>();
    }

    /**
     * Returns false on any non-207 status, a rejected item or an exception; the table is only
     * read.
     */
    public boolean setData()    {

        HttpURLConnection con = null;
        try
        {

            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            SQLiteDatabase db = dataBaseManager.getDataBase();

            // Selects rows with server_entry_id '0' and deleted '0'.
            Cursor cursor = dataBaseManager.select(UsedMedicine.class, "WHERE (server_entry_id = '0' AND deleted = '0')");
            try
            {
                int count = cursor.getCount();
                // With no rows the method returns true before starting a transaction, and the
                // cursor is closed in finally.
                if(count == 0)
                {
                    return true;
                }
                db.beginTransaction();

                Log.i("KKQ", "PostInsulin.java " + "uploadInsuline  count: " + count);
                int i;
                for(i = 0; i < count; i++)
                {
                    // One moveToNext per counted row, starting from before the first row.
                    cursor.moveToNext();
                    UsedMedicine uInsulin = new UsedMedicine();
                    DataBaseManager.ObjectFromCursor( uInsulin, cursor );

                    InsulinToUpload insulinToUploadItem = new InsulinToUpload();
                    insulinToUploadItem.entry = new InsulinEntry();

                    // Quantity is sent as the entry value.
                    insulinToUploadItem.entry.value = uInsulin.Quantity;

                    // this TTT value is sent without a medicine id
                    if(uInsulin.TTT == 999999997)
                        insulinToUploadItem.entry.medicineId = "";
                    else
                    {
                        // Other TTT values travel as their decimal string, so 1234 becomes "1234".
                        insulinToUploadItem.entry.medicineId = String.valueOf(uInsulin.TTT);
                    }
                    // ApplicationDate is the entry date, and for device rows it is also the meter
                    // date.
                    insulinToUploadItem.entry.entryDate = uInsulin.ApplicationDate;

                    // DeviceId -1 leaves the device number and meter date unassigned.
                    if(uInsulin.DeviceId != -1)
                    {
                        insulinToUploadItem.entry.deviceNumber = Long.toString(uInsulin.DeviceId);
                        insulinToUploadItem.entry.meterDeviceMeasurementDate = uInsulin.ApplicationDate;
                    }

                    insulinToUpload.add(insulinToUploadItem);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            finally
            {
                cursor.close();
            }


            // Releases SQLite memory after the read and before the network request.
            SQLiteDatabase.releaseMemory();

            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/medicine-intake/");


            con = (HttpURLConnection) url.openConnection();
            // Output is enabled so the body can be written.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            con.setRequestProperty("Content-Type", "application/json");

            con.connect();



            // One JSON array with an element per row.
            String json = gson.toJson(insulinToUpload);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            writer.write(json);
            writer.flush();
            writer.close();


            // Completes the request; any status except 207 returns false without reading the body.
            int status = con.getResponseCode();

            if(status == 207)
            {
                Log.i("KKQ", "PostInsulin.java " + "succes, 207 : " + json);


                BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream()));

                String read = "";
                String line="";

                // Response lines are joined without separators into one JSON text.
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

                        // The first item whose statusCode is not 201 fails the whole call, even if
                        // earlier items were created; an empty array passes.
                        if(statusCode != HttpURLConnection.HTTP_CREATED)
                            return false;

                    }
                    catch (Exception e)
                    {
                        // Elements that are not objects or lack statusCode are printed and
                        // skipped.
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
            // Every exception is logged and reported as false.
            Log.i("KKQ", "PostInsulin.java " + "Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Skipped when the failure happened before the connection was opened.
            if (con != null)
                con.disconnect();
        }

    }

}
