package com.lantalio.atomenv;

/**
 * The app's build environment: release until the app says otherwise.
 */
public class GlobalEnv {

    private static final GlobalEnv INSTANCE = new GlobalEnv();

    private boolean release = true;

    public static GlobalEnv getInstance() {
        return INSTANCE;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }
}
