/*
 * Downloads the patient's blood glucose diary entries after a given date and maps each JSON object
 * into a Measurement with boolean flags. getData sends one authorized GET, reads the whole body,
 * parses a JSON array and fills the public Measurements field, which it returns. The meta, zone
 * and validity fields are matched by looking for digit characters in their text, and mealType
 * chooses the fasting, premeal or postmeal flag. A connection failure or a missing body stream
 * yields null; JSON errors are printed and leave null slots or the earlier array.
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

public class GetGlucose {
    AuthState authStateToken;

    UserProfile userProfile;

    String afterDate;

    /**
     * This field persists between calls, so a response that does not parse as an array makes
     * getData return the array from an earlier call, or null.
     */
    public Measurement[] Measurements;

    public GetGlucose(AuthState authStateToken, UserProfile userProfile, String afterDate) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    public Measurement[] getData() {

        HttpURLConnection urlConnection = null;

        try {
            // LIMIT asks for up to 100000 entries in one response, and afterDate is placed into
            // the query as given.
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/glucose?After=" + afterDate + "&LIMIT=100000");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            InputStream inputStream = null;

            // Below 400 the normal body is read; 400 and above fall back to the error body, and a
            // null error stream ends the call with null.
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
            while ((line = bufferedReader.readLine()) != null) {
                response = response + line;
            }

            urlConnection.disconnect();
            JSONArray jsonResponseArray;

            try {
                // The array is sized to the full response, so an entry whose fields fail to parse
                // stays null at its index.
                jsonResponseArray = new JSONArray(response);
                Measurements = new Measurement[jsonResponseArray.length()];
                for (int i = 0; i < jsonResponseArray.length(); i++) {
                    try {
                        Measurement measurement = new Measurement();
                        JSONObject json = (JSONObject) jsonResponseArray.get(i);
                        measurement.id = json.getInt("id");
                        measurement.MeasurementValue = json.getDouble("value");
                        // Truncating to 16 characters keeps the date, hour and minute of a
                        // timestamp shaped yyyy-MM-ddTHH:mm:ss, and the value is expected to be at
                        // least that long.
                        measurement.MeasurementDate = json.getString("entryDate").substring(0, 16);
                        // Only the exact text "null" counts as no device, and a missing
                        // meterDevice key throws and drops the entry.
                        if (json.getString("meterDevice").equals("null")) {
                            measurement.MeasuredByDevice = false;
                        } else {
                            measurement.MeasuredByDevice = true;
                        }
                        // These fields get fixed defaults for every server entry; IsLow and IsHigh
                        // are then set by the zone check below.
                        measurement.Bloodplazma = false;
                        measurement.IsLow = false;
                        measurement.IsHigh = false;
                        measurement.TransferId = 0;

                        // glucoseMetas is matched as text, so each contains check finds a digit
                        // anywhere: [1,3] sets IsSport and IsMarked, and a multi-digit code such
                        // as 12 would match both 1 and 2. Flags that are not matched are not set
                        // here and keep the Measurement's defaults.
                        String glucoseMetas = json.getString("glucoseMetas");
                        if (glucoseMetas.contains("1")) {
                            measurement.IsSport = true;
                        }
                        if (glucoseMetas.contains("2")) {
                            measurement.IsHypo = true;
                        }
                        if (glucoseMetas.contains("3")) {
                            measurement.IsMarked = true;
                        }

                        // The same text matching applies to the zone: 1 sets IsLow, 2 sets
                        // isNormal and 3 sets IsHigh, and isNormal, unlike the other two, is not
                        // reset beforehand.
                        String glucoseResultZone = json.getString("glucoseResultZone");
                        if (glucoseResultZone.contains("1")) {
                            measurement.IsLow = true;
                        }
                        if (glucoseResultZone.contains("2")) {
                            measurement.isNormal = true;
                        }
                        if (glucoseResultZone.contains("3")){
                            measurement.IsHigh = true;
                        }

                        // The checks run in order and later matches overwrite earlier ones, so
                        // text containing 1 and 3 ends with ResultValidity 3; with no digit
                        // matched, the field keeps its default.
                        String glucoseResultValidity = json.getString("glucoseResultValidity");
                        if (glucoseResultValidity.contains("1")) {
                            measurement.ResultValidity = 1;
                        }
                        if (glucoseResultValidity.contains("2")) {
                            measurement.ResultValidity = 2;
                        }
                        if (glucoseResultValidity.contains("3")) {
                            measurement.ResultValidity = 3;
                        }

                        // mealType 1 sets only IsFasting, 2 only IsPremeal and 3 only IsPostmeal;
                        // 4 and 5 clear all three flags, any other value leaves them untouched,
                        // and a missing mealType throws and drops the entry.
                        switch (json.getInt("mealType")) {
                            case 1:
                                measurement.IsPostmeal = false;
                                measurement.IsPremeal = false;
                                measurement.IsFasting = true;
                                break;
                            case 2:
                                measurement.IsPostmeal = false;
                                measurement.IsPremeal = true;
                                measurement.IsFasting = false;
                                break;
                            case 3:
                                measurement.IsPostmeal = true;
                                measurement.IsPremeal = false;
                                measurement.IsFasting = false;
                                break;
                            case 4:
                                measurement.IsPostmeal = false;
                                measurement.IsPremeal = false;
                                measurement.IsFasting = false;
                                break;
                            case 5:
                                measurement.IsPostmeal = false;
                                measurement.IsPremeal = false;
                                measurement.IsFasting = false;
                                break;
                        }
                        // isKetone is always false for entries read here.
                        measurement.isKetone = false;
                        // Sync
                        measurement.syncTime = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        // serverEntryId repeats the server id, while syncTime above records the
                        // local moment each entry was parsed.
                        measurement.serverEntryId = json.getInt("id");
                        Measurements[i] = measurement;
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
        return Measurements;
    }
}
