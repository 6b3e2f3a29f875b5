/*
 * Holds an ordered list of URL filters and reports a URL as taken as soon as one filter returns
 * true. HyWebView asks it from shouldOverrideUrlLoading.
 */
package com.lantalio.hy.filter;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its filters, in the order added, whether a URL is taken.
 */
public class Intercepter {

    private final List<IFilter> filters = new ArrayList<>();

    public void addFilter(IFilter filter) {
        filters.add(filter);
    }

    public void removeFilter(IFilter filter) {
        filters.remove(filter);
    }

    public boolean intercept(View webView, String url) {
        // Stops at the first filter that returns true, so later filters are not asked; an empty
        // list takes nothing.
        for (IFilter filter : filters) {
            if (filter.filter(webView, url)) {
                return true;
            }
        }
        return false;
    }
}
