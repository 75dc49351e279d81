/*
 * Base for dashboard screens, where subclasses decide whether the action bar is hidden and a
 * banner ad is shown, and a share action is added to the options menu. When the bar is visible,
 * the activity finds its own position in getActivityNames by fully qualified class name and keeps
 * it in activeIndex. Menu selections go first to share, then to OptionsMenu, then to the default
 * handling.
 */
package com.vallanor.bestnasheed2020;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView backgroundImage;
    /**
     * Index of this activity in the names list, or -1 when it is not found or the action bar is
     * hidden.
     */
    int activeIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldHideActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.hide();
        } else if (this.activeIndex == -1) {
            String[] activities = this.getActivityNames();
            int i = -1;
            final String currentActivity = getClass().getName();
            final String prefix = getPackageName() + ".";
            for (int a = 0; a < activities.length; a++) {
                if (currentActivity.equals(prefix + activities[a])) {
                    i = a;
                    break;
                }
            }
            this.activeIndex = i;
        }

        if (shouldShowAd()) {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, layout);
        }
        // Called on every creation, whether or not a banner was requested.
        AdManager.onActivityCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the drawables the image view holds so that they are not kept after the activity
        // is gone.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) inflater.inflate(R.menu.dashboard_options_menu, menu);

        // Added in code after inflation, and always shown in the action bar with a share icon.
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is handled here first; anything that OptionsMenu does not claim falls through to
        // the default handling.
        if (item.getItemId() == R.id.share) {
            this.startActivity(ShareUtils.createShareIntent(this));
            return true;
        } else if (OptionsMenu.onItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAd();
}
