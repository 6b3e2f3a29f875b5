package com.lantalio.hy;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lantalio.hy.filter.IFilter;

import java.util.Arrays;
import java.util.List;

/**
 * Leaves the schemes a web view loads to it and opens any other URL with ACTION_VIEW.
 */
public class DefaultFilter implements IFilter {

    private static final List<String> WEB_SCHEMES =
            Arrays.asList("http", "https", "file", "about", "data", "javascript");

    @Override
    public boolean filter(View webView, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
