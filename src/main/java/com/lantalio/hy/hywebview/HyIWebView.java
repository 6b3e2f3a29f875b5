/*
 * Declares the contract a hybrid web view implementation offers: loading by GET, POST or inline
 * data, back/forward history, settings such as user agent, cache mode and layer type, lifecycle
 * hooks, JavaScript interface and bridge wiring, a request Intercepter, state listeners and Bundle
 * save/restore. HyPRWebView keeps one implementation, typed as the widest sub-interface
 * HyIWebViewV3, and forwards most of its own public calls to it. For loads and navigation it
 * checks its destroyed flag before forwarding.
 */
package com.lantalio.hy.hywebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.Intercepter;

import java.util.Map;

public interface HyIWebView {

    public View getWebView();

    /**
     * 设置UA
     * @param userAgent
     */
    void setUserAgent(String userAgent);

    /**
     * 获取UA
     * @return
     */
    String getUserAgent();

    void setJavaScriptEnabled(boolean flag);

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void postUrl(String url, byte[] postData);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                             String encoding, String failUrl);

    void appendUserAgent(String userAgent);

    /**
     * 设置日志输出开关
     * @param isdebug
     */
    void setDebugable(boolean isdebug);
    /**
     * HyPRWebView forwards these history calls only while not destroyed; after that its can-
     * checks return false without calling here.
     */
    boolean canGoBack();
    void goBack();
    boolean canGoForward();
    void goForward();
    void reload();

    /**
     * 设置背景色
     * @param color
     */
    void setBackgoundColor(int color);

    /**
     * 设置layer type
     * @param layerType
     * @param paint
     */
    void setLayerType(int layerType, Paint paint);

    /**
     * 设置缓存模式
     * @param cacheMode
     */
    void setCacheMode(int cacheMode);

    /**
     * 页面销毁的时候调用，一定要调用，内存泄露相关
     */
    void onDestory();

    /**
     * 页面调用onPause生命周期时来调用
     */
    void onPause();

    /**
     * 页面调用onResume生命周期时来调用
     */
    void onResume();

    void clearHistory();
    void clearViewStatus();

    /**
     * 添加一个原生接口
     * @param clazz
     * @param name
     * @param initer
     */
    void addJavascriptInterface(Object clazz,  String name, HyPRWebView initer);

    void addWebViewStateListener(WebViewStateListener webViewStateListener);

    void removeWebViewStateListener(WebViewStateListener webViewStateListener);

    boolean onNewIntent(Intent intent);

    float getScale();

    /**
     * 获取当前页面title
     * @return
     */
    String getTitle();

    /**
     * 获取当前页面url
     * @return
     */
    String getUrl();

    /**
     * 获取初始url
     *
     * @return
     */
    String getOriginalUrl();

    int getContentHeight();

    public View createView(Activity activity);

    /**
     * Clients are typed as Object, so which client classes are accepted is decided by the
     * implementation.
     */
    public void setHyWebViewClient(Object webViewClient);

    public void setHyWebViewChromeClient(Object webViewChromeClient);

    /**
     * HyPRWebView calls this again after every filter add or remove, always passing its single
     * Intercepter instance.
     */
    void setIntercepter(Intercepter intercepter);

    /**
     * HyPRWebView.setProject passes the project's bridge, the bridge script text read from assets,
     * and itself as initer.
     */
    void setBridge(IBridge bridge, String js, HyPRWebView initer);

    Intercepter getIntercepter();

    void saveState(Bundle outState);

    void restoreState(Bundle inState);
}
