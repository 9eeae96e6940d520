/*
 * Checks that the language answers follow the default Locale, formatted as language_COUNTRY, and
 * that a locale-change broadcast reaches the registered callback. The default Locale is saved when
 * the test object is built and restored after each test.
 */
package com.allatra.platformapi;

import static com.allatra.platformapi.Page.json;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalizationAPITest {
    /**
     * Captured at construction, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();
    private final Page page = new Page();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void systemLanguageIsTheDevicesLocale() {
        Locale.setDefault(Locale.JAPAN);
        page.js.getSystemLanguage(json("callback", 41));
        assertEquals(Page.PREFIX + "41,[\"ja_JP\"])", page.await(41));
    }

    @Test
    public void languageNotificationIsSupported() {
        page.js.isLanguageNotificationSupported(json("callback", 42));
        assertEquals(Page.PREFIX + "42,[true])", page.await(42));
    }

    @Test
    public void languageChangesReachTheCallback() {
        // The expected starting value is en_US, the default locale in this test environment.
        assertEquals("en_US", page.js.getUserLanguage());
        page.js.setOnLanguageChangeCallback(json("callback", 43));
        Locale.setDefault(Locale.GERMANY);
        // The default is changed first, so the broadcast triggers callback 43 with the new value
        // de_DE.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(Page.PREFIX + "43,[\"de_DE\"])", page.await(43));
        assertEquals("de_DE", page.js.getUserLanguage());
    }
}
