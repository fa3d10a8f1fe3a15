package com.obvonix.android.sdelete.util;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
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
        return file.canRead() && file.canWrite();
    }

    /**
     * MIME type from the file name's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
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
}
