/*
 * Turns exceptions into user-facing error text and an authentication status code. The message
 * templates are static and shared, and can be replaced through the setters. For Volley errors, the
 * server's error field is preferred, then a status-code template, then the connection message.
 */
package ch.beekeeper.sdk.core.utils;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ErrorUtils {

    private static String connectionErrorMessage = "No connection to the server.";
    /**
     * Must keep exactly one %d, which is filled with the HTTP status code.
     */
    private static String loadingFailedErrorMessage = "Loading failed (error %d).";
    private static String noAccountErrorMessage = "No account found.";

    public static void setConnectionErrorMessage(String message) {
        connectionErrorMessage = message;
    }

    public static void setLoadingFailedErrorMessage(String message) {
        loadingFailedErrorMessage = message;
    }

    public static void setNoAccountErrorMessage(String message) {
        noAccountErrorMessage = message;
    }

    public static String getErrorMessage(Exception exception) {
        String error = "";
        // A null exception gives an empty message without logging.
        if (exception == null) return error;
        exception.printStackTrace();
        if (exception instanceof VolleyError) {
            error = getErrorMessageFor((VolleyError) exception);
        } else if (exception instanceof NoAccountException) {
            // No account gives an empty message rather than text.
            error = "";
        } else if (exception instanceof JsonParseException) {
            error = exception.getMessage();
        } else {
            error = connectionErrorMessage;
        }
        return error;
    }

    private static String getErrorMessageFor(VolleyError e) {
        int errorCode = 0;
        if (e.networkResponse != null) {
            errorCode = e.networkResponse.statusCode;
        }
        String parsedError = parseError(e);
        String errorMessage = null;
        if (TextUtils.isEmpty(parsedError)) {
            // For example, a 500 reply whose body has no parsable error gives "Loading failed
            // (error 500)."; a timeout with no response gets the connection message.
            if (errorCode > 0) {
                errorMessage = String.format(loadingFailedErrorMessage, errorCode);
            } else {
                errorMessage = connectionErrorMessage;
            }
        } else {
            errorMessage = parsedError;
        }
        return errorMessage;
    }

    private static String parseError(VolleyError e) {
        String parsedErrorMessage = "";
        try {
            // Any failure here is swallowed, so the caller falls back to status-based text. This
            // includes a null networkResponse, a non-JSON body, or an empty body that parses to
            // null.
            ch.beekeeper.sdk.core.model.Error parsedError = (new Gson()).fromJson(new String(e.networkResponse.data), ch.beekeeper.sdk.core.model.Error.class);
            parsedErrorMessage = parsedError.error;
        } catch (Exception jsonParseException) {
            // ignore because parsing the error failed
        }
        return parsedErrorMessage;
    }

    public static int getAuthenticationErrorCode(Exception e) {
        // NoAccountException counts as 401, and a Volley error with a response gives its status.
        // Anything else, null included, gives -1.
        return e instanceof NoAccountException ? 401 : e instanceof VolleyError && ((VolleyError) e).networkResponse != null ? ((VolleyError) e).networkResponse.statusCode : -1;
    }
}
