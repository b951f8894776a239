/*
 * Sends one patient medicine to the server by POSTing a small JSON object to the user's medicine
 * endpoint, with the AuthState's current access token as a bearer header. setData is the single
 * entry point and returns true only when the server answers 200.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class PostPatientMedicine {

    Gson gson = new Gson();
    AuthState authStateToken;
    UserProfile userProfile;
    public PatientMedicines patientMedicine;

    public PostPatientMedicine(AuthState authStateToken, UserProfile userProfile, PatientMedicines patientMedicine){
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.patientMedicine = patientMedicine;
    }

    public boolean setData(){

        try
        {
            URL url = new URL(Sync.ROOT + "/v1/patient/"+ userProfile.id +"/medicine/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Authorization", "Bearer " +( authStateToken.getAccessToken()));
            conn.setRequestProperty("Content-Type", "application/json");

            conn.connect();

            // Only UsedMedicineId is sent, under the key ttt: an id of 42 gives { "ttt":42}.
            String json = "{ \"ttt\":" + gson.toJson(patientMedicine.UsedMedicineId) + "}";
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            bw.write(json);

            bw.flush();
            bw.close();
            // Reading the response code completes the request; any status other than 200,
            // including 201, gives false.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Malformed URLs, I/O failures and a null profile or medicine all end here and yield
            // false.
            e.printStackTrace();
            return false;
        }
    }
}
