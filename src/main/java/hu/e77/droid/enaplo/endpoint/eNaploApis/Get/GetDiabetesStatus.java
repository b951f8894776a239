/*
 * Reads the patient's diabetes type from the server and also writes it, with a display label, into
 * the shared Preferences singleton. getData sends one authorized GET, reads the whole body and
 * parses it as a single JSON object. The parsed DiabType is kept in the public diabType field and
 * returned. Callers that read Preferences after this call see the updated diabetesType and
 * diabetesTypeName, and an empty body updates Preferences while leaving diabType as it was.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.DiabType;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

import org.json.JSONObject;

public class GetDiabetesStatus {
    AuthState authStateToken;

    UserProfile userProfile;

    public DiabType diabType;

    public GetDiabetesStatus(AuthState authStateToken, UserProfile userProfile) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
    }

    /**
     * Returns null on an I/O failure, on an error status with no body, or when the body is empty
     * or does not parse as a diabetes status.
     */
    public DiabType getData() {

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/diabetes-status/");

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

            // An error status with no error stream stops here, before Preferences is touched.
            if (inputStream == null) return null;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String response = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response = response + line;
            }

            urlConnection.disconnect();
            JSONObject jsonResponseObject;

            try {
                // A body with no lines leaves response as the initial empty literal, so this
                // branch runs: it stores the "null" code with the "Nem tudom" label and leaves
                // diabType unchanged.
                if (response == "") {
                    Preferences.getInstance().diabetesType = "null";
                    Preferences.getInstance().diabetesTypeName = "Nem tudom";
                } else {
                    jsonResponseObject = new JSONObject(response);
                    diabType = new DiabType();
                    diabType.diabetesType = jsonResponseObject.getString("diabetesType");
                    // The raw code is saved before the switch, so a code outside the cases still
                    // updates diabetesType while diabetesTypeName keeps its old value.
                    Preferences.getInstance().diabetesType = diabType.diabetesType;
                    // For example, a diabetesType of "2" stores "2" and the label "2-es típus",
                    // and the text "null" gets its own label, separate from the empty-body case.
                    switch (diabType.diabetesType) {
                        case "1":
                            Preferences.getInstance().diabetesTypeName = "1-es típus";
                            break;
                        case "2":
                            Preferences.getInstance().diabetesTypeName = "2-es típus";
                            break;
                        case "3":
                            Preferences.getInstance().diabetesTypeName = "Terhességi";
                            break;
                        case "4":
                            Preferences.getInstance().diabetesTypeName = "LADA";
                            break;
                        case "5":
                            Preferences.getInstance().diabetesTypeName = "MODY";
                            break;
                        case "6":
                            Preferences.getInstance().diabetesTypeName = "Nem tudom";
                            break;
                        case "null":
                            Preferences.getInstance().diabetesTypeName = "Nincs megadva";
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure, including a missing diabetesType key, clears the result to
                // null; Preferences keeps whatever was written before the failure.
                diabType = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return diabType;
    }
}
