/*
 * Gives the tests real Linux mounts and drives Robolectric's main looper and dialogs. Mounts are
 * kept on a stack, so unmountAll undoes them in reverse order. One documents provider is
 * registered per authority, and serveTree tells it which folder backs each volume name. click and
 * idle drain the main looper, so posted results and newly shown dialogs are in place before the
 * next lookup.
 */
package com.obvonix.android.sdelete;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import stub.documents.FolderDocumentsProvider;

/**
 * Shared by the tests: small tmpfs volumes (the tests run as root), the stand-in documents provider
 * and dialog clicks.
 */
final class TestSupport {

    private static final Deque<File> mounts = new ArrayDeque<>();

    /** Mounts a tmpfs of the given size, such as "4m", on a new folder. */
    static File mountTmpfs(String size) throws Exception {
        File folder = Files.createTempDirectory("volume").toFile();
        run("mount", "-t", "tmpfs", "-o", "size=" + size, "tmpfs", folder.getPath());
        mounts.push(folder);
        return folder;
    }

    /** A read-only view of folder, as an app sees a removable SD card. */
    static File mountReadOnlyView(File folder) throws Exception {
        File view = Files.createTempDirectory("sdcard").toFile();
        // A bind mount is made read-only only by a second remount, which follows below.
        run("mount", "--bind", folder.getPath(), view.getPath());
        // The view is recorded before the remount, so it is still unmounted if the remount fails.
        mounts.push(view);
        run("mount", "-o", "remount,bind,ro", view.getPath());
        return view;
    }

    /** Makes a read-only view of folder the primary volume, as a removable SD card. */
    static File mountRemovableCard(File folder) throws Exception {
        File view = mountReadOnlyView(folder);
        ShadowEnvironment.setExternalStorageDirectory(view.toPath());
        ShadowEnvironment.setExternalStorageRemovable(view, true);
        return view;
    }

    static void unmountAll() throws Exception {
        while (!mounts.isEmpty()) {
            run("umount", mounts.pop().getPath());
        }
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the command's output in the test log; a nonzero exit becomes an
        // IOException naming the command.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }

    /** Serves folder as the volume named like view; returns the URI of its whole tree. */
    static Uri serveTree(File folder, File view) {
        // The root id is the view's folder name plus a colon, such as "sdcard123:" for a view at
        // /tmp/sdcard123, so the tree matches the volume the app sees, while the files come from
        // folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, view.getName() + ":");
        FolderDocumentsProvider provider = (FolderDocumentsProvider) ShadowContentResolver.getProvider(tree);
        // Only one provider exists per authority, so a second volume is added to the one already
        // registered.
        if (provider == null) {
            provider = Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        }
        provider.serve(view.getName(), folder);
        return tree;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog. */
    static void click(int which) {
        AlertDialog dialog = latestDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    static CharSequence titleOf(Dialog dialog) {
        return shadowOf(dialog).getTitle();
    }
}
