/*
 * Creates Gson instances that share one setup: a custom Date deserializer and a mention
 * deserializer for string-to-string maps.
 */
package ch.beekeeper.sdk.core.network;

import ch.beekeeper.sdk.core.utils.GsonDateDeserializer;
import ch.beekeeper.sdk.core.utils.GsonMentionDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.Map;

public class GsonUtil {

    public static Gson createDefaultSerializer() {
        return getDefaultGsonBuilder().create();

    }

    public static GsonBuilder createExposeSerializer() {
        GsonBuilder gsonBuilder = getDefaultGsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder;
    }

    private static GsonBuilder getDefaultGsonBuilder() {
        // A new builder is made on every call, so changes one caller makes cannot leak into
        // another serializer.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The TypeToken registers the mention deserializer only for the exact type Map<String,
        // String>, not for other maps.
        gsonBuilder.registerTypeAdapter(Date.class, new GsonDateDeserializer())
                .registerTypeAdapter((new TypeToken<Map<String, String>>() {
                }).getType(), new GsonMentionDeserializer());
        return gsonBuilder;
    }

}
