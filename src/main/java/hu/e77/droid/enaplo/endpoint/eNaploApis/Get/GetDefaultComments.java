/*
 * Fetches the list of feel types, which takes no patient id, and maps each one to a DefaultComment
 * with an id and a text. getData sends one authorized GET, reads the whole body, parses it as a
 * JSON array and stores the result in the public defaultComments field before returning it. A
 * connection failure or an absent body stream gives null, while JSON errors are only printed.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.jsontypes.DefaultComment;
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

public class GetDefaultComments {
    AuthState authStateToken;

    /**
     * This field is reused across calls, so if parsing fails, getData returns what an earlier call
     * stored here, or null.
     */
    public DefaultComment[] defaultComments;

    public GetDefaultComments(AuthState authStateToken) {
        this.authStateToken = authStateToken;
    }

    public DefaultComment[] getData() {

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(Sync.ROOT + "/v1/diary/feel-type/");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authStateToken.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            InputStream inputStream = null;

            // An error status still has its body parsed below, and an error object rather than an
            // array makes the JSONArray parse fail.
            if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getInputStream();
            } else {
                /* Error */
                inputStream = urlConnection.getErrorStream();
            }

            if (inputStream == null) return null;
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
                defaultComments = new DefaultComment[jsonResponseArray.length()];

                // A failing element leaves its slot null, while the rest of the slots are still
                // filled.
                for (int i = 0; i < jsonResponseArray.length(); i++) {
                    try {
                        DefaultComment defaultComment = new DefaultComment();
                        JSONObject json = (JSONObject) jsonResponseArray.get(i);
                        // The server's id and name fields become CommentId and CommentText.
                        defaultComment.CommentId = json.getInt("id");
                        defaultComment.CommentText = json.getString("name");
                        defaultComments[i] = defaultComment;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return defaultComments;
    }
}
