/*
 * Runs the free-space wipe end to end on a real 4 MB tmpfs. Each test starts the wipe screen and
 * confirms its dialogs. It then checks that the volume was filled and emptied again, and it checks
 * the final progress text, the closing dialog and the notification. The app reaches the volume
 * directly by path. When the volume is mounted read-only as a removable card, the app reaches it
 * instead through a document tree served by FolderDocumentsProvider, which must be granted first.
 * setUp mounts a fresh volume for each test and tearDown unmounts it.
 */
package com.obvonix.android.sdelete;

import static com.obvonix.android.sdelete.TestSupport.click;
import static com.obvonix.android.sdelete.TestSupport.latestDialog;
import static com.obvonix.android.sdelete.TestSupport.titleOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.obvonix.android.sdelete.activity.DeleteFreeSpaceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import stub.documents.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class DeleteFreeSpaceActivityTest {

    private File volume;
    /**
     * These are the free bytes measured before the wipe; the wipe must give every byte back,
     * leaving exactly this much free.
     */
    private long freeSpace;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread, so a click finishes the
        // wipe before it returns; results posted to the main looper still need idle(), which
        // click() calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A 4m tmpfs is what makes the progress text in assertWiped read 4 MB.
        volume = TestSupport.mountTmpfs("4m");
        freeSpace = volume.getFreeSpace();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.unmountAll();
    }

    /** Wipe, then Yes, then Continue, on the first volume of the spinner. */
    private static DeleteFreeSpaceActivity startWipe() {
        DeleteFreeSpaceActivity activity = Robolectric.buildActivity(DeleteFreeSpaceActivity.class).setup().get();
        activity.findViewById(R.id.wipeFreeSpaceBtn).performClick();
        // Each click drains the main looper, so the next dialog is already the latest one when the
        // following click looks it up.
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    /** The volume was filled, then left as before, and the user was told. */
    private void assertWiped(Activity activity) {
        assertEquals("Wiped space: 4 MB\nOverall progress: 100%\n\nAppreciate your patience.",
                shadowOf(MainActivityTest.progressDialog()).getMessage().toString());
        // An empty listing shows that the files written to fill the space were removed afterwards.
        assertArrayEquals(new String[0], volume.list());
        assertEquals(freeSpace, volume.getFreeSpace());
        assertEquals("Secure wipe", titleOf(latestDialog()));
        // Notification id 0 is the one expected to carry the completion message.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Your free space is now securely wiped.", shadowOf(notification).getContentText());
    }

    @Test
    public void wipesTheFreeSpaceOfAVolumeThroughItsPath() {
        // The writable tmpfs itself is the primary storage, so the app can write by path and no
        // permission question appears.
        ShadowEnvironment.setExternalStorageDirectory(volume.toPath());
        assertWiped(startWipe());
    }

    @Test
    public void wipesTheFreeSpaceOfARemovableCardThroughAPickedTree() throws Exception {
        // The card is a read-only bind view of the volume, so writing by path fails and the app
        // has to ask for a document tree.
        File view = TestSupport.mountRemovableCard(volume);
        DeleteFreeSpaceActivity activity = startWipe();
        assertEquals("No SD card permission", titleOf(latestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with the tree rooted at the card; files written through it land in
        // volume, which assertWiped inspects.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestSupport.serveTree(volume, view)));
        // Handling the granted tree goes through main-looper messages, so they are drained before
        // checking.
        TestSupport.idle();
        assertWiped(activity);
    }

    @Test
    public void wipesTheSelectedCardWhenAnotherCardIsGrantedFirst() throws Exception {
        // A second, smaller card is granted first, so the app must match a grant to the selected
        // card's volume name rather than take the first persisted permission.
        File other = TestSupport.mountTmpfs("1m");
        File view = TestSupport.mountRemovableCard(volume);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        resolver.takePersistableUriPermission(TestSupport.serveTree(other, TestSupport.mountReadOnlyView(other)), flags);
        resolver.takePersistableUriPermission(TestSupport.serveTree(volume, view), flags);
        // Both grants are already persisted, so startWipe's two confirmations lead straight to the
        // wipe.
        assertWiped(startWipe());
    }

    @Test
    public void asksAgainWhenThePickedTreeIsNotTheCardsRoot() throws Exception {
        File view = TestSupport.mountRemovableCard(volume);
        // Only registers the provider for this card; the root URI it returns is not used, because
        // the test picks a subfolder instead.
        TestSupport.serveTree(volume, view);
        DeleteFreeSpaceActivity activity = startWipe();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The document id "<card>:Download" names a folder below the root, which the app must
        // reject.
        Uri folder = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, view.getName() + ":Download");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        TestSupport.idle();

        assertEquals("No SD card permission", titleOf(latestDialog()));
        assertTrue(latestDialog().isShowing());
        // No progress dialog means the wipe never started.
        assertNull(MainActivityTest.progressDialog());
    }
}
