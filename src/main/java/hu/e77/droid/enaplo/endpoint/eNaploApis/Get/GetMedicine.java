/*
 * Downloads the medicine catalogue, up to 10000 entries, and maps each JSON object to a Medicine.
 * Unlike the patient-specific requests, the URL needs no profile, only the bearer token. getData
 * reads the body into one string, logs the read time in seconds under the tag KKQ, and parses the
 * string as a JSON array whose length sets the size of the result. An entry that fails to parse
 * leaves a null slot at its index.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import android.util.Log;

import hu.e77.droid.enaplo.endpoint.jsontypes.Medicine;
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

public class GetMedicine
{
    AuthState authStateToken;
    /**
     * Holds the last parsed catalogue. It is replaced on each successful parse and left unchanged
     * otherwise.
     */
    public Medicine[] Medicines;

    public GetMedicine(AuthState token)
    {
        this.authStateToken = token;
    }

    public Medicine[] getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/medicine?LIMIT=10000").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // A status below 400 reads the normal stream, and any other reads the error stream.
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
            Log.i("KKQ", "Sync.java downloadMedicines() 1 ");
            // The timing covers only reading the body, not connecting or parsing.
            long start = System.currentTimeMillis();
            while ((line = reader.readLine()) != null) {
                respondBody += line;
            }
            long end = System.currentTimeMillis();
            // The division is done on longs before widening, so the value is whole seconds: 1500
            // ms logs 1.0.
            double sec = (end - start) / 1000;
            Log.i("KKQ", "Sync.java downloadMedicines() 2 " + sec);
            connection.disconnect();

            JSONArray jsonArray = null;

            try {
                jsonArray = new JSONArray(respondBody);
                Medicines = new Medicine[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Medicine medicine = new Medicine();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        // The catalogue id goes into TTT, the same field name GetInsulin fills
                        // from an intake's medicineId.
                        medicine.TTT = json.getInt("id");
                        medicine.Name = json.getString("name");
                        medicine.Formulation = json.getString("formulation");
                        medicine.ActiveSubstance = json.getString("activeSubstance");
                        medicine.ActiveSubstanceType = json.getInt("activeSubstanceType");
                        medicine.Available = json.getBoolean("available");
                        medicine.DistributorId = json.getInt("distributorId");
                        medicine.DistributorName = json.getString("distributorName");
                        medicine.PharmaceuticalFormId = json.getInt("pharmaceuticalFormId");
                        medicine.PharmaceuticalFormName = json.getString("pharmaceuticalFormName");

                        Medicines[i] = medicine;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Logs the same read time again, after parsing has finished.
            Log.i("KKQ", "Sync.java downloadMedicines() 3 " + sec);

            // Null if the request threw an IOException or had no stream. Otherwise this is the
            // field, which keeps its old value if the body is not a JSON array.
            return Medicines;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
