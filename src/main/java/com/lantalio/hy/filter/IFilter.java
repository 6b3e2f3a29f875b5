package com.lantalio.hy.filter;

import android.view.View;

public interface IFilter {

    /**
     * @return true when the filter took the URL and the web view must not load it
     */
    boolean filter(View webView, String url);
}
