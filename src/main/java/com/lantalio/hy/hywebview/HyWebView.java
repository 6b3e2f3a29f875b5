/*
 * Pull-to-refresh container around a WebView that forwards the HyIWebViewV3 calls to the inner
 * WebView and its settings. Its two inner clients pass page events to the registered
 * WebViewStateListeners in the order they were added. They also consult the Intercepter before a
 * navigation, inject the bridge script when a page finishes, and route prompts marked "hy_bridge"
 * to the bridge. setBridge and setIntercepter supply that shared state; until they are called,
 * prompts get the default handling and no URL is taken. A finished page ends any refresh that is
 * running.
 */
package com.lantalio.hy.hywebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.Intercepter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pull-to-refresh view that HyPRWebView wraps; its refreshable view is the WebView made by
 * createView.
 */
public class HyWebView extends PullToRefreshBase<WebView> implements HyIWebViewV3 {

    /**
     * Taken from getRefreshableView once the base constructor has run, so it is the WebView that
     * createRefreshableView returned.
     */
    private final WebView webView;
    /**
     * Free-form string pairs for callers; getData() hands out this same map, so changes made
     * through it show here.
     */
    private final Map<String, String> data = new HashMap<>();
    private final List<WebViewStateListener> listeners = new ArrayList<>();
    /**
     * Null until setIntercepter is called; shouldOverrideUrlLoading then lets every URL load.
     */
    private Intercepter intercepter;
    private IBridge bridge;
    /**
     * Script evaluated after each finished page; null skips the injection.
     */
    private String bridgeJs;
    /**
     * The wrapping view that is handed to bridge.receive, so plugins and replies work with it
     * rather than with this container.
     */
    private HyPRWebView initer;

    public HyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = getRefreshableView();
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        // The cast needs an Activity context, or it throws ClassCastException.
        return (WebView) createView((Activity) context);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        // Pulls run vertically, so only the top and bottom checks below decide when a pull may
        // start.
        return Orientation.VERTICAL;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull may start only when the page is scrolled to its very top.
        return webView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // Pulling up from the bottom never starts.
        return false;
    }

    @Override
    public View createView(Activity activity) {
        WebView view = new WebView(activity);
        // Installs this class's own clients, which carry the listener, intercepter and bridge
        // handling.
        view.setWebViewClient(new HyWebViewClient());
        view.setWebChromeClient(new HyWebChromeClient());
        return view;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    public void setJavaScriptEnabled(boolean flag) {
        webView.getSettings().setJavaScriptEnabled(flag);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                    String encoding, String failUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    @Override
    public void appendUserAgent(String userAgent) {
        // Joins with a space: "App" plus "Extra" becomes "App Extra".
        setUserAgent(getUserAgent() + " " + userAgent);
    }

    @Override
    public void setDebugable(boolean isdebug) {
        // WebView.setWebContentsDebuggingEnabled is static, so it applies to every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(isdebug);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void setBackgoundColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        webView.setLayerType(layerType, paint);
    }

    @Override
    public void setCacheMode(int cacheMode) {
        webView.getSettings().setCacheMode(cacheMode);
    }

    @Override
    public void onDestory() {
        // A destroyed WebView must not be used again.
        webView.destroy();
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public void clearViewStatus() {
        // Backed by WebView.clearView, a deprecated call.
        webView.clearView();
    }

    @Override
    public void addJavascriptInterface(Object clazz, String name, HyPRWebView initer) {
        // Registers clazz on the inner WebView under name; page scripts reach it after the next
        // load.
        webView.addJavascriptInterface(clazz, name);
    }

    @Override
    public void addWebViewStateListener(WebViewStateListener webViewStateListener) {
        listeners.add(webViewStateListener);
    }

    @Override
    public void removeWebViewStateListener(WebViewStateListener webViewStateListener) {
        listeners.remove(webViewStateListener);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // getDataString is null when the intent carries no URI. In that case nothing loads and
        // false is returned.
        String url = intent.getDataString();
        if (url == null) {
            return false;
        }
        loadUrl(url);
        return true;
    }

    @Override
    public float getScale() {
        return webView.getScale();
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    @Override
    public int getContentHeight() {
        return webView.getContentHeight();
    }

    @Override
    public void setHyWebViewClient(Object webViewClient) {
        // The cast throws for anything but a WebViewClient. Replacing the client drops
        // HyWebViewClient's listeners, intercepter and bridge injection.
        webView.setWebViewClient((WebViewClient) webViewClient);
    }

    @Override
    public void setHyWebViewChromeClient(Object webViewChromeClient) {
        // Replacing the chrome client drops title and prompt forwarding, the bridge path included.
        webView.setWebChromeClient((WebChromeClient) webViewChromeClient);
    }

    @Override
    public void setIntercepter(Intercepter intercepter) {
        this.intercepter = intercepter;
    }

    @Override
    public void setBridge(IBridge bridge, String js, HyPRWebView initer) {
        this.bridge = bridge;
        this.bridgeJs = js;
        // initer is the view that each bridge prompt is delivered with.
        this.initer = initer;
    }

    @Override
    public Intercepter getIntercepter() {
        return intercepter;
    }

    @Override
    public void saveState(Bundle outState) {
        webView.saveState(outState);
    }

    @Override
    public void restoreState(Bundle inState) {
        webView.restoreState(inState);
    }

    @Override
    public void setBuiltInZoomControls(boolean flag) {
        webView.getSettings().setBuiltInZoomControls(flag);
    }

    @Override
    public void setLoadWithOverviewMode(boolean flag) {
        webView.getSettings().setLoadWithOverviewMode(flag);
    }

    @Override
    public void setData(String key, String value) {
        data.put(key, value);
    }

    @Override
    public String getData(String key) {
        return data.get(key);
    }

    @Override
    public Map<String, String> getData() {
        // The live map, not a copy.
        return data;
    }

    @Override
    public void remove(String key) {
        data.remove(key);
    }

    @Override
    public void setMixedContentMode(int mode) {
        webView.getSettings().setMixedContentMode(mode);
    }

    /**
     * Passes page events to the listeners, injects the bridge script and asks the intercepter.
     */
    public class HyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Listeners are told in the order they were added.
            for (WebViewStateListener listener : listeners) {
                listener.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends any pull-to-refresh in progress before the listeners hear that the page
            // stopped.
            onRefreshComplete();
            if (bridgeJs != null) {
                // Evaluated after every finished load, so each new document gets the bridge script
                // again; no result callback is used.
                view.evaluateJavascript(bridgeJs, null);
            }
            for (WebViewStateListener listener : listeners) {
                listener.onPageStopped(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Listeners get the code, description and failing URL exactly as the WebView reported
            // them.
            for (WebViewStateListener listener : listeners) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the load; with no intercepter, every URL loads.
            return intercepter != null && intercepter.intercept(view, url);
        }
    }

    /**
     * Passes titles and prompts to the listeners; a prompt marked "hy_bridge" goes to the bridge.
     */
    public class HyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            for (WebViewStateListener listener : listeners) {
                listener.onReceivedTitle(view, title);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            // Listeners hear every prompt, bridge prompts included, before the mark is checked.
            for (WebViewStateListener listener : listeners) {
                listener.onJsPrompt(view, url);
            }
            // A page marks a bridge call by passing "hy_bridge" as the prompt's default value,
            // with the JSON text as the message.
            if (bridge != null && "hy_bridge".equals(defaultValue)) {
                bridge.receive(initer, message);
                // confirm() completes the prompt so the page's script goes on; returning true
                // tells the WebView that the prompt was handled.
                result.confirm();
                return true;
            }
            // Other prompts get the default chrome handling.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
