/*
 * Turns a Volley error into readable text: the raw response body, a fixed note when there is no
 * response, or a parse-failure message.
 */
package ch.beekeeper.sdk.core.network;

import com.android.volley.VolleyError;

public class ErrorUtils {

    public static String getMessage(VolleyError error) {
        String responseData;
        try {
            // The body bytes are decoded with the platform default charset. Any exception,
            // including a null error, is caught and turned into message text instead of being
            // thrown.
            responseData = error.networkResponse == null ? "No content." : new String(error.networkResponse.data);
        } catch (Exception exc) {
            responseData = "Exception parsing error. " + exc;
        }
        return responseData;
    }
}
