/*
 * Turns the mention_details JSON into a map for Gson; anything other than an object yields an
 * empty map, never null.
 */
package ch.beekeeper.sdk.core.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads mention_details into username -> text shown for the mention. A detail may be the text
 * itself or an object, whose display_name (or else name) is taken.
 */
public class GsonMentionDeserializer implements JsonDeserializer<Map<String, String>> {

    @Override
    public Map<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Map<String, String> mentions = new HashMap<>();
        if (!json.isJsonObject()) {
            return mentions;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonElement detail = entry.getValue();
            if (detail.isJsonPrimitive()) {
                // A number or boolean is kept in its string form.
                mentions.put(entry.getKey(), detail.getAsString());
            } else if (detail.isJsonObject()) {
                JsonObject object = detail.getAsJsonObject();
                // display_name wins unless it is absent or JSON null, so {"display_name": null,
                // "name": "Sales"} maps to "Sales".
                JsonElement name = object.has("display_name") && !object.get("display_name").isJsonNull()
                        ? object.get("display_name") : object.get("name");
                // Entries with neither name, or with an array or null as the detail, are left out
                // of the map.
                if (name != null && !name.isJsonNull()) {
                    mentions.put(entry.getKey(), name.getAsString());
                }
            }
        }
        return mentions;
    }
}
