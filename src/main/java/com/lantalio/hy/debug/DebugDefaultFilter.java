package com.lantalio.hy.debug;

import android.view.View;

import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.util.LogTool;

/**
 * Logs each URL, then answers what the wrapped filter says.
 */
public class DebugDefaultFilter implements IFilter {

    private final IFilter filter;

    public DebugDefaultFilter(IFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean filter(View webView, String url) {
        LogTool.d("DebugDefaultFilter", url);
        return filter.filter(webView, url);
    }
}
