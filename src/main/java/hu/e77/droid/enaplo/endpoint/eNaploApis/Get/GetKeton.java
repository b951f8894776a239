/*
 * Downloads ketone readings recorded after a given date and turns each into a Measurement flagged
 * as ketone. getData sends a GET with the bearer token to the patient's ketone diary path, with
 * afterDate and a limit of 100000 as query parameters. It joins the body into one string and
 * parses it as a JSON array. The result array matches the JSON array in length and index, and
 * entries that fail to parse stay null. The array is also kept in the public Measurements field.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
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

public class GetKeton
{
    AuthState authStateToken;
    UserProfile userProfile;
    public Measurement[] Measurements;
    /**
     * Placed into the URL without encoding.
     */
    String afterDate;

    public GetKeton(AuthState token, UserProfile userProfile, String afterDate)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    /**
     * Returns null on an IOException or a missing stream. A body that is not a JSON array leaves
     * Measurements as it was and returns it.
     */
    public Measurement[] getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/patient/" + this.userProfile.id + "/diary/ketone?After=" + afterDate + "&LIMIT=100000").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // Codes under 400 use the input stream and the rest use the error stream, which is
            // parsed the same way.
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
                Measurements = new Measurement[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Measurement measurement = new Measurement();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        measurement.id = json.getInt("id");
                        measurement.MeasurementValue = json.getDouble("value");
                        // Only the first 16 characters of entryDate are kept as the measurement
                        // date.
                        measurement.MeasurementDate = json.getString("entryDate").substring(0, 16);
                        if(json.getString("meterDevice").equals("null"))
                        {
                            measurement.MeasuredByDevice = false;
                        }
                        else
                        {
                            measurement.MeasuredByDevice = true;
                        }
                        // This is a plain substring test on the text of ketoneMetas, so any "1"
                        // anywhere in it marks the reading. Otherwise IsMarked keeps the
                        // Measurement default.
                        if(json.getString("ketoneMetas").contains("1"))
                        {
                            measurement.IsMarked = true;
                        }
                        measurement.isKetone = true;
                        // The sync time is the moment of parsing, formatted with dateTimeView.
                        measurement.syncTime = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        measurement.serverEntryId = json.getInt("id");

                        Measurements[i] = measurement;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Measurements;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
