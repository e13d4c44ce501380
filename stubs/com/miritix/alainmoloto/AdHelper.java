package com.miritix.alainmoloto;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and hides the screen's
 * ad container, so the layout keeps no empty space for one.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (null != container) {
            container.setVisibility(View.GONE);
        }
    }

    // Nothing to reload without ads.
    public static void onRestart() {
    }
}
