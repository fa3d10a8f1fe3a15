package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.obvonix.android.sdelete.constants.StoragePaths;
import com.obvonix.android.sdelete.collection.StorageMap;
import com.obvonix.android.sdelete.exception.ShredException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StorageUtils2 {

    /**
     * Throws unless external storage is mounted read-write. Entries are keyed by directory name
     * with the absolute path as value. Duplicates are checked by path only, so different paths
     * that share a name produce the same key.
     */
    public static StorageMap getStorageMap(Activity activity) throws ShredException {

        StorageMap storageMap = new StorageMap<>();

        if (isExternalStorageReady()) {

            // Add the primary external storage first
            File extStorageDir = Environment.getExternalStorageDirectory();
            storageMap.put(extStorageDir.getName(), extStorageDir.getAbsolutePath());

            // Add the SECONDARY_STORAGE
            final String secondaryStoragePaths = System.getenv("SECONDARY_STORAGE");
            if (secondaryStoragePaths != null) {

                final String secondaryStorageName = new File(secondaryStoragePaths).getName();
                final long totalSpace = (new File(secondaryStoragePaths)).getTotalSpace();
                if ((totalSpace > 0) && !storageMap.containsValue(secondaryStoragePaths)) {
                    storageMap.put(secondaryStorageName, secondaryStoragePaths);
                }
            }
            ArrayList<String> secondaryStorages = getExternalFileDirs(activity);
            for (String secondaryStorage: secondaryStorages) {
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

        File parent = sourceFile.getParentFile();
        // Recursion depth equals the number of path levels walked.
        return parent != null && !"unknown".equals(EnvironmentCompat.getStorageState(parent)) ? getMountRoot(parent) : sourceFile;
    }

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

        // Despite its name, this list collects the accepted mount points, without duplicates.
        ArrayList<String> ignoredVolumes = new ArrayList<>();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/mounts"))));

            String line;
            while ((line = bufferedReader.readLine()) != null) {

                // Fields in a /proc/mounts line are device, mount point, type and options. Mount
                // points containing spaces appear escaped and fail the exists check.
                String[] mounts = line.split(" ");
                if (mounts.length >= 3) {

                    File volume = new File(mounts[1]);
                    if (volume.exists() && volume.isDirectory()) {

                        if (volume.canRead() && volume.canWrite() && !volume.isHidden() && (volume.getTotalSpace() > 0)) {

                            if (!ignoredVolumes.contains(mounts[1])) {

                                ignoredVolumes.add(mounts[1]);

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

        return ignoredVolumes;
    }

    /**
     * Returns the mount roots of the app's external files directories.
     */
    public static ArrayList<String> getExternalFileDirs(Activity activity) {

        ArrayList<String> paths = new ArrayList<>();

        // Entries can be null for volumes that are not currently available; those are skipped.
        File[] allFiles = ContextCompat.getExternalFilesDirs(activity, null);
        if (allFiles != null) {

            for (File perm : allFiles) {

                if (perm != null) {
                    File root = getMountRoot(perm);
                    if (root != null) {
                        paths.add(root.getAbsolutePath());
                    }
                }
            }
        }

        return paths;
    }
}
