/*
 * Fetches the signed-in user's profile with the access token and maps the JSON object reply into a
 * UserProfile, whose id the patient downloads here put into their paths. getData keeps the result
 * in userProfile and returns it, or returns null on any failure.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthState;

import org.json.JSONObject;

public class GetUserInfo {
    public UserProfile userProfile;
    AuthState authStateToken;

    public GetUserInfo(AuthState authStateToken) {
        this.authStateToken = authStateToken;

    }

    public UserProfile getData() {
        try {
            URL url = new URL(Sync.ROOT + "/v1/user/");
            // The cast requires an https root; any other connection type throws, and like every
            // failure in this method it is caught below and turned into null.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Read and connect waits are each capped at 30000 ms (30 seconds), so a stalled server
            // ends in an exception instead of blocking.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            InputStream is;
            // For status 400 or higher the error body is read; a null error stream makes the
            // reader constructor throw, which also ends in null.
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) is = connection.getInputStream();
            else is = connection.getErrorStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            String Response = "";
            while ((line = in.readLine()) != null) Response += line;
            connection.disconnect();
            try {
                JSONObject jObject = new JSONObject(Response);

                // The object is assigned before its fields are read; a missing key, as in an error
                // body, drops it again in the catch below, so no partial profile is returned.
                userProfile = new UserProfile();
                userProfile.id = jObject.getString("id");
                userProfile.fullname = jObject.getString("fullname");
                userProfile.email = jObject.getString("email");
                userProfile.dateOfBirth = jObject.getString("dateOfBirth");
                // privacyAccepted is the one field read as a boolean; every other key is read with
                // getString.
                userProfile.privacyAccepted = jObject.getBoolean("privacyAccepted");
                userProfile.roles = jObject.getString("roles");
                userProfile.importId = jObject.getString("importId");
                userProfile.connectionToken = jObject.getString("connectionToken");
            } catch (Exception exception) {
                exception.printStackTrace();
                userProfile = null;
            }
            return userProfile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }
}
