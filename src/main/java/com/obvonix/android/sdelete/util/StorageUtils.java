/*
 * Storage helpers for finding volumes, reading tree grants, formatting sizes, guessing MIME types
 * and looking up MediaStore entries. getStorageMap builds the label-to-path map in a fixed order.
 * It adds the primary external storage, then the SECONDARY_STORAGE path, then the mount roots of
 * the app's external files folders. Only when it has fewer than two entries does it add known SD
 * paths also found in /proc/mounts. getMountRoot finds a volume root by climbing parents while
 * EnvironmentCompat still reports a known state.
 */
package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.webkit.MimeTypeMap;

import com.obvonix.android.sdelete.collection.StorageMap;
import com.obvonix.android.sdelete.constants.StoragePaths;
import com.obvonix.android.sdelete.exception.ShredException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StorageUtils {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };
    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Size in the largest unit that keeps the value at 1 or more, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        // Stops at TB even for larger sizes, so 2048 TB stays "2,048 TB". A negative size stays in
        // B. The pattern gives at most two decimals with grouping.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.##").format(value) + " " + UNITS[unit];
    }

    /**
     * The document trees the app holds a persisted write grant for.
     */
    public static List<Uri> getPersistedTreeUris(Context context) {
        // Empty before Lollipop. Read-only grants are left out because shredding needs write
        // access.
        List<Uri> uris = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                if (permission.isWritePermission()) {
                    uris.add(permission.getUri());
                }
            }
        }
        return uris;
    }

    /**
     * True when the file or folder can be read and written directly, with no document-tree grant.
     */
    public static boolean isReadableWithoutPermission(File file) {
        // Both read and write access are needed; a readable but read-only file still counts as
        // needing a grant.
        return file.canRead() && file.canWrite();
    }

    /**
     * MIME type from the file name's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        // getName is taken first so dots in folder names are ignored. For example,
        // "/a.b/Photo.JPG" gives "jpg", and "x.tar.gz" gives "gz".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * MediaStore id of the image or video at the path, or -1 when it has no row.
     */
    public static long findMediaId(Activity activity, String path, boolean isImage) {
        // Looks for the row whose DATA column equals the exact path and takes the first match's
        // id. A null cursor also gives -1.
        Uri contentUri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        long mediaId = -1;
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[]{ MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[]{ path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mediaId = cursor.getLong(0);
            }
            cursor.close();
        }
        return mediaId;
    }

    /**
     * Paths of the thumbnail files MediaStore keeps for the image or video.
     */
    public static List<String> getMediaPaths(Activity activity, long mediaId, boolean isImage) {
        // Every matching thumbnail row is collected, so the list may be empty or hold several
        // sizes.
        Uri contentUri;
        String colName;
        if (isImage) {
            contentUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            colName = MediaStore.Images.Thumbnails.IMAGE_ID;
        } else {
            contentUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            colName = MediaStore.Video.Thumbnails.VIDEO_ID;
        }
        List<String> paths = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[]{ MediaStore.MediaColumns.DATA },
                colName + "=?", new String[]{ String.valueOf(mediaId) }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    public static String generateRandomName(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder name = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            name.append(NAME_CHARS.charAt(random.nextInt(NAME_CHARS.length())));
        }
        return name.toString();
    }

    /**
     * Throws unless external storage is mounted read-write. Entries are keyed by directory name
     * with the absolute path as value. Duplicates are checked by path only, so different paths
     * that share a name produce the same key.
     */
    public static StorageMap getStorageMap(Activity activity) throws ShredException {

        // Raw type; values are absolute path strings and keys are directory names.
        StorageMap storageMap = new StorageMap<>();

        if (isExternalStorageReady()) {

            // Add the primary external storage first
            File extStorageDir = Environment.getExternalStorageDirectory();
            // Keyed by the folder's own name; for example, /storage/emulated/0 gets the label "0".
            storageMap.put(extStorageDir.getName(), extStorageDir.getAbsolutePath());

            // Add the SECONDARY_STORAGE
            final String secondaryStoragePaths = System.getenv("SECONDARY_STORAGE");
            if (secondaryStoragePaths != null) {

                final String secondaryStorageName = new File(secondaryStoragePaths).getName();
                // getTotalSpace is 0 for a path that is not a mounted partition, so an unmounted
                // or missing path is skipped.
                final long totalSpace = (new File(secondaryStoragePaths)).getTotalSpace();
                if ((totalSpace > 0) && !storageMap.containsValue(secondaryStoragePaths)) {
                    storageMap.put(secondaryStorageName, secondaryStoragePaths);
                }
            }
            ArrayList<String> secondaryStorages = getExternalFileDirs(activity);
            for (String secondaryStorage: secondaryStorages) {
                // containsValue skips roots already added as primary or secondary storage.
                if (storageMap.containsValue(secondaryStorage) != true) {
                    storageMap.put((new File(secondaryStorage)).getName(), secondaryStorage);
                }
            }

            // If expected paths are not found, try to read mounted volumes
            // and check if they look like something we can support
            if (storageMap.size() < 2) {

                ArrayList<String> volumes = getMountedVolumes();
                for (String path: StoragePaths.knownPaths) {

                    if (volumes.contains(path)) {

                        if (!storageMap.containsValue(path)) {
                            // For a label already present, put replaces the earlier path but keeps
                            // that label's original position in the order.
                            storageMap.put((new File(path)).getName(), path);
                        }
                    }
                }
            }
        }

        return storageMap;
    }

    // Walks up the tree while the parent still has a known storage state
    private static File getMountRoot(File sourceFile) {

        // Returns the top ancestor whose state is still known. A file with no parent, or whose
        // parent's state is unknown, is returned as it is.
        File parent = sourceFile.getParentFile();
        // Recursion depth equals the number of path levels walked.
        return parent != null && !EnvironmentCompat.MEDIA_UNKNOWN.equals(EnvironmentCompat.getStorageState(parent)) ? getMountRoot(parent) : sourceFile;
    }

    /**
     * Absolute path of the mount root that getMountRoot finds for sourcePath.
     */
    public static String getMountRootPath(String sourcePath) {

        String result = "";
        File dir = new File(sourcePath);

        if (dir != null) {
            File root = getMountRoot(dir);
            if (root != null) {
                result = root.getAbsolutePath();
            }
        }

        return result;
    }

    /**
     * Returns true only for MEDIA_MOUNTED. It never returns false; every other state throws.
     */
    public static boolean isExternalStorageReady() throws ShredException {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            return true;

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            throw new ShredException("Storage access problem!",
                    "Storage is mounted as read only.\n\nPlease mount the external storage with write permissions and restart the app.");

        } else {

            throw new ShredException("Storage access problem!",
                    "Storage is not mounted.\n\nPlease mount the external storage and restart the app.");
        }
    }

    // Reads /proc/mounts and returns the readable, writable, visible mount points that report
    // a non-zero total space. This might include paths at which file access is not allowed.
    public static ArrayList<String> getMountedVolumes() {

        // Each mount point is added once even if it appears on several lines. A read error returns
        // the points collected so far.
        ArrayList<String> mountedVolumes = new ArrayList<>();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/mounts"))));

            String line;
            while ((line = bufferedReader.readLine()) != null) {

                // Fields in a /proc/mounts line are device, mount point, type and options. Mount
                // points containing spaces appear escaped and fail the exists check.
                String[] mounts = line.split(" ");
                // Only the second field, the mount point, is used.
                if (mounts.length >= 3) {

                    File volume = new File(mounts[1]);
                    if (volume.exists() && volume.isDirectory()) {

                        // A mount point is kept only if it is readable, writable, not hidden and
                        // has space, which drops most system and pseudo mounts.
                        if (volume.canRead() && volume.canWrite() && !volume.isHidden() && (volume.getTotalSpace() > 0)) {

                            if (!mountedVolumes.contains(mounts[1])) {

                                mountedVolumes.add(mounts[1]);

                            }
                        }
                    }
                }
            }

        } catch (IOException e) {

            // Ignore, return available list

        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ee) {
                    // Ignore, return available list
                }
            }
        }

        return mountedVolumes;
    }

    /**
     * Returns the mount roots of the app's external files directories.
     */
    public static ArrayList<String> getExternalFileDirs(Activity activity) {

        // One root per available files folder; the roots are not deduplicated here, since
        // getStorageMap skips repeats.
        ArrayList<String> paths = new ArrayList<>();

        // Entries can be null for volumes that are not currently available; those are skipped.
        File[] allFiles = ContextCompat.getExternalFilesDirs(activity, null);
        if (allFiles != null) {

            for (File filesDir : allFiles) {

                if (filesDir != null) {
                    File root = getMountRoot(filesDir);
                    if (root != null) {
                        paths.add(root.getAbsolutePath());
                    }
                }
            }
        }

        return paths;
    }
}
