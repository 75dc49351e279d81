/*
 * Handles the options menu's About item by showing a dialog with the app's name and installed
 * version name. A return of false tells the caller the item is not handled here.
 */
package com.vallanor.bestnasheed2020;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

public final class OptionsMenu {
    private OptionsMenu() {}

    /**
     * Handles the items of R.menu.dashboard_options_menu. Returns false for any other item.
     */
    public static boolean onItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            String version;
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the dialog is still shown, with an empty version.
                version = "";
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.options_menu_about)
                    .setMessage(activity.getString(R.string.about_message, activity.getString(R.string.app_name), version))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        return false;
    }
}
