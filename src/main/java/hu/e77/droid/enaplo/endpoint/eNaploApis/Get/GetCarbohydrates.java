/*
 * Fetches the patient's meal diary entries after a given date and turns each one into a
 * ConsumedNutrition that holds the carbohydrate value. The constructor only stores the AuthState,
 * profile and date. getData sends one authorized GET, reads the whole body, parses it as a JSON
 * array and fills the public consumedNutritions field, which it also returns. A connection failure
 * or a missing body stream returns null, while JSON errors are only printed.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.ConsumedNutrition;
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

public class GetCarbohydrates {
    AuthState authStateToken;

    UserProfile userProfile;

    String afterDate;

    /**
     * This field survives between calls, so when a response fails to parse, getData returns what
     * an earlier call left here, or null on the first call.
     */
    public ConsumedNutrition[] consumedNutritions;

    public GetCarbohydrates(AuthState authStateToken, UserProfile userProfile, String afterDate) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    public ConsumedNutrition[] getData() {

        HttpURLConnection urlConnection = null;

        try {
            // LIMIT asks for up to 100000 entries in one response, and afterDate goes into the
            // query exactly as given.
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/meal?After=" + afterDate + "&LIMIT=100000");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            InputStream inputStream = null;

            // Below 400 the normal body is read; 400 and above read the error body, which can be
            // null and then ends the call with null.
            if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getInputStream();
            } else {
                /* Error */
                inputStream = urlConnection.getErrorStream();
            }

            if (inputStream == null) return null;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String response = "";
            String line;
            // Lines are joined with no separator, which keeps JSON valid because line breaks are
            // only whitespace between its tokens.
            while ((line = bufferedReader.readLine()) != null) {
                response = response + line;
            }

            urlConnection.disconnect();
            JSONArray jsonResponseArray;

            try {
                jsonResponseArray = new JSONArray(response);
                // The array is sized to the whole response, so an entry that fails to parse leaves
                // a null at its index instead of shrinking the result.
                consumedNutritions = new ConsumedNutrition[jsonResponseArray.length()];
                for (int i = 0; i < jsonResponseArray.length(); i++) {
                    try {
                        ConsumedNutrition consumedNutrition = new ConsumedNutrition();
                        JSONObject json = (JSONObject) jsonResponseArray.get(i);
                        consumedNutrition.id = json.getInt("id");
                        consumedNutrition.Carbohydrate = json.getDouble("value");
                        // The same server id fills id, ConsumedNutritionId and serverEntryId.
                        consumedNutrition.ConsumedNutritionId = json.getInt("id");
                        consumedNutrition.ConsumptionDate = json.getString("entryDate");
                        consumedNutrition.Note = json.getString("details");
                        consumedNutrition.MeasuredByDevice = false;
                        // Any meterDevice text other than "null" marks the entry as measured by a
                        // device, and a missing key throws and drops the entry.
                        if (!json.getString("meterDevice").equals("null")) {
                            consumedNutrition.MeasuredByDevice = true;
                        }
                        // Sync
                        consumedNutrition.syncTime = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        consumedNutrition.serverEntryId = json.getInt("id");
                        consumedNutritions[i] = consumedNutrition;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return consumedNutritions;
    }
}
