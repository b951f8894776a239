/*
 * Collects the local PatientSport rows whose server_entry_id and deleted columns are both '0',
 * wraps each as a PatientSportToUpload, and POSTs the whole list as one JSON array to the user's
 * physical-activity diary endpoint. The result is true when nothing is pending, or when the server
 * answers 207 and no item with a readable statusCode reports anything but 201. Any other status, a
 * non-201 item or an exception yields false. The pending list is an instance field that each call
 * appends to.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientSportEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientSportToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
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

public class PostPatientSport {
    Gson gson = new Gson();
    AuthState authStateToken;
    UserProfile userProfile;

    /**
     * setData adds to this list without clearing it first, so a second call on the same instance
     * posts the earlier rows together with the new ones.
     */
    ArrayList<PatientSportToUpload> patientSportToUpload;

    public PostPatientSport(AuthState authStateToken, UserProfile userProfile){
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        patientSportToUpload = new ArrayList<>();
    }

    public boolean setData(){

        HttpURLConnection conn = null;
        try {
            PatientSport patientSport;

            DataBaseManager dbm = DataBaseManager.getInstance();
            SQLiteDatabase db = dbm.getDataBase();
            // A row is pending only if it has no server id yet and is not marked deleted, and both
            // flags are compared as the string '0'.
            Cursor c = dbm.select(PatientSport.class, "WHERE (server_entry_id = '0' AND deleted = '0')");

            try
            {
                int count = c.getCount();

                // With nothing pending, no request is made and the upload counts as done.
                if(count == 0)
                {
                    return true;
                }

                db.beginTransaction();

                Log.i("KKQ", "PostPatientSport.java uploadPatientSport  count: " + count);

                for (int i = 0; i < count; i++)
                {
                    // The cursor starts before the first row, so each moveToNext lands on row i,
                    // and count bounds the loop.
                    c.moveToNext();

                    patientSport = new PatientSport();
                    DataBaseManager.ObjectFromCursor(patientSport, c);

                    PatientSportToUpload patientSportToUploadItem = new PatientSportToUpload();
                    patientSportToUploadItem.entry = new PatientSportEntry();

                    // The fields map as Duration to value, SportIntensityId to intensity, SportId
                    // to typeId and SportBegin to entryDate, and each item serializes under an
                    // entry key.
                    patientSportToUploadItem.entry.value = patientSport.Duration;
                    patientSportToUploadItem.entry.intensity = patientSport.SportIntensityId;
                    patientSportToUploadItem.entry.typeId = patientSport.SportId;
                    patientSportToUploadItem.entry.entryDate = patientSport.SportBegin;

                    patientSportToUpload.add(patientSportToUploadItem);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            finally {
                // The cursor is closed on every path, including the early return when count is 0.
                c.close();
            }
            SQLiteDatabase.releaseMemory();
            URL url = new URL(Sync.ROOT + "/v1/patient/"+ userProfile.id +"/diary/physical-activity/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Authorization", "Bearer " +( authStateToken.getAccessToken()));
            conn.setRequestProperty("Content-Type", "application/json");

            conn.connect();


            // Serializes to a JSON array with one element per pending row.
            String json = gson.toJson(patientSportToUpload);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            bw.write(json);

            bw.flush();
            bw.close();
            int status = conn.getResponseCode();
            // Only 207 counts as accepted for the batch; a plain 200 or 201 falls through to
            // false.
            if (status == 207)
            {
                Log.i("KKQ", "PostPatientSport.java succes, 207 : " + json);
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine, jsonTxt = "";
                // The body is joined line by line with the line breaks dropped, then parsed as an
                // array of per-item results.
                while ((inputLine = in.readLine()) != null)
                {
                    jsonTxt += inputLine;
                }
                JSONArray resultArrray = new JSONArray(jsonTxt);
                for (int i = 0; i < resultArrray.length(); i++)
                {
                    try
                    {
                        // An item whose statusCode is missing or unreadable is only logged and
                        // skipped. The first readable code other than 201 ends the method with
                        // false.
                        int statusCode = ((JSONObject) resultArrray.get(i)).getInt("statusCode");
                        if (statusCode != HttpURLConnection.HTTP_CREATED)
                        {
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            Log.i("KKQ", "PostPatientSport.java Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            // This runs on every exit after the connection is opened, including the early returns
            // inside the result loop.
            if (conn != null)
                conn.disconnect();
        }
    }
}
