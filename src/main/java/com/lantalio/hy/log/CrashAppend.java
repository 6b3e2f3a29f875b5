/*
 * Installs itself as the process's default uncaught-exception handler on the first instance()
 * call, remembering the handler it replaced. Page code records the current URL with setUrl and
 * clears it with removeUrl. On a crash the URL is logged, then the throwable goes to the previous
 * handler.
 */
package com.lantalio.hy.log;

import android.text.TextUtils;

import com.lantalio.hy.util.LogTool;

/**
 * Keeps the current page URL and logs it when the app crashes, before the previous handler runs.
 */
public class CrashAppend implements Thread.UncaughtExceptionHandler {

    private static CrashAppend instance;

    private final Thread.UncaughtExceptionHandler previous;
    private String url;

    private CrashAppend() {
        // Captured before replacing it, so crashes still reach whatever handler was installed at
        // first use.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashAppend instance() {
        if (instance == null) {
            instance = new CrashAppend();
        }
        return instance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void removeUrl(String url) {
        // Clears only a matching URL, so removing an older page keeps a newer one;
        // TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(url, this.url)) {
            this.url = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogTool.e("CrashAppend", "crash on page " + url);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
