/*
 * Drives the PIN screen by clicking its digit buttons. One test sets a new PIN, which must be
 * typed twice alike before it is stored and the lock preference is turned on. The other test
 * unlocks against a stored PIN. SettingsActivityTest reuses start and enter to walk through the
 * same screen.
 */
package com.obvonix.android.sdelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.obvonix.android.sdelete.activity.LockScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.util.prefs.data.store.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    static LockScreenActivity start(Intent intent) {
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    static void enter(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) {
            // Digit buttons are found by resource name, passwdBtn0 to passwdBtn9, so pin may hold
            // only digits; no confirm button is pressed, so in these tests four digits complete an
            // entry.
            int id = lock.getResources().getIdentifier("passwdBtn" + digit, "id", lock.getPackageName());
            lock.findViewById(id).performClick();
        }
    }

    @Test
    public void newPinIsStoredOnlyAfterTwoEqualEntries() {
        LockScreenActivity lock = start(new Intent().putExtra("intentType", "1"));
        enter(lock, "1234");
        enter(lock, "5678");
        assertFalse(lock.isFinishing());
        // The value is an empty string, not the null that load returns for a missing key, so the
        // screen has stored "" by this point.
        assertEquals("", PreferenceStore.load(lock, "savedPassword"));
        // The mismatch started over: these two entries set the PIN
        enter(lock, "2468");
        enter(lock, "2468");
        assertTrue(lock.isFinishing());
        assertEquals("2468", PreferenceStore.load(lock, "savedPassword"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(lock).getBoolean("pref_key_security_lock", false));
    }

    @Test
    public void unlockClearsAWrongPinAndReturnsOkOnTheRightOne() {
        // The file name is fixed, so saving through the application context is enough for the
        // screen to read the PIN.
        PreferenceStore.save(RuntimeEnvironment.getApplication(), "savedPassword", "1357");
        LockScreenActivity lock = start(new Intent().putExtra("intentType", "2"));
        enter(lock, "1111");
        assertFalse(lock.isFinishing());
        assertEquals("", ((EditText) lock.findViewById(R.id.passwordText)).getText().toString());
        enter(lock, "1357");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("loginSuccess", false));
    }
}
