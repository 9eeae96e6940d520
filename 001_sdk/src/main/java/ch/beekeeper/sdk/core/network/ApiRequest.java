/*
 * Volley request that carries headers, parameters or a raw body, and turns the response text into
 * a T through an ApiParser before handing it to an IRequestListener. The constructor sets the
 * retry policy and lets DefaultHeader add its headers. The chained with* methods then fill
 * headers, params, body and tag before the request is queued. For GET the params go into the URL
 * query; for other methods they become a URL-encoded form body unless an explicit body was set.
 * Volley calls parseNetworkResponse first, then deliverResponse or deliverError, which pass the
 * outcome to the listener.
 */
package ch.beekeeper.sdk.core.network;

import android.net.Uri;
import android.util.Log;

import ch.beekeeper.sdk.core.network.parser.ApiParser;
import ch.beekeeper.sdk.core.network.parser.JsonParser;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@VisibleForTesting
public class ApiRequest<T> extends Request<T> {
    private static final String TAG = ApiRequest.class.getSimpleName();
    /**
     * DefaultRetryPolicy(5000, 0, 1f) gives one attempt with a 5-second timeout: zero retries, and
     * a backoff multiplier of 1.
     */
    private static final int TIMEOUT_MS = 5000;
    private final IRequestListener<T> listener;
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final ApiParser<T> parser;
    /**
     * Raw bytes set by withBody; when not null they take precedence over params in getBody.
     */
    private byte[] body;

    @VisibleForTesting
    public ApiRequest(int method, String url, IRequestListener<T> listener, ApiParser<T> parser, DefaultHeader defaultHeader) {
        // The listener is also passed to Volley as the error listener, so super.deliverError
        // reaches the same object.
        super(method, url, listener);
        this.listener = listener;
        this.parser = parser;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        // Runs after the field initializers have created the headers map; headers added later
        // through withHeader or withHeaders replace default ones with the same key.
        defaultHeader.addTo(this);
    }

    /**
     * Writes each pair as key=value& with a trailing '&' left in place, for example {q:"a b"}
     * gives "q=a+b&"; pair order follows HashMap iteration; an unknown encoding becomes an
     * unchecked RuntimeException.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public String getUrl() {
        // Only a GET with at least one param is rewritten, for example base plus {page:"2"} gives
        // base?page=2; other methods send params in the body instead.
        if (getMethod() != Method.GET || params.isEmpty()) {
            return super.getUrl();
        }

        Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }

        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @VisibleForTesting
    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @VisibleForTesting
    public IRequestListener getRequestListener() {
        return listener;
    }

    @Override
    public String getBodyContentType() {
        // A body that is JSON, whatever its shape, is labelled JSON. Anything else (a form body)
        // falls back to Volley's default content type.
        if (body != null) {
            try {
                // check if body contains a json
                String jsonBody = new String(body, "UTF-8");
                // The parsed value is discarded; only whether parsing throws decides the content
                // type.
                new JsonParser<>(Void.class).parse(jsonBody);

                return "application/json";
            } catch (Exception ex) {
                return super.getBodyContentType();
            }
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Precedence: explicit body, then encoded params, then no body at all.
        if (body != null) {
            return body;
        } else if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        } else {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (parser == null) {
            // Without a parser the request succeeds with a null result and no cache entry, so the
            // listener receives null.
            return Response.success(null, null);
        }

        Response<T> parsedResponse;
        try {
            // The bytes are decoded as UTF-8 whatever charset the response headers declare.
            String jsonBody = new String(response.data, "UTF-8");
            Log.d(TAG, "JsonBody: " + jsonBody);

            T result = parser.parse(jsonBody);
            // Volley derives the cache entry from the response's HTTP cache headers.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            parsedResponse = Response.success(result, cacheEntry);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A decoding failure becomes a ParseError, while a parser failure below becomes a
            // plain VolleyError; both reach the listener through deliverError.
            parsedResponse = Response.error(new ParseError(response));
        } catch (ApiException ex) {
            ex.printStackTrace();
            parsedResponse = Response.error(new VolleyError(response));
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The listener is notified first; the error body, decoded with the platform charset, and
        // the message are only logged afterwards.
        super.deliverError(error);
        String networkResponseData = "";
        if (error.networkResponse != null && error.networkResponse.data != null)
            networkResponseData = new String(error.networkResponse.data);
        Log.e(TAG, "VolleyError: " + networkResponseData);
        Log.e(TAG, "VolleyError: " + error.getMessage());
    }

    @SuppressWarnings("UnusedDeclaration")
    @VisibleForTesting
    public ApiRequest<T> withBody(byte[] body) {
        this.body = body;
        return this;
    }

    @VisibleForTesting
    public ApiRequest<T> withHeader(String header, String value) {
        this.headers.put(header, value);
        return this;
    }

    public ApiRequest<T> withHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    @VisibleForTesting
    public ApiRequest<T> withParam(String key, Object value) {
        // Values are stored through toString, so a null value throws NullPointerException.
        this.params.put(key, value.toString());
        return this;
    }

    @VisibleForTesting
    public ApiRequest<T> withParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    @VisibleForTesting
    public ApiRequest<T> withParams(Map<String, String> params) {
        // Existing keys are overwritten by entries of the given map.
        this.params.putAll(params);
        return this;
    }

    @VisibleForTesting
    public ApiRequest<T> withTag(Object tag) {
        setTag(tag);
        return this;
    }
}
