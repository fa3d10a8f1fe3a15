/*
 * wipe creates a randomly named file in the target, and fill writes random bytes into it until the
 * volume takes no more. The finally block then closes the stream and descriptor and deletes the
 * file, whether or not the fill worked. A FileNotFoundException, from creating or opening the
 * file, becomes a permission error naming path; any other IOException becomes a general error.
 * Progress goes to the task as {total, remaining} byte counts.
 */
package com.obvonix.android.sdelete.task.wipe;

import android.app.Activity;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.obvonix.android.sdelete.exception.ShredException;
import com.obvonix.android.sdelete.task.FreeSpaceTask;
import com.obvonix.android.sdelete.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Fills the free space of the volume at path, in one pass of random data written to a file of its
 * own, then removes that file. The file is made in the target: the volume's folder (a File) or its
 * document tree (a DocumentFile).
 */
public class FreeSpaceWiper {

    private static final int CHUNK_SIZE = 1024 * 1024;

    private final Activity activity;
    private final FreeSpaceTask task;
    private final String path;
    private final Object target;

    public FreeSpaceWiper(Activity activity, FreeSpaceTask task, String path, Object target) {
        this.activity = activity;
        this.task = task;
        this.path = path;
        this.target = target;
    }

    public void wipe() throws ShredException {
        // Sixteen characters from letters and digits.
        String name = StorageUtils.generateRandomName(16);
        File file = null;
        DocumentFile document = null;
        ParcelFileDescriptor pfd = null;
        FileOutputStream out = null;
        try {
            if (target instanceof DocumentFile) {
                document = ((DocumentFile) target).createFile("application/octet-stream", name);
                // A null from createFile is turned into FileNotFoundException so it is reported as
                // the same permission error as a failed open.
                if (document == null) {
                    throw new FileNotFoundException(name);
                }
                pfd = activity.getContentResolver().openFileDescriptor(document.getUri(), "w");
                out = new FileOutputStream(pfd.getFileDescriptor());
            } else {
                file = new File((File) target, name);
                out = new FileOutputStream(file);
            }
            fill(out);
        } catch (FileNotFoundException e) {
            throw new ShredException("Wiping free space failed", "No write permission on the storage.\n(" + path + ")");
        } catch (IOException e) {
            throw new ShredException("Wiping free space failed", "Unknown error occurred while wiping free space.\n\nPlease close all apps and retry.");
        } finally {
            try {
                if (out != null) out.close();
                if (pfd != null) pfd.close();
            } catch (IOException ignore) { }
            // Deleting in finally removes the filler even after a failed or partial fill, so the
            // free space is returned either way.
            if (document != null) {
                document.delete();
            } else if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Writes until the volume is full: a write that fails is retried with half the size, down to
     * a single byte. Reports {total, remaining} after each write.
     */
    private void fill(FileOutputStream out) throws IOException {
        // total is measured once, before writing. Remaining is clamped at 0 because the volume may
        // accept more than it reported.
        long total = new File(path).getFreeSpace(), written = 0;
        byte[] bytes = new byte[CHUNK_SIZE];
        // One random buffer is made and the same bytes are written for every chunk.
        new SecureRandom().nextBytes(bytes);
        task.reportProgress(new Long[]{ total, total });
        int chunk = CHUNK_SIZE;
        // The chunk size only shrinks: a 1 MiB write that fails retries at 512 KiB, then 256 KiB,
        // and so on down to 1 byte. When the 1-byte write fails, chunk becomes 0 and the loop
        // ends.
        while (chunk > 0) {
            try {
                out.write(bytes, 0, chunk);
                written += chunk;
                task.reportProgress(new Long[]{ total, Math.max(total - written, 0) });
            } catch (IOException full) {
                chunk /= 2;
            }
        }
        // The sync runs before wipe closes and deletes the file, so the written data reaches
        // storage first.
        out.getFD().sync();
    }
}
