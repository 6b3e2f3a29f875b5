/*
 * Builds a plain text view that lists the URL, title and user agent, one per line, of the web view
 * stored in mCurrentWebView.
 */
package com.lantalio.hy.debug.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalio.hy.hywebview.HyPRWebView;

/**
 * Shows the URL, title and user agent of the web view whose Debug label was tapped.
 */
public class DebugFragment extends Fragment {

    /**
     * onCreateView dereferences this static, so it has to be set before the fragment is shown.
     */
    public static HyPRWebView mCurrentWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setBackgroundColor(Color.WHITE);
        text.setTextColor(Color.BLACK);
        text.setText(mCurrentWebView.getUrl() + "\n" + mCurrentWebView.getTitle() + "\n"
                + mCurrentWebView.getHyIWebView().getUserAgent());
        return text;
    }
}
