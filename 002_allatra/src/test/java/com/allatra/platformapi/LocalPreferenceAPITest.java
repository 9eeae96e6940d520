/*
 * Writes typed values through the bridge's put methods, reads them back, and checks the defaults
 * for missing keys, clearing, and an app config value. Each test builds a new Page and uses only
 * its js object.
 */
package com.allatra.platformapi;

import static com.allatra.platformapi.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPreferenceAPITest {
    private final JavaBridge.JavaScriptInterface js = new Page().js;

    @Test
    public void valuesAreKeptAndReadBack() {
        js.putString(json("key", "name", "value", "Ann"));
        js.putInteger(json("key", "level", "value", 3));
        // 1400000000000 is larger than Integer.MAX_VALUE (2147483647), so reading it back intact
        // shows the value is kept as a long.
        js.putLong(json("key", "since", "value", 1400000000000L));
        js.putBoolean(json("key", "sound", "value", true));
        js.putCollection(json("key", "scores", "value", new JSONArray().put(90).put(75)));
        assertEquals("Ann", js.getString(json("key", "name")));
        assertEquals(3, js.getInteger(json("key", "level")));
        // getLong and getCollection take the bare key, while the other getters take a JSON object.
        assertEquals(1400000000000L, js.getLong("since"));
        assertTrue(js.getBoolean(json("key", "sound")));
        // The collection comes back as JSON array text, "[90,75]".
        assertEquals("[90,75]", js.getCollection("scores"));
        assertEquals("guest", js.getString(json("key", "other", "defaultValue", "guest")));
        // A missing collection reads as the string "null", whereas getString falls back to the
        // given defaultValue.
        assertEquals("null", js.getCollection("other"));
    }

    @Test
    public void clearRemovesTheValues() {
        js.putBoolean(json("key", "sound", "value", true));
        js.clearLocalPreferences();
        // Once cleared, a missing boolean reads as false.
        assertFalse(js.getBoolean(json("key", "sound")));
    }

    @Test
    public void appConfigValuesComeFromTheResources() {
        assertEquals("1001", js.getAppConfigValue("spid"));
    }
}
