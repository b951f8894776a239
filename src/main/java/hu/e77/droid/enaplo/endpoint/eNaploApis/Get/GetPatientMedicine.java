/*
 * Fetches the medicines assigned to the patient and maps each JSON object to a PatientMedicines
 * record. getData sends a GET with the bearer token to the patient's medicine path, reads the body
 * into one string and parses it as a JSON array. The result array has the same length and order as
 * the JSON array. Entries that fail to parse are logged and left null, while the rest are still
 * filled.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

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

public class GetPatientMedicine
{
    AuthState authStateToken;
    UserProfile userProfile;
    /**
     * Holds the last parsed list, returned by getData and replaced only when a body parses.
     */
    public PatientMedicines[] patientMedicines;

    public GetPatientMedicine(AuthState token, UserProfile userProfile)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
    }

    /**
     * Null on an IOException or a missing stream. A body that is not an array returns the field as
     * it stood.
     */
    public PatientMedicines[] getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/patient/" + this.userProfile.id + "/medicine/").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // Below 400 the normal stream is read, otherwise the error stream, which goes through
            // the same parsing.
            if(responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
            {
                respInputStream = connection.getInputStream();
            }
            else
            {
                respInputStream = connection.getErrorStream();
            }

            if (respInputStream == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(respInputStream));
            String line;
            String respondBody = "";
            while ((line = reader.readLine()) != null) {
                respondBody += line;
            }
            connection.disconnect();

            JSONArray jsonArray = null;

            try {
                jsonArray = new JSONArray(respondBody);
                patientMedicines = new PatientMedicines[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        PatientMedicines patientMedicine = new PatientMedicines();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        // The server id is written to both id and UsedMedicineId.
                        patientMedicine.id = json.getInt("id");
                        patientMedicine.UsedMedicineId = json.getInt("id");
                        patientMedicine.Name = json.getString("name");
                        patientMedicine.Formulation = json.getString("formulation");
                        patientMedicine.ActiveSubstance = json.getString("activeSubstance");
                        // Unlike the catalogue mapping in GetMedicine, no activeSubstanceType is
                        // read here.
                        patientMedicine.Available = json.getBoolean("available");
                        patientMedicine.DistributorId = json.getInt("distributorId");
                        patientMedicine.DistributorName = json.getString("distributorName");
                        patientMedicine.PharmaceuticalFormId = json.getInt("pharmaceuticalFormId");
                        patientMedicine.PharmaceuticalFormName = json.getString("pharmaceuticalFormName");

                        patientMedicines[i] = patientMedicine;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return patientMedicines;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, a failed read included.
            if (connection != null) connection.disconnect();
        }
    }
}
