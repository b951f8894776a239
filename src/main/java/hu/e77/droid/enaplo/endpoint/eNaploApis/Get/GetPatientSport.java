/*
 * Fetches a patient's physical-activity diary entries from the server and maps them into an array
 * of PatientSport objects. The constructor stores the token, profile and cut-off date, and getData
 * builds the request from them. It then reads the whole reply into one string and parses it as a
 * JSON array. The result is both stored in patientSports and returned. Network failures yield
 * null, and an entry that fails to parse leaves a null slot in the array.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.PatientSport;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.utils.DateTimeFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPatientSport {
    /**
     * Filled by getData; a later call replaces it, and it keeps its earlier value when the reply
     * is not a JSON array.
     */
    public PatientSport[] patientSports;
    AuthState authStateToken;
    UserProfile userProfile;
    String afterDate;

    public GetPatientSport(AuthState authStateToken,
                           UserProfile userProfile, String afterDate) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    public PatientSport[] getData() {
        HttpURLConnection conn = null;
        try {
            // The profile id selects the patient, and afterDate is concatenated into the query
            // exactly as given.
            URL url = new URL(Sync.ROOT +  "/v1/patient/" + userProfile.id + "/diary/physical-activity?After=" + afterDate + "&LIMIT=100000");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            InputStream is;
            // Codes below 400 read the normal body; 400 and above read the error body instead,
            // which is still handed to the array parser below.
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) is = conn.getInputStream();
            else is = conn.getErrorStream();
            // getErrorStream can return null when the server sent no error body, and null is then
            // returned, as for a network failure.
            if (is == null) return null;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            String Response = "";
            while ((line = in.readLine()) != null) Response += line;
            conn.disconnect();
            try {
                JSONArray jsonArray = new JSONArray(Response);
                // The array is sized from the reply, so an entry that throws below leaves its slot
                // null rather than shortening the array; for example, three entries with the
                // second missing "typeId" give [a, null, c].
                patientSports = new PatientSport[jsonArray.length()];


                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        PatientSport patientSport = new PatientSport();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        patientSport.id = json.getInt("id");
                        patientSport.SportIntensityId = json.getInt("intensity");
                        patientSport.SportId = json.getInt("typeId");
                        patientSport.SportBegin = json.getString("entryDate");
                        patientSport.Duration = json.getDouble("value");
                        // Each entry is stamped with the local time of this download, formatted
                        // with the shared dateTimeView format.
                        patientSport.syncTime= DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        // The server id is kept in both id and serverEntryId.
                        patientSport.serverEntryId = json.getInt("id");
                        patientSports[i] = patientSport;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // Returns the field, not a local, so if the reply was not a JSON array the value from
            // an earlier call, or null, comes back.
            return patientSports;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, a failed read included.
            if (conn != null) conn.disconnect();
        }


    }
}
