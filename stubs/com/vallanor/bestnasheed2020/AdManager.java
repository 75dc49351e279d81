/*
 * Stand-in for the ad service, which is not rebuilt here: the banner is a placeholder view in the
 * given layout, and nothing is fetched or shown from an ad network.
 */
package com.vallanor.bestnasheed2020;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {
    private AdManager() {}

    public static void loadBanner(Activity activity, LinearLayout layout) {
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        banner.setBackgroundColor(ContextCompat.getColor(activity, R.color.ad_placeholder_background));
        banner.setTextColor(ContextCompat.getColor(activity, R.color.ad_placeholder_text));
        layout.addView(banner);
    }

    public static void onActivityCreated() {
    }
}
