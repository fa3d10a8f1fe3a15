/*
 * Shows the preferences from R.xml.preferences and controls the PIN-lock checkbox. Turning the
 * lock on starts LockScreenActivity and does not save the new value, so the box stays off.
 * onResume then reads the stored key again, so the box shows whether the lock screen really saved
 * the lock. Turning it off is saved at once.
 */
package com.obvonix.android.sdelete.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.util.ActionBarHelper;

/**
 * The preferences the app reads. Turning the PIN lock on opens the lock screen to set a PIN; the
 * lock counts as on once that screen has stored it.
 */
public class SettingsActivity extends PreferenceActivity {

	private CheckBoxPreference lockPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		lockPreference = (CheckBoxPreference) findPreference("pref_key_security_lock");
		lockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the change, so the stored value stays off until
				// LockScreenActivity writes it.
				if (Boolean.TRUE.equals(newValue)) {
					Intent intent = new Intent(SettingsActivity.this, LockScreenActivity.class);
					intent.putExtra("intentType", "1");
					startActivity(intent);
					// LockScreenActivity sets the key once the new PIN is confirmed.
					return false;
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again when the lock screen closes, which is how a newly set PIN shows up as a
		// checked box.
		lockPreference.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_security_lock", false));
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActionBarHelper.trackScreen(this, getClass().getName());
	}
}
