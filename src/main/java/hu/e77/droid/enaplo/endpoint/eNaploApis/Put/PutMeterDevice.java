/*
 * Registers a meter device number for the user with a PUT to the meter-device endpoint, sent as
 * JSON with the AuthState's access token as a bearer header. setData returns true only on 201
 * Created. On any other status it logs the server's message and the first line of the error body.
 * Exceptions also give false, and the connection is disconnected on every exit after it is opened.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Put;

import android.util.Log;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

public class PutMeterDevice {

    Gson gson = new Gson();
    AuthState authStateToken;
    UserProfile userProfile;
    String deviceNumber;


    public PutMeterDevice(AuthState authStateToken, UserProfile userProfile, String deviceNumber){
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.deviceNumber = deviceNumber;
    }

    public boolean setData(){

        HttpURLConnection conn = null;
        try {
            URL url = new URL(Sync.ROOT + "/v1/patient/"+ userProfile.id +"/meter-device/");
            conn = (HttpURLConnection) url.openConnection();


            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "Bearer " +( authStateToken.getAccessToken()));

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.connect();
            // deviceNumber goes into the body as a JSON string, so "0012345" gives
            // {"deviceNumber":"0012345"}.
            String json = "{\"deviceNumber\":" + gson.toJson(deviceNumber) + "}";


            OutputStreamWriter bw = new OutputStreamWriter(conn.getOutputStream());
            bw.write(json);

            bw.flush();
            bw.close();
            // HttpURLConnection caches the response code, so the second call below returns the
            // same value without another request.
            Log.i("KKQ", "PutMeterDevice.java getResponseCode : " + conn.getResponseCode());

            if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED)
            {
                Log.i("KKQ", "PutMeterDevice.java succes, 201 : " + json);
                return true;
            }
            else
            {
                // The error stream carries the body of the failed response, and only its first
                // line is read for the log.
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
                Log.i("KKQ", "PutMeterDevice.java failed : " + conn.getResponseMessage() + br.readLine());
                return false;
            }
        }
        catch (Exception e)
        {
            // A failure while reading the error body also ends here, so the result stays false.
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
}
