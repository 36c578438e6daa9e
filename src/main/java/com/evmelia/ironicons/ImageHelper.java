package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image facts read from files: EXIF rotation, displayed size, and the visible part of a bitmap.
 */
final class ImageHelper {

    private ImageHelper() {
    }

    /**
     * The clockwise rotation in degrees that the image's EXIF orientation asks for; 0 when the
     * image has none or can't be read.
     */
    static int getOrientation(Context context, Uri uri) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) return 0;
            // The mirrored orientations report only their rotation part: TRANSPOSE 90,
            // FLIP_VERTICAL 180, TRANSVERSE 270. FLIP_HORIZONTAL falls through to 0.
            switch (new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * The attachment's image size as shown, that is after its orientation is applied; an
     * attachment whose bounds can't be read throws.
     */
    static Rect getDimensions(Context context, Attachment attachment) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated, and decodeStream returns null by
        // design.
        options.inJustDecodeBounds = true;
        try (InputStream is = AttachmentHelper.getInputStream(context, attachment)) {
            if (is == null) throw new IOException();
            BitmapFactory.decodeStream(is, null, options);
        }
        // BitmapFactory leaves outWidth and outHeight at -1 when it can't read the file, so an
        // unreadable image throws here.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
        // When isLandscape is false, width and height are swapped: a file read as 4000x3000 gives
        // 3000x4000.
        return attachment.isLandscape() ? new Rect(0, 0, options.outWidth, options.outHeight)
                : new Rect(0, 0, options.outHeight, options.outWidth);
    }

    /**
     * Crops away the fully transparent rows and columns around the picture; a bitmap with no
     * visible pixel comes back as it is.
     */
    static Bitmap trim(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The whole image is copied out at once: 1000x1000 takes 4 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Left and top start past the last pixel and right and bottom before the first, so any
        // visible pixel pulls them in; right still -1 means none was found.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    // Rows are scanned top down, so the last row with a visible pixel is the
                    // bottom.
                    bottom = y;
                }
            }
        }
        if (right < 0) return bitmap;
        // For example, visible pixels in columns 2 to 5 and rows 1 to 3 give a 4x3 bitmap taken
        // from (2, 1).
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
