/*
 * Lists the meter devices paired with the patient. getData sends an authorized GET to the
 * patient's meter-device path, reads the whole body and parses it as a JSON array. It builds one
 * GlucoseDevice per element from its panel number, its serial number and the name inside its
 * nested meterType object. The result is kept in the public glucoseDevices field and returned.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.GlucoseDevice;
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

public class GetPairedDevices
{
    AuthState authStateToken;
    UserProfile userProfile;
    public GlucoseDevice[] glucoseDevices;

    public GetPairedDevices(AuthState token, UserProfile userProfile)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
    }

    /**
     * Returns null on an IOException or when no response stream is available.
     */
    public GlucoseDevice[] getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/patient/" + this.userProfile.id + "/meter-device/").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // A status under 400 reads the input stream. Others read the error stream and parse it
            // the same way.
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
                // Sized to the JSON array. An element missing any of the read keys is logged and
                // leaves a null at its index.
                glucoseDevices = new GlucoseDevice[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        GlucoseDevice glucoseDevice = new GlucoseDevice();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        glucoseDevice.panelNumber = json.getString("panelNumber");
                        glucoseDevice.serialNumber = json.getString("serialNumber");
                        // The device name comes from the nested meterType object, not from the top
                        // level.
                        JSONObject meterType = json.getJSONObject("meterType");
                        glucoseDevice.deviceName  = meterType.getString("name");

                        glucoseDevices[i] = glucoseDevice;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // If the body is not a JSON array, glucoseDevices keeps its previous value, which
                // is null on a first call.
                e.printStackTrace();
            }

            return glucoseDevices;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
