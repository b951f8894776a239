/*
 * Downloads a patient's therapy plan, one JSON element per meal time, and turns each element into
 * a TherapeuticData. Each object holds the meal-time type, start and end, plus the meal and
 * medicine reference values joined into display strings. getData builds the request from the
 * stored token and profile id, reads the reply into one string and parses it as an array. Entries
 * that fail to parse leave null slots, and network failures return null.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.TherapeuticData;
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

public class GetTherapyData {
    public TherapeuticData[] therapeuticDatas;
    AuthState authStateToken;
    UserProfile userProfile;

    public GetTherapyData(AuthState authStateToken,
                          UserProfile userProfile) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
    }

    public TherapeuticData[] getData() {
        try {
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/therapy/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            InputStream is;
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) is = conn.getInputStream();
            else is = conn.getErrorStream();
            if (is == null) return null;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            String Response = "";
            while ((line = in.readLine()) != null) Response += line;
            conn.disconnect();
            try {
                JSONArray jsonArray = new JSONArray(Response);
                therapeuticDatas = new TherapeuticData[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        TherapeuticData therapeuticData = new TherapeuticData();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        therapeuticData.TherapeuticDataId = json.getInt("mealTime");
                        therapeuticData.MealTimeTypeId = json.getInt("mealTime");
                        therapeuticData.MealTimeBegin = json.getString("startsAt");
                        therapeuticData.MealTimeEnd = json.getString("endsAt");
                        // entry is skipped when the measurement list is missing
                        json.getJSONArray("measurementTaskList");
                        // Meal tasks feed Carbohydrate and medicine tasks feed Insulin; a missing
                        // list throws, and the entry's slot stays null.
                        JSONArray jsonArrayf = json.getJSONArray("mealTaskList");
                        JSONArray jsonArrayi = json.getJSONArray("medicineTaskList");

                        // When a list is empty the matching field is not assigned, and it keeps
                        // whatever value TherapeuticData gives it.
                        if (jsonArrayf.length() > 0) {
                            therapeuticData.Carbohydrate = "";
                            for (int j = 0; j < jsonArrayf.length(); j++) {
                                JSONObject jo = (JSONObject) jsonArrayf.get(j);
                                therapeuticData.Carbohydrate += jo.getString("referenceValue") + ",";
                            }
                            // Each value is followed by a comma, so dropping the last character
                            // removes the trailing one: "12" and "30" build "12,30," and end as
                            // "12,30".
                            therapeuticData.Carbohydrate = therapeuticData.Carbohydrate.substring(0, therapeuticData.Carbohydrate.length() - 1);
                        }
                        if (jsonArrayi.length() > 0) {
                            therapeuticData.Insulin = "";
                            for (int j = 0; j < jsonArrayi.length(); j++) {
                                JSONObject jo = (JSONObject) jsonArrayi.get(j);
                                // Each insulin value gets the unit suffix " E, " appended.
                                therapeuticData.Insulin += jo.getString("referenceValue") + " E, ";
                            }
                            // Only the last two characters, the comma and space, are cut, which
                            // keeps the final " E": "4" and "6" build "4 E, 6 E, " and end as "4
                            // E, 6 E".
                            therapeuticData.Insulin = therapeuticData.Insulin.substring(0, therapeuticData.Insulin.length() - 2);
                        }
                        // The object is stored only after all keys were read, so a failing entry
                        // never leaves a half-filled object in the array.
                        therapeuticDatas[i] = therapeuticData;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // If the reply was not a JSON array, the field is returned as an earlier call left it,
            // or null.
            return therapeuticDatas;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


    }
}
