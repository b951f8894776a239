/*
 * Sends one bearer-authorized GET and returns the body text to the caller, or null for any
 * failure. The network call blocks, so it belongs off the main thread.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthState;

/**
 * Loads the current privacy policy text (HTML allowed) that the user has to accept.
 */
public class GetPrivacyPolicy {
    AuthState authStateToken;

    public GetPrivacyPolicy(AuthState authStateToken) {
        this.authStateToken = authStateToken;

    }

    /**
     * Returns the response body as it stands, lines joined with "\n"; null when the server does
     * not answer 200 or the request fails.
     */
    public String getData() {
        try {
            URL url = new URL(Sync.ROOT + "/v1/user/privacy-policy");
            // The cast needs an https ROOT. An http URL gives a plain connection, the cast throws
            // ClassCastException, and the method returns null.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // 30 seconds for both connecting and each read. A timeout throws and ends in null.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            InputStream is = connection.getInputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // A newline is added only between lines, so "a\nb\n" comes back as "a\nb" and an
                // empty body gives "".
                if (response.length() > 0) response.append("\n");
                response.append(line);
            }
            // Closing the reader closes the response stream before the connection is let go.
            in.close();
            connection.disconnect();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }
}
