/*
 * Starts the about screen through Robolectric's full lifecycle and checks that its label shows the
 * app name together with the version from the manifest.
 */
package com.obvonix.android.sdelete;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obvonix.android.sdelete.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppNameAndTheManifestVersion() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        TextView label = activity.findViewById(R.id.appNamewithVersion);
        // The name and the version are joined by a single space.
        assertEquals("SDelete 1.0", label.getText().toString());
    }
}
