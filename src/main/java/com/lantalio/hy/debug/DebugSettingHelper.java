package com.lantalio.hy.debug;

/**
 * The app's debug setting, closed until set.
 */
public class DebugSettingHelper {

    private static boolean debugOpen = false;

    public static boolean isDebugOpen() {
        return debugOpen;
    }

    public static void setDebugOpen(boolean open) {
        debugOpen = open;
    }
}
