/*
 * Converts Date fields to and from JSON strings for Gson. Reading goes through a regex that splits
 * an ISO-style text into date, time, fraction and zone, normalises each piece and hands the result
 * to a strict SimpleDateFormat. Writing always uses UTC.
 */
package ch.beekeeper.sdk.core.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend dates are ISO 8601: "2015-03-01T12:30:00", optionally with fractional seconds and a zone
 * ("Z" or "+01:00"); without a zone they are UTC. formatDate writes the same form in UTC with
 * milliseconds, e.g. "2015-03-01T12:30:00.000Z" (no characters that need URL encoding).
 */
public class GsonDateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2}(?::\\d{2})?)(?:\\.(\\d+))?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    public static String formatDate(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Date parseDate(String text) throws ParseException {
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) {
            throw new ParseException("Not an ISO 8601 date: " + text, 0);
        }
        // A missing time becomes midnight, and "12:30" becomes "12:30:00".
        String time = m.group(2) == null ? "00:00:00" : (m.group(2).length() == 5 ? m.group(2) + ":00" : m.group(2));
        // The fraction is padded and then cut to milliseconds: ".5" gives "500" and ".123456"
        // gives "123", truncating rather than rounding.
        String millis = ((m.group(3) == null ? "" : m.group(3)) + "000").substring(0, 3);
        // No zone or "Z" means UTC; "+01:00" becomes "+0100" to suit the Z pattern.
        String zone = m.group(4) == null || m.group(4).equals("Z") ? "+0000" : m.group(4).replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format.parse(m.group(1) + "T" + time + "." + millis + zone);
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString();
        // An empty JSON string stands for no date and yields null.
        if (text.length() == 0) {
            return null;
        }
        try {
            return parseDate(text);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(formatDate(date));
    }
}
