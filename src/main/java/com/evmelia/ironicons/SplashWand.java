/*
 * Selects the connected region around a seed pixel whose colours lie within a threshold of the
 * seed colour, and copies those source pixels into the destination bitmap. The constructor reads
 * both bitmaps into int arrays, takes the seed colour and submits a one-pixel Line to a fixed
 * thread pool sized to the processor count. Each task widens its Line left and right, then gathers
 * runs of matching pixels in the rows above and below into new Lines and submits them.
 * mProcessingPixels marks every pixel already taken, so no pixel is matched twice. A counter
 * guarded by mLock detects when no work remains; updateView then writes the buffer back, posts the
 * listener through the constructing thread's Handler and shuts the pool down.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

class SplashWand {

    /**
     * Receives the destination bitmap when filling ends, on the thread whose Looper the Handler
     * was bound to.
     */
    interface MagicWandListener {
        void onComplete(Bitmap bitmap);
    }

    /**
     * Pixel coordinate whose x is mutable, so shiftLeft and shiftRight can walk a Line's end
     * points in place, while getUp, getDown and copy return new Points.
     */
    static class Point {
        private int x;
        private final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int Y() {
            return y;
        }

        Point getDown() {
            return new Point(x, y + 1);
        }

        public int X() {
            return x;
        }

        Point shiftLeft() {
            this.x--;
            return this;
        }

        Point shiftRight() {
            this.x++;
            return this;
        }

        public Point getUp() {
            return new Point(x, y - 1);
        }

        public Point copy() {
            return new Point(x, y);
        }

        boolean inRange(Bitmap bitmap) {
            return x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight();
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof Point &&
                    (((Point) o).X() == x && ((Point) o).Y() == y);
        }

        @NonNull
        @Override
        public String toString() {
            return "(" + x + " , " + y + ")";

        }
    }

    private final int mThreshold;
    private final Bitmap mBitmap;
    private int mColor;
    private final int mWidth;
    private final int mHeight;
    /**
     * Seed colour and colour distances are read from this copy, so the source bitmap is not read
     * again after construction.
     */
    private final int[] mSourcePixels;
    /**
     * Starts as a copy of the destination; matching pixels are overwritten with source colours,
     * and the whole array is written back in updateView.
     */
    private final int[] mDestPixels;
    /**
     * A value of 1 marks a pixel already matched, which makes later checkPixel calls on it fail
     * and lets the fill end; 0 means not yet matched.
     */
    private final int[] mProcessingPixels;
    private final Handler mHandler;
    private final MagicWandListener mListener;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Once true, submit ignores new Lines; set by cancel or by the task that finishes last.
     */
    private boolean mStopped = false;
    /**
     * Number of submitted Lines not yet finished; read and changed only inside mLock.
     */
    private int mCount;
    private final Object mLock;

    /**
     * dest must be at least as wide and tall as src, because its pixels are read with src's
     * dimensions, and it must be mutable for setPixels in updateView. The no-argument Handler
     * binds to the calling thread's Looper, so construction needs a thread that has one.
     */
    SplashWand(Bitmap src, Bitmap dest, int xIncoming, int yIncoming, int threshold,
                      MagicWandListener listener) {
        Point point = new Point(xIncoming, yIncoming);
        mSourcePixels = new int[src.getWidth() * src.getHeight()];
        mDestPixels = new int[src.getWidth() * src.getHeight()];
        mProcessingPixels = new int[src.getWidth() * src.getHeight()];
        mBitmap = dest;
        mWidth = src.getWidth();
        mHeight = src.getHeight();
        src.getPixels(mSourcePixels, 0, mWidth, 0, 0, mWidth, mHeight);
        dest.getPixels(mDestPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mThreshold = threshold;
        mHandler = new Handler();
        mLock = new Object();
        mListener = listener;
        mExecutor = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // An off-image seed, or one that fails checkPixel, skips filling and delivers dest
        // unchanged. The seed is compared with its own colour, a difference of 0, so it fails only
        // when threshold is 0 or less.
        if (point.inRange(src)) {
            mColor = getPixel(point.X(), point.Y());
            if (checkPixel(point, mThreshold, mColor)) {
                submit(new Line(point, point.copy()));
            } else {
                updateView();
            }
        } else {
            updateView();
        }
    }

    /**
     * Off-image or already claimed pixels fail. A pixel whose Lab distance to baseColor is below
     * threshold is copied into the destination buffer and marked as claimed before true is
     * returned.
     */
    private boolean checkPixel(Point point, int threshold, int baseColor) {
        if (!inRange(point)) {
            return false;
        }
        int newColor = getPixel(point.X(), point.Y());
        if (mProcessingPixels[point.X() + point.Y() * mWidth] != 0) {
            return false;
        }
        if (getColorDifference(baseColor, newColor) < threshold) {
            setPixel(point.X(), point.Y(), newColor);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Euclidean distance between the two colours' rgb2lab values, ignoring alpha. White maps to
     * (255, 0, 0) and black to (0, 0, 0), so their distance is 255, while equal colours give 0.
     */
    private static double getColorDifference(int baseColor, int processingColor) {
        int r1 = Color.red(baseColor);
        int g1 = Color.green(baseColor);
        int b1 = Color.blue(baseColor);

        int r2 = Color.red(processingColor);
        int g2 = Color.green(processingColor);
        int b2 = Color.blue(processingColor);
        int[] lab1 = rgb2lab(r1, g1, b1);
        int[] lab2 = rgb2lab(r2, g2, b2);
        return Math.sqrt(Math.pow(lab2[0] - lab1[0], 2) + Math.pow(lab2[1] - lab1[1], 2) + Math
                .pow(lab2[2] - lab1[2], 2));
    }

    private int getPixel(int x, int y) {
        return mSourcePixels[x + y * mWidth];
    }

    private boolean inRange(Point point) {
        return point.X() >= 0 && point.Y() >= 0 && point.X() < mWidth &&
                point.Y() < mHeight;
    }

    /**
     * Converts 8-bit RGB to integer Lab: the channels are linearized, mixed into XYZ, divided by
     * the reference white and passed through the cube-root curve. Lightness is multiplied by 2.55,
     * so it spans 0 to 255 rather than 0 to 100; a and b are only rounded.
     */
    private static int[] rgb2lab(int R, int G, int B) {
        float r, g, b, X, Y, Z, fx, fy, fz;

        float xr, yr, zr;
        float eps = 216.f / 24389.f;
        float k = 24389.f / 27.f;

        float Xr = 0.964221f;  // reference white D50
        float Yr = 1.0f;
        float Zr = 0.825211f;

        // RGB to XYZ
        r = R / 255f; // R 0..1
        g = G / 255f; // G 0..1
        b = B / 255f; // B 0..1

        // assuming sRGB (D65)
        if (r <= 0.04045) {
            r = r / 12;
        } else {
            r = (float) Math.pow((r + 0.055) / 1.055, 2.4);
        }

        if (g <= 0.04045) {
            g = g / 12;
        } else {
            g = (float) Math.pow((g + 0.055) / 1.055, 2.4);
        }

        if (b <= 0.04045) {
            b = b / 12;
        } else {
            b = (float) Math.pow((b + 0.055) / 1.055, 2.4);
        }

        X = 0.436052025f * r + 0.385081593f * g + 0.143087414f * b;
        Y = 0.222491598f * r + 0.716886060f * g + 0.060621486f * b;
        Z = 0.013929122f * r + 0.097097002f * g + 0.714185470f * b;

        // XYZ to Lab
        xr = X / Xr;
        yr = Y / Yr;
        zr = Z / Zr;

        // Values at or below eps use the linear segment k * t + 16 over 116 in place of the cube
        // root.
        if (xr > eps) {
            fx = (float) Math.pow(xr, 1 / 3.);
        } else {
            fx = (float) ((k * xr + 16.) / 116.);
        }

        if (yr > eps) {
            fy = (float) Math.pow(yr, 1 / 3.);
        } else {
            fy = (float) ((k * yr + 16.) / 116.);
        }

        if (zr > eps) {
            fz = (float) Math.pow(zr, 1 / 3.);
        } else {
            fz = (float) ((k * zr + 16.) / 116);
        }

        int Ls = (int) ((116 * fy - 16) * 2.55 + 0.5);
        int as = (int) ((500 * (fx - fy)) + 0.5);
        int bs = (int) ((200 * (fy - fz)) + 0.5);

        return new int[]{Ls, as, bs};
    }

    /**
     * Horizontal run on one row from mLeft to mRight inclusive. direction and the two boundaries
     * tell scanLine which neighbour rows still need checking.
     */
    private class Line implements Iterable<Point> {
        static final int DOWN = 2;
        public static final int UP = 1;
        private final Point mLeft;
        private Point mRight;
        private int direction;
        private int boundaryLeft;
        private int boundaryRight;

        Line(Point left, Point right) {
            mLeft = left;
            mRight = right;
        }

        int getDirection() {
            return direction;
        }

        public Line copy() {
            return new Line(mLeft.copy(), mRight.copy());
        }

        @NonNull
        @Override
        public Iterator<Point> iterator() {
            return new LineIterator();
        }

        public Point getLeft() {
            return mLeft;
        }

        public Point getRight() {
            return mRight;
        }

        void setDirection(int direction) {
            this.direction = direction;
        }

        public void setRight(Point right) {
            mRight = right;
        }

        @NonNull
        @Override
        public String toString() {
            return mLeft.toString() + " - " + mRight.toString();
        }

        int getBoundaryLeft() {
            return boundaryLeft;
        }

        int getBoundaryRight() {
            return boundaryRight;
        }

        void setBoundaryLeft(int boundaryLeft) {
            this.boundaryLeft = boundaryLeft;
        }

        void setBoundaryRight(int boundaryRight) {
            this.boundaryRight = boundaryRight;
        }

        /**
         * Yields a new Point for each x from mLeft to mRight, reading both ends live, so it covers
         * the span as widened by scanLine.
         */
        private class LineIterator implements Iterator<Point> {
            private int index = mLeft.X() - 1;

            @Override
            public boolean hasNext() {
                return index < mRight.X();
            }

            @Override
            public Point next() {
                return new Point(++index, mLeft.Y());
            }

            @Override
            public void remove() {
                // do nothing
            }
        }
    }

    /**
     * Widens the line over matching neighbours, then walks its pixels, collecting each unbroken
     * run of matches in the row above into toTop and in the row below into toBottom. A run is
     * submitted as soon as a failing pixel ends it, and any run still open after the last pixel is
     * submitted as well.
     */
    private void scanLine(Line line) {
        // Captured before widening; child Lines get this range as their boundaries.
        final int boundaryLeftTop = line.getLeft().X();
        final int boundaryRightTop = line.getRight().X();

        Line toTop = null;
        Line toBottom = null;
        // scan left
        while (checkPixel(line.getLeft().shiftLeft(), mThreshold, mColor)) {
            // do nothing
        }
        // The loop leaves mLeft on the failing pixel, one past the run, so this moves it back onto
        // the last match.
        line.getLeft().shiftRight();
        // scan right
        while (checkPixel(line.getRight().shiftRight(), mThreshold, mColor)) {
            // do nothing
        }
        // Same correction for the right end, which also stopped one pixel past the run.
        line.getRight().shiftLeft();
        // scan top or bottom
        for (Point point : line) {
            // A Line queued as UP checks the row above at every x. Other Lines check it only
            // outside the parent's range, because inside that range the row above is the parent's
            // row, whose pixels are already claimed. The seed Line has direction 0 and both
            // boundaries 0, so it checks both rows at each x above 0.
            if ((line.getDirection() == Line.UP) || (point.X() < line.getBoundaryLeft()) ||
                    (point.X() > line.getBoundaryRight())) {
                // scan top
                Point pUp = point.getUp();
                if (checkPixel(pUp, mThreshold, mColor)) {
                    // The first match opens a one-pixel run; later matches only move its right
                    // end.
                    if (toTop == null) {
                        toTop = new Line(pUp, pUp.copy());
                        toTop.setBoundaryLeft(boundaryLeftTop);
                        toTop.setBoundaryRight(boundaryRightTop);
                    } else {
                        toTop.setRight(pUp);
                    }
                } else if (toTop != null) {
                    toTop.setDirection(Line.UP);
                    submit(toTop);
                    toTop = null;
                }
            }
            if ((line.getDirection() == Line.DOWN) || (point.X() < line.getBoundaryLeft()) ||
                    (point.X() > line.getBoundaryRight())) {
                // scan bottom
                Point pDown = point.getDown();
                if (checkPixel(pDown, mThreshold, mColor)) {
                    if (toBottom == null) {
                        toBottom = new Line(pDown, pDown.copy());
                        toBottom.setBoundaryLeft(boundaryLeftTop);
                        toBottom.setBoundaryRight(boundaryRightTop);
                    } else {
                        toBottom.setRight(pDown);
                    }
                } else if (toBottom != null) {
                    toBottom.setDirection(Line.DOWN);
                    submit(toBottom);
                    toBottom.setBoundaryLeft(line.getLeft().X());
                    toBottom.setBoundaryRight(line.getRight().X());
                    toBottom = null;
                }
            }
        }
        // Runs still open at the right end of the line are submitted here.
        if (toTop != null) {
            toTop.setDirection(Line.UP);
            submit(toTop);
        }
        if (toBottom != null) {
            toBottom.setDirection(Line.DOWN);
            submit(toBottom);
        }
    }

    /**
     * Both arrays use the row-major index x + y * mWidth.
     */
    private void setPixel(int x, int y, int color) {
        mDestPixels[y * mWidth + x] = color;
        mProcessingPixels[x + y * mWidth] = 1;
    }

    /**
     * The counter rises before a task is queued, and a task submits its child Lines inside
     * scanLine before counting itself down, so the counter reaches 0 only after every descendant
     * has finished. Example: the seed task submits two children (count 3), then ends (count 2); 0
     * comes only when the last child ends without submitting more.
     */
    private void submit(final Line line) {
        if (mStopped) {
            return;
        }
        synchronized (mLock) {
            mCount++;
        }
        mExecutor.submit(() -> {
            scanLine(line);
            int currentCount;
            synchronized (mLock) {
                currentCount = --mCount;
            }
            // Only the task that brings the count to 0 blocks further submits and publishes the
            // result.
            if (currentCount == 0) {
                mStopped = true;
                updateView();
            }
        });
    }

    /**
     * Runs from the constructor when no fill starts, otherwise from the task that brings the
     * counter to 0. Shutting the pool down afterwards means it accepts no further tasks.
     */
    private void updateView() {
        final Bitmap b = mBitmap;
        b.setPixels(mDestPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mHandler.post(() -> mListener.onComplete(b));
        mExecutor.shutdown();
    }

    /**
     * Stops new Lines from being queued; tasks already queued still run, and when the last of them
     * ends, updateView delivers the partly filled bitmap.
     */
    public void cancel() {
        mStopped = true;
    }
}
