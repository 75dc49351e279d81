package com.vallanor.bestnasheed2020;

/**
 * The launcher: the home screen with the action bar and the banner shown.
 */
public class HomeActivity extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }
}
