/*
 * Checks that settings reach the rest of the app. A deletion mode picked in settings must be the
 * one a later shred uses. Turning the lock on must run the new-PIN screen and then guard the next
 * start of the main screen. Activities are driven one at a time, and results between them are
 * handed over by hand, because Robolectric does not start or answer the target activity.
 */
package com.obvonix.android.sdelete;

import static com.obvonix.android.sdelete.TestSupport.click;
import static com.obvonix.android.sdelete.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;

import com.obvonix.android.sdelete.activity.LockScreenActivity;
import com.obvonix.android.sdelete.activity.MainActivity;
import com.obvonix.android.sdelete.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the row of the settings list at position. */
    private static void tapSetting(SettingsActivity settings, int position) {
        // Position is the row in the preference list, so these tests depend on the order of the
        // settings screen.
        settings.getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void theDeletionModeChosenInSettingsIsTheOneShredFilesTaskRuns() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        tapSetting(settings, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Ones (1 pass)
        tapSetting(settings, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Overwrite only
        // The file is written after the settings are chosen; the preferences persist and are in
        // place when MainActivity starts next.
        File file = MainActivityTest.write(Environment.getExternalStorageDirectory(), "kept.txt", 1000);

        MainActivity main = MainActivityTest.startMain();
        MainActivityTest.pickAndShred(main, "kept.txt");
        click(DialogInterface.BUTTON_POSITIVE);
        byte[] ones = new byte[1000];
        Arrays.fill(ones, (byte) 0xFF);
        // The file still exists and holds 1000 bytes of 0xFF, so a single pass of ones ran and the
        // file was not deleted.
        assertArrayEquals(ones, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void turningTheLockOnAsksForThePinAtTheNextStart() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        idle();
        CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("pref_key_security_lock");
        // Row 4 is the lock checkbox; tapping it starts the PIN screen in new-PIN mode instead of
        // checking the box.
        tapSetting(settings, 4);
        Intent newPin = shadowOf(settings).getNextStartedActivity();
        assertEquals("1", newPin.getStringExtra("intentType"));
        assertFalse(lock.isChecked());
        // Backing out of the new PIN leaves the lock off
        LockScreenActivity abandoned = LockScreenActivityTest.start(newPin);
        LockScreenActivityTest.enter(abandoned, "2580");
        // Four digits and then back, so the PIN is never confirmed.
        abandoned.onBackPressed();
        // Pausing and resuming replays the return to settings, so the checkbox shows what the PIN
        // screen stored.
        controller.pause().resume();
        assertFalse(lock.isChecked());

        // The same intent launches a fresh PIN screen, where two equal entries set the PIN.
        LockScreenActivity setup = LockScreenActivityTest.start(newPin);
        LockScreenActivityTest.enter(setup, "2580");
        LockScreenActivityTest.enter(setup, "2580");
        controller.pause().resume();
        assertTrue(lock.isChecked());

        MainActivity main = MainActivityTest.startMain();
        // With the lock on, nothing is listed until the PIN is given.
        assertTrue(MainActivityTest.shown(main).isEmpty());
        ShadowActivity.IntentForResult unlock = shadowOf(main).getNextStartedActivityForResult();
        assertFalse("1".equals(unlock.intent.getStringExtra("intentType")));
        LockScreenActivity pin = LockScreenActivityTest.start(unlock.intent);
        LockScreenActivityTest.enter(pin, "2580");
        // The PIN screen's result code and intent are fed back to the main screen by hand.
        shadowOf(main).receiveResult(unlock.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        // After the right PIN, the root list with the volume appears.
        assertEquals(Environment.getExternalStorageDirectory().getName(), MainActivityTest.shown(main).get(0));
    }
}
