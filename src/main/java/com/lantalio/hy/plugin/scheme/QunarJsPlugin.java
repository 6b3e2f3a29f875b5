/*
 * Plugin that answers "getInitData" with the calling web view's init data; other names go on to
 * the next plugin.
 */
package com.lantalio.hy.plugin.scheme;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.IPlugin;

/**
 * The common plugin: getInitData answers the web view's init data.
 */
public class QunarJsPlugin implements IPlugin {

    @Override
    public boolean onReceive(HyPRWebView webView, String name, JSONObject data, INativeResponse response) {
        if (!"getInitData".equals(name)) {
            return false;
        }
        JSONObject result = new JSONObject();
        // Init data "hello" gives {"initData":"hello"}, which Bridge returns under the page's
        // callbackId.
        result.put("initData", webView.getInitData());
        response.onResponse(result);
        return true;
    }
}
