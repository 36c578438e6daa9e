/*
 * Selects a patch of similar colour around a chosen pixel, flood-fill style, on a background
 * thread. The result is handed to a listener on the main thread as a Region. The constructor
 * snapshots the bitmap's pixels once. Each process call resets the visited marks, the
 * colour-distance cache and the collected spans, then grows horizontal spans row by row through
 * recursive scanLine calls. A pixel joins when its alpha equals the seed's and its colour is
 * identical or its CIELAB distance from the seed is below the threshold. getSelection merges all
 * spans into one Region.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

class MagicWand {

    private final int mWidth;
    private final int mHeight;
    private final int[] mSourcePixels;
    /**
     * One mark per pixel, set to 1 as soon as the pixel is examined, whether it matches or not, so
     * no pixel is tested twice within one process run.
     */
    private final int[] mTestedPixels;
    /**
     * Maps each ARGB colour to its truncated Lab distance from the current seed; it is only valid
     * for one seed, which is why process clears it.
     */
    private final SparseIntArray mLabMap;
    /**
     * Every span accepted by scanLine, in the order visited; getSelection reads them after the
     * fill ends.
     */
    private final ArrayList<Line> mLines;
    /**
     * Optional clip; when null, every pixel of the bitmap is eligible.
     */
    private final RectF mBounds;

    private int mColor;
    private int mFillAlpha;
    /**
     * Only cancel writes this; it is checked at the start of each scanLine call and before the
     * result is posted.
     */
    private boolean mCancelled;
    private int mThreshold;
    private int[] mTestLab;

    MagicWand(Bitmap bitmap, RectF bounds) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mBounds = bounds;
        // Row-major layout: pixel (x, y) lives at index x + y * width, e.g. (3, 2) in a 100-wide
        // bitmap is index 203; every lookup below relies on this.
        mSourcePixels = new int[mWidth * mHeight];
        mTestedPixels = new int[mWidth * mHeight];
        bitmap.getPixels(mSourcePixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mLines = new ArrayList<>();
        mLabMap = new SparseIntArray();
    }

    void cancel() {
        mCancelled = true;
    }

    void process(int x, int y, int threshold, Listener listener) {
        new Thread(() -> {
            mThreshold = threshold;
            mLines.clear();
            mLabMap.clear();
            Arrays.fill(mTestedPixels, 0);
            WandPoint seed = new WandPoint(x, y);
            // x and y must lie inside the bitmap; the seed colour's Lab value and alpha become the
            // reference for every later test.
            mColor = mSourcePixels[x + y * mWidth];
            mTestLab = rgb2lab(Color.red(mColor), Color.green(mColor), Color.blue(mColor));
            mFillAlpha = Color.alpha(mColor);
            // The seed starts as a one-pixel span whose ends are separate objects, so left and
            // right can move apart independently.
            scanLine(new Line(seed, seed.copy()));
            if (!mCancelled) {
                // The listener runs on the main looper; a cancelled run posts nothing.
                new Handler(Looper.getMainLooper()).post(() -> listener.selectionComplete(getSelection()));
            }
        }).start();
    }

    /**
     * Row-neighbour test that honours mBounds. An exact colour match passes even at threshold 0,
     * so a 0 threshold still selects identical pixels.
     */
    private boolean checkPixel(int x, int y) {
        // Bounds are checked before the visited mark, so a pixel outside mBounds is never marked.
        if (mBounds != null && !mBounds.contains(x, y)) return false;

        int index = x + y * mWidth;

        if (mTestedPixels[index] > 0) {
            return false;
        }

        // Marked before the colour test, so a rejected pixel is never retried either.
        mTestedPixels[index] = 1;
        int pixel = mSourcePixels[index];

        // Alpha must match exactly: with a seed alpha of 255, a pixel of alpha 254 fails at any
        // threshold.
        return mFillAlpha == Color.alpha(pixel)
                && ((pixel == mColor) || getColorDifference(pixel) < mThreshold);

    }

    /**
     * Horizontal-extension test. It honours mBounds and, like checkPixel(int, int), passes an
     * exact colour match even at threshold 0.
     */
    private boolean checkPixel(WandPoint p) {
        if (mBounds != null && !mBounds.contains(p.x, p.y)) return false;

        int index = p.x + p.y * mWidth;
        if (mTestedPixels[index] == 1) return false;

        mTestedPixels[index] = 1;
        int pixel = mSourcePixels[index];

        return mFillAlpha == Color.alpha(pixel)
                && ((pixel == mColor) || getColorDifference(pixel) < mThreshold);

    }

    private double getColorDifference(int color) {
        int index = mLabMap.indexOfKey(color);
        if (index >= 0) {
            return mLabMap.valueAt(index);
        }
        int lab[] = rgb2lab(Color.red(color), Color.green(color), Color.blue(color));
        // Euclidean distance in Lab, truncated to int: seed (0, 0, 0) and pixel (3, 4, 0) give 5,
        // which fails threshold 5 but passes 6, since the test is strict.
        int diff = (int) Math.sqrt(Math.pow(lab[0] - mTestLab[0], 2) + Math.pow(lab[1] - mTestLab[1], 2)
                + Math.pow(lab[2] - mTestLab[2], 2));
        mLabMap.put(color, diff);
        return diff;
    }

    private Region getSelection() {
        Region region = new Region();

        for (Line line : mLines) {
            // Each span adds the rectangle (left-1, top-1, right+1, bottom+1); a span over x 3..5
            // on row 10 adds (2, 9, 6, 11), and UNION merges overlaps between rows.
            region.op(line.left.x - 1, line.left.y - 1, line.right.x + 1, line.right.y + 1, Region.Op.UNION);
        }

        return region;
    }

    private static int[] rgb2lab(int R, int G, int B) {
        float r, g, b, X, Y, Z, fx, fy, fz;
        float xr, yr, zr;
        float Ls, as, bs;
        // eps is the cutoff and k the slope of the linear segment of the CIE f function used
        // below.
        float eps = 216.f / 24389.f;
        float k = 24389.f / 27.f;

        float Xr = 0.964221f;  // reference white D50
        float Yr = 1.0f;
        float Zr = 0.825211f;

        // RGB to XYZ
        r = R / 255.f; //R 0..1
        g = G / 255.f; //G 0..1
        b = B / 255.f; //B 0..1

        // assuming sRGB (D65)
        if (r <= 0.04045) r = r / 12.92f;
        else r = (float) Math.pow((r + 0.055) / 1.055, 2.4);

        // Each channel is linearised the same way: values up to 0.04045 are divided by 12.92,
        // larger ones follow the 2.4 power curve.
        if (g <= 0.04045) g = g / 12.92f;
        else g = (float) Math.pow((g + 0.055) / 1.055, 2.4);

        if (b <= 0.04045) b = b / 12.92f;
        else b = (float) Math.pow((b + 0.055) / 1.055, 2.4);

        // Linear RGB to XYZ with a D50-adapted matrix, matching the D50 white point used to
        // normalise below.
        X = 0.436052025f * r + 0.385081593f * g + 0.143087414f * b;
        Y = 0.222491598f * r + 0.71688606f * g + 0.060621486f * b;
        Z = 0.013929122f * r + 0.097097002f * g + 0.714185470f * b;

        // XYZ to Lab
        xr = X / Xr;
        yr = Y / Yr;
        zr = Z / Zr;

        if (xr > eps) fx = (float) Math.pow(xr, 1 / 3.);
        else fx = (float) ((k * xr + 16.) / 116.);

        if (yr > eps) fy = (float) Math.pow(yr, 1 / 3.);
        else fy = (float) ((k * yr + 16.) / 116.);

        if (zr > eps) fz = (float) Math.pow(zr, 1 / 3.);
        else fz = (float) ((k * zr + 16.) / 116);

        Ls = (116 * fy) - 16;
        as = 500 * (fx - fy);
        bs = 200 * (fy - fz);

        int[] lab = new int[3];

        // L (0..100) is scaled by 2.55 to 0..255. White (255, 255, 255) gives XYZ equal to the
        // white point, so fx = fy = fz = 1, L = 100 stored as 255, with a and b near 0; black
        // gives 0, 0, 0.
        lab[0] = (int) (2.55 * Ls + .5);
        lab[1] = (int) (as + .5);
        lab[2] = (int) (bs + .5);

        return lab;
    }

    private void scanLine(Line line) {

        if (mCancelled) {
            return;
        }

        // Extends left while pixels pass; the first failing pixel, or column 0, leaves the left
        // end on the last passing column.
        while (line.left.x > 0) {
            --line.left.x;
            if (checkPixel(line.left)) {
                continue;
            }
            ++line.left.x;
            break;
        }

        // Same to the right, stopping at column width - 1.
        while (line.right.x < mWidth - 1) {
            ++line.right.x;
            if (checkPixel(line.right)) {
                continue;
            }
            --line.right.x;
            break;
        }

        // Recorded before neighbouring rows are scanned, so spans are stored in depth-first order.
        mLines.add(line);

        boolean canUp = line.left.y > 0;
        boolean canDown = line.left.y < mHeight - 1;

        Line up = null, down = null;

        // Collects contiguous passing runs in the rows above and below across this span's columns;
        // each run becomes a child span, scanned recursively as soon as a failing pixel ends it.
        for (int x = line.left.x; x <= line.right.x; x++) {

            if (canUp &&
                    (line.getDirection() == Line.UP
                            || (x < line.boundaryLeft - 1 || x > line.boundaryRight + 1))) {

                // Reached at every column when this span was found going up; otherwise only
                // outside boundaryLeft - 1 .. boundaryRight + 1, the run that created this span.
                if (checkPixel(x, line.left.y - 1)) {
                    if (up == null) {
                        up = new Line(new WandPoint(x, line.left.y - 1), new WandPoint(x, line.left.y - 1));
                        up.setDirection(Line.UP);
                        // boundaryLeft and boundaryRight record the child's run before scanLine
                        // widens it; for a one-pixel run boundaryRight keeps its default 0.
                        up.boundaryLeft = x;
                    } else {
                        up.right.x = x;
                        up.boundaryRight = x;
                    }
                } else if (up != null) {
                    scanLine(up);
                    up = null;
                }
            }

            if (canDown &&
                    (line.getDirection() == Line.DOWN
                            || (x < line.boundaryLeft || x > line.boundaryRight))) {

                // Mirror of the upward rule, skipping boundaryLeft .. boundaryRight with no extra
                // margin.
                if (checkPixel(x, line.left.y + 1)) {
                    if (down == null) {
                        down = new Line(new WandPoint(x, line.left.y + 1), new WandPoint(x, line.left.y + 1));
                        down.setDirection(Line.DOWN);
                        down.boundaryLeft = x;
                    } else {
                        down.right.x = x;
                        down.boundaryRight = x;
                    }
                } else if (down != null) {
                    scanLine(down);
                    down = null;
                }
            }
        }

        // Runs still open at the span's right end are scanned here.
        if (up != null) {
            up.setDirection(Line.UP);
            scanLine(up);
        }

        if (down != null) {
            down.setDirection(Line.DOWN);
            scanLine(down);
        }

    }

    interface Listener {
        void selectionComplete(Region selection);
    }

    /**
     * A horizontal span on one row; both ends share y and only their x values move.
     */
    private static class Line implements Iterable<WandPoint> {
        private static final int UP = 1;
        private static final int DOWN = 2;

        private final WandPoint left;
        private final WandPoint right;
        private int direction;
        private int boundaryLeft;
        private int boundaryRight;

        Line(WandPoint left, WandPoint right) {
            this.left = left;
            this.right = right;
        }

        public Line copy() {
            return new Line(left.copy(), right.copy());
        }

        int getDirection() {
            return direction;
        }

        public int getY() {
            return left.y;
        }

        @NonNull
        @Override
        public Iterator<WandPoint> iterator() {
            return new LineIterator();
        }

        void setDirection(int direction) {
            this.direction = direction;
        }

        @NonNull
        @Override
        public String toString() {
            return left.x + " - " + right.x;
        }

        /**
         * Yields one new point per column from left.x to right.x inclusive, e.g. (3, y), (4, y),
         * (5, y) for span 3..5.
         */
        private class LineIterator implements Iterator<WandPoint> {

            private int index;

            LineIterator() {
                index = left.x - 1;
            }

            @Override
            public boolean hasNext() {
                return index < right.x;
            }

            @Override
            public WandPoint next() {
                return new WandPoint(++index, left.y);
            }

            @Override
            public void remove() {
            }
        }
    }

    /**
     * Row fixed, column mutable, so span ends can slide sideways in place.
     */
    private static class WandPoint {

        private final int y;
        private int x;

        WandPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public WandPoint copy() {
            return new WandPoint(x, y);
        }

        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof WandPoint)) return false;

            WandPoint wp = (WandPoint) obj;

            return wp.x == this.x && wp.y == this.y;
        }

        @NonNull
        @Override
        public String toString() {
            return "(" + x + " , " + y + ")";
        }
    }
}
