/*
 * POSTs a single ketone measurement, handed in through the constructor, to the patient's ketone
 * diary endpoint. setData opens the connection, builds one KetonToUpload from the measurement,
 * wraps it in a JSON array and reports whether the server answered 207. It reads no database rows
 * and no response body.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Post;

import com.google.gson.Gson;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.KetonEntry;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.KetonToUpload;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.Measurement;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

   public class PostKeton
    {
        AuthState authStateToken;
        UserProfile userProfile;
        public Measurement measurement;

        Gson gson = new Gson();

        public PostKeton(AuthState authStateToken, UserProfile userProfile, Measurement measurement)
        {
            this.authStateToken = authStateToken;
            this.userProfile = userProfile;

            this.measurement = measurement;
        }

        /**
         * Returns false for any other status or exception, including a null measurement, whose
         * field access throws inside the try.
         */
        public boolean setData()    {

            try
            {

                URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diary/ketone/");

                // The connection is opened and connected before the body is built, and the body is
                // written after connect.
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
                con.setRequestProperty("Content-Type", "application/json");

                con.connect();

                KetonToUpload ketonToUpload = new KetonToUpload();
                ketonToUpload.entry = new KetonEntry();
                // MeasurementValue is the value, and MeasurementDate fills both the entry date and
                // the meter device date whatever the device.
                ketonToUpload.entry.value = measurement.MeasurementValue;
                ketonToUpload.entry.entryDate   = measurement.MeasurementDate;
                ketonToUpload.entry.meterDeviceEntryDate = measurement.MeasurementDate;

                // IsMarked is sent as the single meta code 1; otherwise ketoneMetas is left
                // unassigned.
                if(measurement.IsMarked)
                {
                    ketonToUpload.entry.ketoneMetas = new int[1];
                    ketonToUpload.entry.ketoneMetas[0] = 1;
                }

                // the endpoint expects an array, so the single entry is wrapped in brackets
                String json = "[" + gson.toJson(ketonToUpload) + "]";
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                writer.write(json);
                writer.flush();
                writer.close();

                // 207 is the only success status, and the per-item results are not read.
                int status = con.getResponseCode();
                return (status == 207);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }
