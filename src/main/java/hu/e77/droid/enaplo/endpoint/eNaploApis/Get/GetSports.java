/*
 * Downloads the list of physical-activity types from the server and turns each one into a Sport
 * with its id and name. It follows the same request, read and parse sequence as the patient diary
 * download but needs only the access token, since the path carries no patient id. The parsed array
 * is kept in Sports and returned, and a network failure returns null.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.jsontypes.Sport;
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

public class GetSports {
    public Sport[] Sports;
    AuthState authStateToken;

    public GetSports(AuthState authStateToken) {
        this.authStateToken = authStateToken;

    }

    public Sport[] getData() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Sync.ROOT + "/v1/diary/physical-activity-type");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            InputStream is;
            // A status of 400 or more switches to the error stream, whose body still goes through
            // the array parse.
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) is = conn.getInputStream();
            else is = conn.getErrorStream();
            if (is == null) return null;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            // readLine strips line breaks, which JSON does not need, so joining the lines keeps
            // the reply parseable.
            String Response = "";
            while ((line = in.readLine()) != null) Response += line;
            conn.disconnect();
            try {
                JSONArray jsonArray = new JSONArray(Response);
                // One slot is made per reply element; an element lacking "id" or "name" throws in
                // the loop, and its slot stays null.
                Sports = new Sport[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Sport sport = new Sport();
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        sport.SportId = json.getInt("id");
                        sport.SportName = json.getString("name");
                        Sports[i] = sport;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // If the outer parse failed, Sports is returned as it stood, which is null unless an
            // earlier call set it.
            return Sports;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, a failed read included.
            if (conn != null) conn.disconnect();
        }


    }
}
