/*
 * Converts dp to whole pixels with the system density: 60 dp at density 2.0 gives 120.
 */
package com.lantalio.framework.utils;

import android.content.res.Resources;

public class BitmapHelper {

    public static int dip2px(float dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
