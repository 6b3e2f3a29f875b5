package com.lantalio.hy.context;

/**
 * The caller's context object, handed to HyPRWebView through setIBaseContext.
 */
public interface HyIBaseContext {
}
