/*
 * Sends a bodiless PUT with a bearer token and turns the status into a boolean. A failure is
 * logged with its message and error body. The network call blocks, so it belongs off the main
 * thread.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Put;

import android.util.Log;

import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

/**
 * Tells the server that the user has accepted the privacy policy, with a PUT request.
 */
public class PutPrivacyAccept {

    AuthState authStateToken;


    public PutPrivacyAccept(AuthState authStateToken){
        this.authStateToken = authStateToken;
    }

    /**
     * HTTP 200, 201 and 204 count as success. Other statuses log the response message and the
     * first line of the error body, then return false; exceptions (also a missing AuthState)
     * return false.
     */
    public boolean setData(){

        try {
            URL url = new URL(Sync.ROOT + "/v1/user/privacy-accept");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();


            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "Bearer " +( authStateToken.getAccessToken()));

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // connect comes before the output stream is opened, so the headers set above are
            // already fixed.
            conn.connect();

            // The request carries no data: the user is known from the token.
            conn.getOutputStream().close();
            // Opening and closing the output stream above sends the PUT with an empty body before
            // the status is read.
            int responseCode = conn.getResponseCode();
            Log.i("KKQ", "PutPrivacyAccept.java getResponseCode : " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
            {
                return true;
            }
            else
            {
                String error = null;
                // getErrorStream can be null when the server sent no error body, and then error
                // stays null.
                if (conn.getErrorStream() != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
                    // Only the first line is read, to keep the log entry short.
                    error = br.readLine();
                }
                // A null error is printed as "null" after the response message.
                Log.i("KKQ", "PutPrivacyAccept.java failed : " + conn.getResponseMessage() + error);
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
