/*
 * Fetches the patient's glucose target ranges from the server and folds them into one
 * GlucoseRanges object. getData builds the URL from Sync.ROOT and the profile id, and sends a GET
 * with the stored access token as a bearer header. It reads the whole body into a string and
 * parses it as a JSON array. Each still-valid entry writes its min and max into the pair of fields
 * chosen by its mealType. The result is also kept in the public GlucoseRanges field, which the
 * next successful parse replaces.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.GlucoseRanges;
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

public class GetGlucoseRanges
{
    AuthState authStateToken;
    UserProfile userProfile;
    /**
     * Holds the last parsed result. It stays null until a body parses as a JSON array.
     */
    public GlucoseRanges GlucoseRanges;

    public GetGlucoseRanges(AuthState token, UserProfile userProfile)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
    }

    /**
     * Returns null when the request throws an IOException or no response stream exists. Otherwise
     * it returns the field, which keeps its earlier value if the body is not a JSON array.
     */
    public GlucoseRanges getData() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(Sync.ROOT +  "/v1/patient/" + this.userProfile.id + "/therapy/glucose-range/").openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //get response from HttpUrlConnection

            InputStream respInputStream;
            int responseCode = connection.getResponseCode();
            // Codes below 400 read the normal stream, and 4xx and 5xx read the error stream. An
            // error body is therefore also handed to the JSON parser below.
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
            // readLine drops line breaks, so lines are joined without separators, which JSON
            // tolerates.
            while ((line = reader.readLine()) != null) {
                respondBody += line;
            }
            connection.disconnect();

            JSONArray jsonArray = null;

            try {
                jsonArray = new JSONArray(respondBody);
                // Created only after the body parses, so an empty array yields a fresh object with
                // no range set.
                this.GlucoseRanges = new GlucoseRanges();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject json = (JSONObject) jsonArray.get(i);

                        // Only entries whose invalidatedAt reads as the text "null" are used, and
                        // any other value skips the entry.
                        if (json.getString("invalidatedAt").equals("null")) {
                           int MealTyp = json.getInt("mealType");
                           // mealType 1 to 5 selects fasting, pre-meal, post-meal, bed-time or
                           // casual, and other values are ignored. A later entry with the same
                           // type overwrites an earlier one, e.g. two type-2 entries leave the
                           // second one's min and max.
                           switch (MealTyp){
                               case 1:
                                   GlucoseRanges.LowRangeFasting = json.getDouble("min");
                                   GlucoseRanges.HighRangeFasting = json.getDouble("max");
                                    break;
                               case 2:
                                   GlucoseRanges.LowRangePreMeal = json.getDouble("min");
                                   GlucoseRanges.HighRangePreMeal = json.getDouble("max");
                                   break;
                               case 3:
                                   GlucoseRanges.LowRangePostMeal = json.getDouble("min");
                                   GlucoseRanges.HighRangePostMeal = json.getDouble("max");
                                   break;
                               case 4:
                                   GlucoseRanges.LowRangeBedTime = json.getDouble("min");
                                   GlucoseRanges.HighRangeBedTime = json.getDouble("max");
                                   break;
                               case 5:
                                   GlucoseRanges.LowRangeCasual = json.getDouble("min");
                                   GlucoseRanges.HighRangeCasual = json.getDouble("max");
                                   break;
                           }
                        }
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the remaining entries still
                        // apply.
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this.GlucoseRanges;
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
