package com.obvonix.android.sdelete.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapUtils {

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, 1000x800 with 40x40 doubles while 500/s and 400/s both exceed 40, so it stops at 16
     * and decodes about 62x50.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width  = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth  = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (    (halfHeight / inSampleSize) > reqHeight
                    && (halfWidth  / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap overlayBitmap(Bitmap bmpBase, Bitmap bmpOnTop) {

        Bitmap result = Bitmap.createBitmap(bmpBase.getWidth(), bmpBase.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(bmpBase, 0, 0, null);
        // Centres the top bitmap. If it is larger than the base, the offsets go negative and the
        // edges are clipped.
        canvas.drawBitmap(bmpOnTop, (bmpBase.getWidth()/2 - bmpOnTop.getWidth()/2), (bmpBase.getHeight()/2 - bmpOnTop.getHeight()/2), null);

        return result;
    }

    // Decodes the image at the given path into a 40x40 thumbnail; returns null if it cannot be decoded.
    public static Bitmap decodeThumbnail(final String path) {

        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            // Only fills outWidth and outHeight; no pixels are decoded yet.
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options, 40, 40);
            options.inJustDecodeBounds = false;

            Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);

            if (tempBitmap != null) {
                // Forces exactly 40x40, so the aspect ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(tempBitmap, 40, 40, true);
            }

        } catch (Throwable e1) {
            // Do not display anything
        }

        return bitmap;
    }
}
