/*
 * Process-wide plugin registry keyed by class name. addGlobalPlugin builds each class once with
 * its no-argument constructor. dispatch offers a call to the plugins in insertion order until one
 * accepts it.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugins shared by every web view, one per class, asked in the order added.
 */
public class PluginManager {

    private static final Map<String, IPlugin> plugins = new LinkedHashMap<>();

    public static void addGlobalPlugin(String className) {
        // A class added twice keeps its first instance.
        if (plugins.containsKey(className)) {
            return;
        }
        try {
            plugins.put(className, (IPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // A lookup or construction failure surfaces as IllegalArgumentException, with the
            // class name as its message.
            throw new IllegalArgumentException(className, e);
        }
    }

    public static boolean dispatch(HyPRWebView webView, String name, JSONObject data, INativeResponse response) {
        for (IPlugin plugin : plugins.values()) {
            if (plugin.onReceive(webView, name, data, response)) {
                return true;
            }
        }
        return false;
    }
}
