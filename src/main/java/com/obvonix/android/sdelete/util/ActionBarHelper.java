/*
 * Static helpers shared by the activities: menu item visibility, routing of menu_main items, and
 * screen tracking. handleOptionsItem either starts the free-space, settings or about activity or
 * shows the sort dialog. A false result tells the caller to fall back to its own handling. Both
 * activities call trackScreen from onPause.
 */
package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.activity.AboutActivity;
import com.obvonix.android.sdelete.activity.DeleteFreeSpaceActivity;
import com.obvonix.android.sdelete.activity.SettingsActivity;
import com.obvonix.android.sdelete.dialog.SortDialogFragment;

public class ActionBarHelper {

    public static void setMenuItemVisible(Menu menu, int id, boolean visible) {
        // An id not in the menu is ignored, so callers can pass items that a menu may not have.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Opens what a menu_main item stands for; false for any other item.
     */
    public static boolean handleOptionsItem(MenuItem item, Activity activity) {
        // Each known item is handled completely here and returns true. Any other id falls through
        // to false.
        switch (item.getItemId()) {
            case R.id.action_deleteFreeSpace:
                activity.startActivity(new Intent(activity, DeleteFreeSpaceActivity.class));
                return true;
            case R.id.action_sortFiles:
                new SortDialogFragment(activity).show(activity.getFragmentManager(), "sort");
                return true;
            case R.id.action_settings:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return true;
            case R.id.action_about:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return true;
        }
        return false;
    }

    /**
     * No analytics service exists here, so the screen view is only logged.
     */
    public static void trackScreen(Activity activity, String screenName) {
        Log.i("ActionBarHelper", "Screen view: " + screenName);
    }
}
