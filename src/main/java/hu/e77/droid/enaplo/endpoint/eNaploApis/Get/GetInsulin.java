/*
 * Downloads the patient's medicine-intake diary entries recorded after a given date and turns each
 * into a UsedMedicine. getData sends an authorized GET to the patient's medicine-intake path with
 * afterDate and a limit of 100000 in the query. It reads the body as one string and parses it as a
 * JSON array. The output array is sized to the JSON array, so each entry keeps its index, and one
 * that fails to parse leaves a null in that slot. Each built entry is stamped with the current
 * time as its sync time and with the server id as serverEntryId.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.UsedMedicine;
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

public class GetInsulin
{
    AuthState authStateToken;
    UserProfile userProfile;
    public UsedMedicine[] usedMedicines;
    /**
     * Inserted into the query string as is, without URL encoding.
     */
    String afterDate;

    public GetInsulin(AuthState token, UserProfile userProfile, String afterDate)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    /**
     * Returns null on an IOException or when no response stream exists. If the body is not a JSON
     * array, it returns the usedMedicines field unchanged, which is null on a first call.
     */
    public UsedMedicine[] getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/patient/" + this.userProfile.id + "/diary/medicine-intake?After=" + afterDate + "&LIMIT=100000").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // Below 400 the normal stream is read, otherwise the error stream, whose body then
            // goes to the same parser.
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
                usedMedicines = new UsedMedicine[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        UsedMedicine usedMedicine = new UsedMedicine();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        usedMedicine.id = json.getInt("id");
                        // A medicineId reading as "null" sets UsedMedicineId to 0 and leaves TTT
                        // untouched. Otherwise both fields receive the same id.
                        if(json.getString("medicineId").equals("null"))
                        {
                            usedMedicine.UsedMedicineId = 0;
                        }
                        else
                        {
                            usedMedicine.UsedMedicineId = json.getInt("medicineId");
                            usedMedicine.TTT = json.getInt("medicineId");
                        }

                        usedMedicine.ApplicationDate = json.getString("entryDate");
                        usedMedicine.Quantity = json.getDouble("value");
                        usedMedicine.MeasuredByDevice = false;
                        // Any meterDevice value other than the text "null" marks the entry as
                        // measured by a device.
                        if(!json.getString("meterDevice").equals("null"))
                        {
                            usedMedicine.MeasuredByDevice = true;
                        }
                        // Each entry is formatted from its own call to getNow, so entries in one
                        // batch can carry slightly different sync times.
                        usedMedicine.syncTime = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        usedMedicine.serverEntryId = json.getInt("id");

                        usedMedicines[i] = usedMedicine;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return usedMedicines;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, a failed read included.
            if (connection != null) connection.disconnect();
        }
    }
}
