/*
 * Fetches the clinics linked to the patient, each with an address and a list of doctors, and
 * builds one DoctorPatient per clinic with a nested Doctors array. getData sends one authorized
 * GET, reads the whole body, parses a JSON array of clinics and stores the result in the public
 * doctorPatients field, which it returns. Every catch here takes any Exception, and only the
 * outermost one returns null; inner failures are printed and leave the field as it is.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.DoctorPatient;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.Doctors;
import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.synchronisation.Sync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDoctorsForPatient {
    AuthState authStateToken;

    UserProfile userProfile;

    /**
     * This field keeps its value between calls, so a body that fails to parse as an array returns
     * the earlier result, or null.
     */
    public DoctorPatient[] doctorPatients;

    public GetDoctorsForPatient(AuthState authStateToken, UserProfile userProfile) {
        this.authStateToken = authStateToken;
        this.userProfile = userProfile;
    }

    public DoctorPatient[] getData() {

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(Sync.ROOT + "/v1/patient/" + userProfile.id + "/clinic/");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            InputStream inputStream = null;

            // Below 400 the normal body is read; otherwise the error body is read and parsed the
            // same way.
            if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getInputStream();
            } else {
                /* Error */
                inputStream = urlConnection.getErrorStream();
            }

            // A null error stream makes the InputStreamReader constructor throw
            // NullPointerException, which the outer catch turns into a null return.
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
                // There is one slot per clinic, and a clinic with any missing field or bad doctor
                // entry is left null at its index.
                doctorPatients = new DoctorPatient[jsonResponseArray.length()];

                for (int i = 0; i < jsonResponseArray.length(); i++) {
                    try {
                        DoctorPatient doctorPatient = new DoctorPatient();
                        JSONObject json = (JSONObject) jsonResponseArray.get(i);

                        // All six address fields are read as required strings, so any absent key
                        // throws and drops that clinic.
                        doctorPatient.name = json.getString("name");
                        doctorPatient.department = json.getString("department");
                        doctorPatient.country = json.getString("country");
                        doctorPatient.zipCode = json.getString("zipCode");
                        doctorPatient.city = json.getString("city");
                        doctorPatient.addressLine = json.getString("addressLine");

                        // The clinic fields must be read before the loop below, because that loop
                        // reuses json for each doctor object.
                        JSONArray doctors = json.getJSONArray("doctors");

                        // Only each doctor's fullname is read, and the array length matches the
                        // JSON doctors list, so an empty list gives a zero-length array rather
                        // than null.
                        doctorPatient.doctors = new Doctors[doctors.length()];

                        for (int j = 0; j < doctors.length(); j++) {
                            json = (JSONObject) doctors.get(j);
                            doctorPatient.doctors[j] = new Doctors();
                            doctorPatient.doctors[j].fullname = json.getString("fullname");
                        }
                        doctorPatients[i] = doctorPatient;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return doctorPatients;
    }
}
