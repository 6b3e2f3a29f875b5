package com.lantalio.hy;

import com.lantalio.hy.bridge.Bridge;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.hywebview.HyPRWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A hybrid project: its bridge and the web views that belong to it.
 */
public class Project {

    private final IBridge bridge = new Bridge();
    final List<HyPRWebView> hyPRWebViews = new ArrayList<>();

    public void addHyPRWebView(HyPRWebView webView) {
        hyPRWebViews.add(webView);
    }

    public void removeHyPRWebView(HyPRWebView webView) {
        hyPRWebViews.remove(webView);
    }

    public IBridge getBridge() {
        return bridge;
    }
}
