/*
 * Robolectric tests that start the app's launcher activity and check its home screen. Each test
 * calls launch(), which starts whatever activity the package's launch intent names and then drains
 * the main looper. The tests then check the grid rows, the action bar title, the banner layout,
 * the options menu, the share and about items, and the grid's column count. spanCount reads the
 * column count from the grid's layout manager, and the last test changes the screen qualifiers
 * between two launches.
 */
package com.vallanor.bestnasheed2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Starts the launcher activity as the platform does, from the launcher intent. */
    static DashboardActivity launch() throws Exception {
        // The activity class is read from the launch intent's component, so the test follows the
        // manifest's launcher entry. asSubclass throws ClassCastException if that entry is not a
        // DashboardActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.vallanor.bestnasheed2020");
        Class<? extends DashboardActivity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(DashboardActivity.class);
        // setup() drives the activity through create, start, resume and visible, so the views
        // exist when this returns.
        DashboardActivity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Running queued main-looper tasks here means work posted during startup has finished
        // before any caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The cast throws ClassCastException if the grid uses a layout manager that is not a
     * GridLayoutManager.
     */
    static int spanCount(DashboardActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void homeScreenShowsActionBarGridBannerAndMenu() throws Exception {
        DashboardActivity activity = launch();

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        List<String> entries = new ArrayList<>();
        // Only children already laid out are read, and each must be a TextView, so this lists the
        // rows the grid currently shows.
        for (int i = 0; i < grid.getChildCount(); i++) entries.add(((TextView) grid.getChildAt(i)).getText().toString());
        assertEquals(List.of("HomeActivity"), entries);
        assertEquals(0, activity.activeIndex);

        assertTrue(activity.getSupportActionBar().isShowing());
        String title = activity.getTitle().toString();
        assertEquals("Best Nasheed 2020", title);

        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // AdManager.loadBanner adds exactly one TextView to this layout; its text is only printed,
        // never asserted.
        assertEquals(1, adLayout.getChildCount());
        String banner = ((TextView) adLayout.getChildAt(0)).getText().toString();

        // The options menu is inflated into a RoboMenu directly, so the items can be read without
        // opening the action bar. containsAll allows extra items in any order.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        assertTrue(items.containsAll(List.of("About", "Share")));

        // The summary line is only for the run log and asserts nothing.
        System.out.println("Home screen: title=" + title + ", grid=" + entries + " in " + spanCount(activity)
                + " columns, menu=" + items + ", banner=" + banner);
    }

    @Test
    public void shareStartsTheSendIntent() throws Exception {
        DashboardActivity activity = launch();
        // clickMenuItem returns whether the activity handled the item. The started intent is then
        // taken from the shadow's queue rather than actually launched.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        // Only the package id query part of the shared text is checked, not the whole text.
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.vallanor.bestnasheed2020"));
    }

    @Test
    public void aboutShowsTheDialogAndOtherItemsAreNotHandled() throws Exception {
        DashboardActivity activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        // The dialog may be shown by posted work, so the looper is drained before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Best Nasheed 2020, version 1.0", message.getText().toString());

        // An item whose id the menu does not define must be reported as unhandled (false).
        MenuItem other = new RoboMenu(activity).add(0, 12345, 0, "Other");
        assertFalse(OptionsMenu.onItemSelected(activity, other));
    }

    @Test
    public void gridAddsColumnsOnAWideScreen() throws Exception {
        // The default configuration gives 2 columns. The new qualifiers only affect activities
        // created afterwards, which is why launch() is called again.
        assertEquals(2, spanCount(launch()));
        // The class comment's example: reference 1080, minimum 2, a 1600 wide view gives 3.
        RuntimeEnvironment.setQualifiers("w1600dp-h1080dp-mdpi");
        assertEquals(3, spanCount(launch()));
    }
}
