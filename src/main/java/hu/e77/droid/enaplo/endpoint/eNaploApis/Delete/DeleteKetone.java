/*
 * Builds the resource URL from Sync.ROOT, the profile id and the measurement id, sends the
 * AuthState's bearer token, and gives the caller one boolean. The call does blocking network I/O,
 * so on Android it has to run off the main thread.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

/**
 * Sends DELETE for one ketone measurement passed in by the caller, by its server MeasurementId.
 * Nothing is read from or written to the database here.
 */
public class DeleteKetone {
    AuthState authStateToken;
    UserProfile userProfile;
    public Measurement measurement;

    public DeleteKetone(AuthState authStateToken, UserProfile userProfile, Measurement measurement){
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.measurement = measurement;
    }

    /**
     * Returns true when the server answers 200 or 400, as DeleteGlucose accepts. Any other status
     * or any exception gives false.
     */
    public boolean setData()
    {
        try
        {
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/ketone/" + measurement.MeasurementId);

            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("DELETE");
            // The token is read as it is held in the AuthState. Nothing refreshes it here, so an
            // expired token gets whatever status the server returns.
            http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            http.setRequestProperty("Content-Type", "application/json");

            http.connect();
            // getResponseCode waits for the reply. A connection or read failure throws and lands
            // in the catch, which returns false.
            int responseCode = http.getResponseCode();

            return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
