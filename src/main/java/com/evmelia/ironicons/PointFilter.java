/*
 * Applies a per-pixel colour function to packed int pixel arrays and bitmaps. Subclasses supply
 * filterRGB, filter walks the image row by row calling it once per pixel with its coordinates, and
 * transform wraps filter for Bitmaps.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;

public abstract class PointFilter {
    private int width, height;
    protected boolean canFilterIndexColorModel = false;

    /**
     * src must hold at least width*height pixels in row-major order. Each row is copied into a
     * one-row buffer, mapped, then copied into a new output array, so src itself is never written;
     * for width 4, row 2 reads src[8..11].
     */
    public int[] filter(int[] src, int width, int height) {
        this.width = width;
        this.height = height;
        // Because setDimensions is public and can be overridden, a subclass learns the image size
        // before any filterRGB call.
        setDimensions(width,height);
        int[] inPixels = new int[this.width];
        int[] outPixels = new int[this.width*this.height];

        for (int y = 0; y < this.height; y++) {

            for (int ix = this.width * y; ix < (y * this.width + this.width); ix += 1) {
                inPixels[ix - this.width * y] = src[ix];
            }

            for (int x = 0; x < this.width; x++) {
                inPixels[x] = this.filterRGB(x, y, inPixels[x]);
            }

            for (int ox = y * this.width; ox < (y * this.width + this.width); ox += 1) {
                outPixels[ox] = inPixels[ox - this.width * y];
            }
        }

        return outPixels;
    }

    public void setDimensions(int newWidth,int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    public abstract int filterRGB(int x, int y, int rgb);

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = filter(ImageFilters.bitmapToIntArray(bitmap), width, height);
        // The result is always ARGB_8888, whatever the input bitmap's config.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
