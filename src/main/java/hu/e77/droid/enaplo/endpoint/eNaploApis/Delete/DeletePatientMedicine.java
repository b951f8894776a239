/*
 * Same request pattern as DeleteKetone, aimed at the medicine list. The URL ends in the
 * UsedMedicineId of the given PatientMedicines, the bearer token comes from the AuthState, and
 * only the status decides the result. The network call blocks, so it has to run off the main
 * thread.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Delete;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.PatientMedicines;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

/**
 * Removes one medicine from the patient's list on the server. Nothing is read from or written to
 * the database here; the caller marks the row.
 */
public class DeletePatientMedicine {
    AuthState authStateToken;
    UserProfile userProfile;
    public PatientMedicines patientMedicine;

    public DeletePatientMedicine(AuthState authStateToken, UserProfile userProfile, PatientMedicines patientMedicine){
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
        this.patientMedicine = patientMedicine;
    }

    /**
     * Returns true when the server answers 200 or 400, as DeleteGlucose accepts. Any other status
     * or any exception gives false.
     */
    public boolean setData(){

        try
        {
            // Uses UsedMedicineId, so a row without a server id puts "null" into the path and gets
            // whatever status the server returns for it.
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/medicine/" + patientMedicine.UsedMedicineId);

            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("DELETE");
            // No refresh happens here, so the AuthState must already hold a valid access token.
            http.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            http.setRequestProperty("Content-Type", "application/json");

            http.connect();
            // The status is the only thing read, and the response body is never opened.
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
