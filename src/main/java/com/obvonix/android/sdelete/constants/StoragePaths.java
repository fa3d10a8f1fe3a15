/*
 * StorageUtils.getStorageMap checks these against the mount points in /proc/mounts only when it
 * has found fewer than two volumes. Only exact matches are added.
 */
package com.obvonix.android.sdelete.constants;

/**
 * Mount points where devices commonly put a removable SD card.
 */
public class StoragePaths {

    public static final String[] knownPaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/mnt/sdcard/external_sd",
            "/mnt/extSdCard",
            "/mnt/external_sd",
            "/mnt/sdcard2"
    };
}
