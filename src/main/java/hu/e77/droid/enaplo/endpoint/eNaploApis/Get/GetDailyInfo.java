/*
 * Downloads the patient's feeling diary entries after a given date and converts each JSON object
 * into a DailyInfo. getData follows one path: an authorized GET, the whole body joined into one
 * string, then a JSON array mapped index by index into the public dailyInfos field, which is
 * returned. A connection failure or a missing body stream gives null. Parse errors are printed and
 * leave null slots, or the array from an earlier call when the whole body fails to parse.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.DailyInfo;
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

public class GetDailyInfo {
    AuthState authStateToken;

    UserProfile userProfile;

    String afterDate;

    /**
     * This field keeps its value between calls and is what getData hands back, including after a
     * failed parse.
     */
    public DailyInfo[] dailyInfos;

    public GetDailyInfo(AuthState authStateToken, UserProfile userProfile, String afterDate) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.afterDate = afterDate;
    }

    public DailyInfo[] getData() {

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/feel?After=" + afterDate + "&LIMIT=100000");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            InputStream inputStream = null;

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
                jsonResponseArray = new JSONArray(response);
                dailyInfos = new DailyInfo[jsonResponseArray.length()];
                for (int i = 0; i < jsonResponseArray.length(); i++) {
                    try {
                        DailyInfo dailyInfo = new DailyInfo();
                        JSONObject json = (JSONObject) jsonResponseArray.get(i);
                        dailyInfo.id = json.getInt("id");
                        dailyInfo.Value = json.getDouble("value");
                        // Only the first 16 characters are kept, so a timestamp shaped
                        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-ddTHH:mm; the value is expected to
                        // be at least that long.
                        dailyInfo.DailyInfoDateTime = json.getString("entryDate").substring(0, 16);
                        // optString yields an empty string for a missing note, so absent and empty
                        // notes both become an empty CommentText, and getString is reached only
                        // when there is text.
                        if (json.optString("note").equals("")) {
                            dailyInfo.CommentText = "";
                        } else {
                            dailyInfo.CommentText = json.getString("note");
                        }
                        // feelTypes is required, so a missing key throws JSONException and the
                        // whole entry is skipped.
                        JSONArray comments = json.getJSONArray("feelTypes");
                        if (comments.length() > 0) {
                            dailyInfo.DefaultCommentIds = "";
                            for (int j = 0; j < comments.length(); j++) {
                                JSONObject comment = (JSONObject) comments.get(j);
                                // The comma goes after every id except the last, so feel types
                                // with ids 3 and 7 build 3,7.
                                if (comments.length() - 1 == j) {
                                    dailyInfo.DefaultCommentIds += comment.getString("id");
                                } else {
                                    dailyInfo.DefaultCommentIds += comment.getString("id") + ",";
                                }
                            }
                        } else {
                            dailyInfo.DefaultCommentIds = "";
                        }
                        // Brackets are added in both branches, giving [3,7] for the example above
                        // and [] when feelTypes is empty.
                        dailyInfo.DefaultCommentIds = "[" + dailyInfo.DefaultCommentIds + "]";
                        // Sync
                        dailyInfo.syncTime = DateTimeFormat.dateTimeView.format(DateTimeFormat.getNow());
                        // serverEntryId repeats id, and syncTime above is stamped per entry at
                        // parse time in the dateTimeView format.
                        dailyInfo.serverEntryId = json.getInt("id");
                        dailyInfos[i] = dailyInfo;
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
        return dailyInfos;
    }
}
