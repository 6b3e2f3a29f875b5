package com.lantalio.hy.hywebview;

/**
 * Told when HyPRWebView's loading cover goes.
 */
public interface ILoadingListener {

    void onEnd();
}
