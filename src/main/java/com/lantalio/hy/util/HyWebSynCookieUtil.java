package com.lantalio.hy.util;

import android.webkit.CookieManager;

public class HyWebSynCookieUtil {

    /**
     * Flushes the stored cookies so that the next request carries them.
     */
    public static void synCookie() {
        CookieManager.getInstance().flush();
    }
}
