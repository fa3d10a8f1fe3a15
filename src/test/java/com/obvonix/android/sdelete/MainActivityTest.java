/*
 * Tests the file browser and shredder through its screens. Files are written to the primary
 * storage or to tmpfs volumes, and the app is launched as the launcher would launch it. Rows are
 * tapped and dialogs clicked, and the outcome is checked on disk, in the list and in the dialogs.
 * The static helpers here are shared with the other test classes. AsyncTasks run inline and their
 * results are posted to the main looper, so idle() or click() must run before a list or a dialog
 * is read.
 */
package com.obvonix.android.sdelete;

import static com.obvonix.android.sdelete.TestSupport.click;
import static com.obvonix.android.sdelete.TestSupport.idle;
import static com.obvonix.android.sdelete.TestSupport.latestDialog;
import static com.obvonix.android.sdelete.TestSupport.titleOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.android.sdelete.activity.MainActivity;
import com.obvonix.android.sdelete.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests mount tmpfs volumes; unmounting them here releases them even when an
        // assertion failed.
        TestSupport.unmountAll();
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    static MainActivity startMain() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains the main looper so the first listing and any dialog shown at start are in place.
        idle();
        return main;
    }

    static List<String> shown(MainActivity main) {
        ListView list = main.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a plain name returned by the adapter; at the root, the first row is the
            // volume's folder name.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    static void tap(MainActivity main, String name) {
        // The row's index is passed as both the position and the id of the item click.
        int position = shown(main).indexOf(name);
        ((ListView) main.findViewById(R.id.fileList)).performItemClick(null, position, position);
    }

    /** Opens the volume, picks the files and presses Shred. */
    static void pickAndShred(MainActivity main, String... names) {
        // The volume's row in the root list opens it, and each later tap picks one of the named
        // files before Shred.
        tap(main, Environment.getExternalStorageDirectory().getName());
        for (String name : names) {
            tap(main, name);
        }
        main.findViewById(R.id.shredBtn).performClick();
    }

    static File write(File dir, String name, int size) throws Exception {
        // Every byte is 'x', so leftover original data can be found by searching for runs of x.
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }

    static ProgressDialog progressDialog() {
        // Returns the first shown dialog of the app's own ProgressDialog class, or null when none
        // is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void listsAFolderAndSortsItWithTheSortDialog() throws Exception {
        File volume = Environment.getExternalStorageDirectory();
        write(volume, "b.txt", 30);
        write(volume, "A.txt", 10);
        write(volume, "c.txt", 20);
        write(volume, ".hidden", 1);
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(volume, "d.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = startMain();
        assertEquals(volume.getName(), shown(main).get(0));
        tap(main, volume.getName());
        // Names are ordered ignoring case (A before b), and .hidden is left out.
        assertEquals(Arrays.asList("A.txt", "b.txt", "c.txt", "d.png"), shown(main));
        // The image's row shows its thumbnail on the file icon
        ListView list = main.findViewById(R.id.fileList);
        // Row 3 is d.png; its left compound drawable is the file icon carrying the thumbnail.
        TextView row = (TextView) list.getAdapter().getView(3, null, list);
        Bitmap icon = ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap();
        assertEquals(Color.GREEN, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // The corner pixel is transparent (0), so the thumbnail does not fill the whole icon.
        assertEquals(0, icon.getPixel(0, 0));

        shadowOf(main).clickMenuItem(R.id.action_sortFiles);
        idle();
        android.support.v7.app.AlertDialog sort = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks option 2 of the sort list; the resulting order matches size, largest first,
        // because the PNG's signature and mandatory chunks alone exceed 30 bytes.
        sort.getListView().performItemClick(null, 2, 2);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("d.png", "b.txt", "c.txt", "A.txt"), shown(main));

        main.onBackPressed();
        assertEquals(volume.getName(), shown(main).get(0));
    }

    @Test
    public void sortDialogStillSortsAfterTheScreenIsRecreated() throws Exception {
        File volume = Environment.getExternalStorageDirectory();
        write(volume, "a.txt", 1);
        write(volume, "b.txt", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.action_sortFiles);
        idle();
        // Recreates the activity while the sort dialog is open; the reshown dialog must still act
        // on the new screen.
        MainActivity main = controller.recreate().get();
        idle();
        tap(main, volume.getName());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both files are 1 byte, so b before a can come only from the dialog's preselected choice,
        // not from size or from the plain a-then-b listing.
        assertEquals(Arrays.asList("b.txt", "a.txt"), shown(main));
    }

    @Test
    public void shredsTwoPickedFilesInThreePasses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_deletion_speed_selected", "0").commit();
        File volume = Environment.getExternalStorageDirectory();
        File first = write(volume, "first.txt", 700000);
        write(volume, "second.txt", 1000);
        write(volume, "kept.txt", 10);
        // Reads the first file's data after it is gone
        RandomAccessFile data = new RandomAccessFile(first, "r");
        MainActivity main = startMain();
        pickAndShred(main, "first.txt", "second.txt");
        // Confirms the shred; with AsyncTasks inline, the whole job has run by the time click
        // returns.
        click(DialogInterface.BUTTON_POSITIVE);

        assertArrayEquals(new String[] { "kept.txt" }, volume.list());
        byte[] left = new byte[700000];
        data.readFully(left);
        data.close();
        // Counts runs of 64 original x bytes: split with limit -1 gives one piece more than the
        // number of matches, so one surviving run would give 2 pieces and a count of 1, and 0
        // means none survived.
        assertEquals(0, Arrays.asList(new String(left).split("x{64}", -1)).size() - 1);
        assertEquals("Shredding file 2 of 2\nsecond.txt\n\nOverall progress: 100%",
                shadowOf(progressDialog()).getMessage().toString());
        assertEquals("Secure delete", titleOf(latestDialog()));
        assertEquals(Arrays.asList("kept.txt"), shown(main));
    }

    @Test
    public void shredsAFileOnARemovableCardThroughTheDocumentTree() throws Exception {
        File card = TestSupport.mountTmpfs("1m");
        // The app sees the card only through its read-only view; the file is written to the tmpfs
        // behind the view, so it shows through the view.
        File view = TestSupport.mountRemovableCard(card);
        write(card, "secret.txt", 5000);
        MainActivity main = startMain();
        pickAndShred(main, "secret.txt");

        // No grant yet: the app asks for one; Help and its OK lead back to that question
        AlertDialog question = latestDialog();
        assertEquals("No SD card permission", titleOf(question));
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(question.isShowing());
        // Positive on the question starts the system folder picker for a document tree.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers as if the user picked the card's root; the next positive confirms the shred.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestSupport.serveTree(card, view)));
        click(DialogInterface.BUTTON_POSITIVE);

        // The file is gone from the tmpfs behind the read-only view, so the deletion went through
        // the documents provider.
        assertArrayEquals(new String[0], card.list());
        assertEquals("Secure delete", titleOf(latestDialog()));
    }

    @Test
    public void showsTheErrorWhenAFileCannotBeWritten() throws Exception {
        File folder = TestSupport.mountTmpfs("1m");
        File readOnly = TestSupport.mountReadOnlyView(folder);
        // The primary storage is read-only but not marked removable, so the app tries the path and
        // fails.
        ShadowEnvironment.setExternalStorageDirectory(readOnly.toPath());
        write(folder, "locked.txt", 100);
        MainActivity main = startMain();
        pickAndShred(main, "locked.txt");
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Ensure that SD card has write permissions.", titleOf(latestDialog()));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("No write permission to shred the file contents"));
        assertTrue(new File(folder, "locked.txt").exists());
    }
}
