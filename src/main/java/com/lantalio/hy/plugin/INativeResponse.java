/*
 * Callback that receives the JSON answer to a bridge call.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

public interface INativeResponse {

    void onResponse(JSONObject data);
}
