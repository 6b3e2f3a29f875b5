package com.lantalio.hy.context;

import android.view.View;

/**
 * Page events of the wrapped web view, in the order the listeners were added.
 */
public interface WebViewStateListener {

    void onPageStarted(View webView, String url);

    void onPageStopped(View webView, String url);

    void onJsPrompt(View webView, String url);

    void onReceivedTitle(View webView, String title);

    void onReceivedError(View webView, int errorCode, String description, String failingUrl);
}
