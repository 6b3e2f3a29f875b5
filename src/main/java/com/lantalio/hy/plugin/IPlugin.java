package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

public interface IPlugin {

    /**
     * @return false when name is not one of this plugin's calls
     */
    boolean onReceive(HyPRWebView webView, String name, JSONObject data, INativeResponse response);
}
