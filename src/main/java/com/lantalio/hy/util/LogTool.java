package com.lantalio.hy.util;

import android.util.Log;

/**
 * Logs through android.util.Log; a null message is logged as "null".
 */
public class LogTool {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
