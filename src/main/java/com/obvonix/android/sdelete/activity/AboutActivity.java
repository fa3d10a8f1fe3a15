/*
 * Shows the about screen with neither a title bar nor an action bar. It appends the app version to
 * the name text taken from the layout, and reports the class name through ActionBarHelper each
 * time the screen pauses.
 */
package com.obvonix.android.sdelete.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.TextView;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.util.ActionBarHelper;
import com.obvonix.android.sdelete.util.VersionUtils;

public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView appName = (TextView)findViewById(R.id.appNamewithVersion);
		appName.setText(appName.getText() + " " + VersionUtils.getVersionName(this));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ActionBarHelper.trackScreen(this, getClass().getName());
	}
}
