package com.lantalio.framework.view.listener;

import android.view.View;

/**
 * Passes each click on to the listener it wraps.
 */
public class QOnClickListener implements View.OnClickListener {

    private final View.OnClickListener listener;

    public QOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
}
