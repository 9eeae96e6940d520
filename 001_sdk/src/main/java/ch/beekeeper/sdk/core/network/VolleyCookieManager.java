/*
 * Holds one process-wide java.net CookieManager, created on the first get(). clear() empties its
 * cookie store.
 */
package ch.beekeeper.sdk.core.network;

import java.net.CookieManager;

public class VolleyCookieManager {

    private static CookieManager instance;

    public static CookieManager get() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public static void clear() {
        VolleyCookieManager.get().getCookieStore().removeAll();
    }
}
