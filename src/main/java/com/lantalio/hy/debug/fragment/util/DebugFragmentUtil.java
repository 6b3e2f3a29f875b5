package com.lantalio.hy.debug.fragment.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class DebugFragmentUtil {

    /**
     * Adds a new clazz fragment with args over the activity's content, on the back stack.
     */
    public static void startFragemnt(Activity activity, Class<? extends Fragment> clazz, Bundle args) {
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, Fragment.instantiate(activity, clazz.getName(), args))
                .addToBackStack(null)
                .commit();
    }
}
