/*
 * Checks that a body is exactly one strict JSON document, then maps it with the Gson from
 * GsonUtil. All failures, including the trailing-data check, leave as ApiException.
 */
package ch.beekeeper.sdk.core.network.parser;

import ch.beekeeper.sdk.core.network.ApiException;
import ch.beekeeper.sdk.core.network.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

/**
 * Parses strict JSON into the given class with the SDK's Gson (dates, mentions). An empty body
 * gives null, and so does any JSON body for Void. Anything that is not JSON (e.g. a form body)
 * throws.
 */
public class JsonParser<T> implements ApiParser<T> {

    private final Class<T> resultType;
    private final Gson gson = GsonUtil.createDefaultSerializer();

    public JsonParser(Class<T> resultType) {
        this.resultType = resultType;
    }

    @Override
    public T parse(String body) throws ApiException {
        if (body == null || body.trim().length() == 0) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(false);
            // The tree is read first, so the whole body is validated even when the result type is
            // Void and nothing is mapped.
            JsonElement json = gson.getAdapter(JsonElement.class).read(reader);
            // A body like "{} x" fails here, or already while the strict reader reads the next
            // token.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Trailing data after JSON");
            }
            if (resultType == Void.class) {
                return null;
            }
            return gson.fromJson(json, resultType);
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }
}
