/*
 * Carries JSON messages between native code and a page. Outgoing messages are loaded as
 * javascript: URLs that call a page function, and incoming ones arrive through receive as prompt
 * text. A request started by requestTo is numbered and held in responses until the page answers
 * with the matching responseId. A call the page starts is offered to PluginManager together with a
 * reply that echoes the page's callbackId.
 */
package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.util.LogTool;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends messages to the page's HyBridge._receive and passes the page's calls to the plugins.
 */
public class Bridge implements IBridge {

    private static final String RECEIVE = "HyBridge._receive";

    private final Map<String, INativeResponse> responses = new HashMap<>();
    /**
     * Counts per Bridge instance, so a fresh Bridge issues "1" first.
     */
    private int lastRequestId = 0;

    @Override
    public void requestTo(String name, HyPRWebView webView, INativeResponse response, JSONObject data) {
        String requestId = String.valueOf(++lastRequestId);
        // Stored before sending so that the answer can be found by its id. The entry is removed on
        // the first answer, so a second answer with the same id is dropped.
        responses.put(requestId, response);
        JSONObject message = message("name", name, data);
        message.put("requestId", requestId);
        send(webView, RECEIVE, message);
    }

    @Override
    public void sendTo(HyPRWebView webView, String name, JSONObject data) {
        sendTo(webView, name, data, RECEIVE);
    }

    @Override
    public void sendTo(HyPRWebView webView, String name, JSONObject data, String javascriptCode) {
        send(webView, javascriptCode, message("name", name, data));
    }

    @Override
    public void receive(final HyPRWebView webView, String message) {
        JSONObject msg = JSON.parseObject(message);
        // An answer to an earlier requestTo; an id that is not held is ignored.
        if (msg.containsKey("responseId")) {
            INativeResponse response = responses.remove(msg.getString("responseId"));
            if (response != null) {
                response.onResponse(msg.getJSONObject("data"));
            }
            return;
        }
        final Object callbackId = msg.get("callbackId");
        INativeResponse reply = new INativeResponse() {
            @Override
            public void onResponse(JSONObject data) {
                // When the page gave no callbackId, the plugin's reply goes nowhere.
                if (callbackId != null) {
                    send(webView, RECEIVE, message("callbackId", callbackId, data));
                }
            }
        };
        String name = msg.getString("name");
        if (!PluginManager.dispatch(webView, name, msg.getJSONObject("data"), reply)) {
            LogTool.e("Bridge", "no plugin takes " + name);
        }
    }

    private static JSONObject message(String key, Object value, JSONObject data) {
        // The true flag keeps insertion order, so the key comes before data, e.g.
        // {"callbackId":7,"data":{...}}.
        JSONObject message = new JSONObject(true);
        message.put(key, value);
        message.put("data", data);
        return message;
    }

    private static void send(HyPRWebView webView, String javascriptCode, JSONObject message) {
        webView.loadUrl("javascript:" + javascriptCode + "(" + message.toJSONString() + ")");
    }
}
