/*
 * Plugin that answers only the page's "log" call: it writes data.msg under the DebugPlugin tag and
 * replies with an empty object.
 */
package com.lantalio.hy.plugin.debug;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.IPlugin;
import com.lantalio.hy.util.LogTool;

/**
 * Debug builds only: the page's log call writes data.msg to the log.
 */
public class DebugPlugin implements IPlugin {

    @Override
    public boolean onReceive(HyPRWebView webView, String name, JSONObject data, INativeResponse response) {
        // Returning false lets PluginManager offer the call to the next plugin.
        if (!"log".equals(name)) {
            return false;
        }
        LogTool.d("DebugPlugin", data.getString("msg"));
        response.onResponse(new JSONObject());
        return true;
    }
}
