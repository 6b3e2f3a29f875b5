package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;

/**
 * The native side of the JS bridge.
 */
public interface IBridge {

    /**
     * Asks the page's handler for name; the page's answer goes to response.
     */
    void requestTo(String name, HyPRWebView webView, INativeResponse response, JSONObject data);

    void sendTo(HyPRWebView webView, String name, JSONObject data);

    /**
     * javascriptCode is the page function that receives the message.
     */
    void sendTo(HyPRWebView webView, String name, JSONObject data, String javascriptCode);

    /**
     * Takes a message that the page sent with a "hy_bridge" prompt.
     */
    void receive(HyPRWebView webView, String message);
}
