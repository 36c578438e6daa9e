/*
 * Brush that stamps a bitmap decoded from a resource along the path instead of stroking it. draw
 * renders only the part of the path added since its last call, tracked by mCurrentLength, and
 * interpolates the path's recorded velocities to scale each stamp and set the gap to the next.
 * setPaint or drawTool must decode the bitmap first, or draw paints nothing. endCurrentPath stamps
 * the rest into the cache bitmap and resets the progress for the next path.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

class MultiTouchBrushResource extends MultiTouchBrush {

    private final int mResource;
    private float mCenterX, mCenterY;
    private Bitmap mBitmap;
    private boolean mVariableAngle;
    /**
     * Distance along the current path up to which stamps are already drawn; it lasts across draw
     * calls and is reset by endCurrentPath and releaseResources.
     */
    private float mCurrentLength;

    MultiTouchBrushResource(int resource) {
        super();
        mResource = resource;
        mVariableAngle = true;
    }

    private MultiTouchBrushResource(MultiTouchBrushResource brush) {
        super(brush);

        mResource = brush.getResource();

        // The bitmap is not copied; it is decoded later at the copied size, and these centers
        // match it.
        mCenterX = getBrushSize() / 2f;
        mCenterY = getBrushSize() / 2f;
        mVariableAngle = brush.getVariableAngle();
    }

    private boolean getVariableAngle() {
        return mVariableAngle;
    }

    @Override
    public MultiTouchBrush copy() {
        return new MultiTouchBrushResource(this);
    }

    @Override
    void draw(Canvas canvas, PathData activePath, Paint paint) {
        // Draw the remaining part of the path thus far.
        if (activePath.size() == 0) {
            return;
        }

        if (mBitmap == null) {
            return;
        }

        float length;
        Path subPath;
        PathMeasure pathMeasure = new PathMeasure(activePath.path, false);

        // A one-point path is not stamped here.
        if (activePath.size() == 1) {
            return;
        }

        length = pathMeasure.getLength();

        // The path has not grown since the last call, so there is nothing new to stamp.
        if (length <= mCurrentLength) {
            return;
        }

        subPath = new Path();

        if (!pathMeasure.getSegment(mCurrentLength, length, subPath, true)) {
            return;
        }

        int velocityCount = activePath.velocities.size();
        float nextWidth;
        float intervalRatio;

        PathData.VelocityData nextVelocity;
        PathData.VelocityData velocity = activePath.velocities.get(0);

        float currentLength = mCurrentLength;

        for (int i = 1; i <= velocityCount - 1; i++) {
            nextVelocity = activePath.velocities.get(i);

            // Intervals that end before the already drawn distance are skipped, keeping their end
            // as the next interval's start.
            if (nextVelocity.distance <= mCurrentLength) {
                velocity = nextVelocity;
                continue;
            }

            // Zero means this path has not been stamped yet, so stamping starts at the first
            // interval still in play.
            if (currentLength == 0) {
                currentLength = velocity.distance;
            }

            while (currentLength <= nextVelocity.distance) {
                intervalRatio = (currentLength - velocity.distance);
                // Fraction of the way through the interval; from 10 to 30 at distance 15 it is
                // 0.25. The 0.01 floor avoids division by zero when two samples share a distance.
                intervalRatio = intervalRatio / Math.max(0.01f, (nextVelocity.distance - velocity.distance));

                // Interpolate velocity.
                nextWidth = velocity.velocity + (nextVelocity.velocity - velocity.velocity) * intervalRatio;
                // Interpolating from 1.0 to 0.6 at 0.25 gives a scale of 0.9; the floor keeps each
                // stamp visible.
                nextWidth = Math.max(0.01f, nextWidth);

                float deltaWidth = activePath.brushSize * nextWidth;
                // Gap to the next stamp: brush 20, scale 0.9, intensity 50 gives 18 × 0.5 = 9 px.
                // At intensity 100 it falls to the 1 px floor, but it never exceeds the stamp
                // width of 18.
                deltaWidth = Math.min(activePath.brushSize * nextWidth, Math.max(1, deltaWidth * (1 - getFractionalIntensity(activePath.intensity))));

                // Get position and slope at specified distance.
                pathMeasure.getPosTan(currentLength, mPosition, mSlope);

                // Calculate the degrees of rotation from the slope.
                mDegrees = (float) (Math.atan2(mSlope[1], mSlope[0]) * 180 / Math.PI);

                // Rotate the stamp according to the slope.
                canvas.save();
                //Translate and draw the bitmap.
                canvas.translate(mPosition[0] - mCenterX, mPosition[1] - mCenterY);
                // Translation puts the bitmap's center on the path point, and rotation and scaling
                // pivot on that center.
                if (mVariableAngle) {
                    canvas.rotate(mDegrees, mCenterX, mCenterY);
                }
                canvas.scale(nextWidth, nextWidth, mCenterX, mCenterY);
                canvas.drawBitmap(mBitmap, 0, 0, paint);
                canvas.restore();

                currentLength += deltaWidth;
            }

            velocity = nextVelocity;
        }

        // The next call starts from here, so stamps already drawn are not painted again.
        mCurrentLength = currentLength;
    }

    @Override
    void drawTool(Context context, Canvas canvas, int x, int y, int size) {
        // A changed brush size, such as 20 to 30, decodes the bitmap again at the new width.
        if (mBitmap == null || mBitmap.getWidth() != getBrushSize()) {
            mBitmap = BitmapRepository.get().decodeResource(context, mResource, new Options((int) getBrushSize(), (int) getBrushSize()));
        }
        mToolPaint.setColorFilter(new PorterDuffColorFilter(getColor(), PorterDuff.Mode.SRC_IN));
        if (mBitmap != null) {
            // Draws the bitmap centered on the touch point.
            canvas.drawBitmap(mBitmap, x - mBitmap.getWidth() / 2f, (int) (y - mBitmap.getHeight() / 2f), mToolPaint);
        }
    }

    @Override
    boolean drawDirectlyToCache() {
        return true;
    }

    @Override
    void endCurrentPath(Context context, Bitmap cacheBitmap, PathData activePath) {
        // Always paints the rest into the cache, then resets the progress so the next path starts
        // from its beginning.
        Canvas canvas = new Canvas(cacheBitmap);
        Paint paint = getPaint();
        setPaint(context, activePath, paint);
        draw(canvas, activePath, paint);

        mCurrentLength = 0;
    }

    int getResource() {
        return mResource;
    }

    @Override
    void releaseResources() {
        mBitmap = null;
        mCurrentLength = 0;
    }

    @Override
    void setBrushSize(float brushSize) {
        // Clamped so the stamp is at least 1 px and the centers at least 0.5.
        brushSize = Math.max(1, brushSize);
        super.setBrushSize(brushSize);
        mCenterY = mCenterX = brushSize / 2f;
    }

    void setFixedAngle() {
        mVariableAngle = false;
    }

    @Override
    void setPaint(Context context, PathData activePath, Paint paint) {
        // Set the color filter.
        paint.setColorFilter(new PorterDuffColorFilter(activePath.color, PorterDuff.Mode.SRC_IN));

        // Load the resource.
        if (mBitmap == null || mBitmap.getWidth() != activePath.brushSize) {
            // Decoded at the path's width, and the centers follow so later stamps pivot on the new
            // middle.
            mBitmap = BitmapRepository.get().decodeResource(context, mResource, new Options(activePath.brushSize, activePath.brushSize));
            mCenterX = (float) activePath.brushSize / 2f;
            mCenterY = (float) activePath.brushSize / 2f;
        }
    }
}
