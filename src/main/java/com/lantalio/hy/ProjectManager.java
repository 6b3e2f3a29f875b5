package com.lantalio.hy;

import com.lantalio.atomenv.GlobalEnv;

/**
 * Settings shared by every project's web views.
 */
public class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public boolean isRelease() {
        return GlobalEnv.getInstance().isRelease();
    }

    /**
     * The container's token, appended to every web view's user agent.
     */
    public String getUserAgent() {
        return "Hy";
    }
}
