/*
 * Draws one bitmap through mMatrix, which maps the bitmap's own pixel coordinates onto the image,
 * and lets the user move, scale or rotate it by touch. setDimensions resets the matrix so the
 * bitmap sits centred in the child's area. On each press, onTouchEvent maps the touch into bitmap
 * coordinates and picks a mode: a press near the top-left corner scales, one near the bottom-right
 * rotates, and anywhere else moves. Later move events then edit mMatrix. Each press also saves the
 * previous matrix as an undo step. drawControls outlines the transformed bitmap and draws the two
 * corner handles, but only once loadResources has created them.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;

/**
 * Bitmap overlay view that can be moved, scaled and rotated.
 */
class MultiTouchOverlayView extends MultiTouchChildView {
    /**
     * The overlay image; releaseResources sets it to null.
     */
    private Bitmap mBitmap;
    /**
     * The bitmap's own rectangle in its pixel coordinates. It stays fixed and every transform
     * lives in mMatrix, so hit tests can compare against it directly.
     */
    private final RectF mTransformBounds;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last touch point in the coordinates passed to onTouchEvent. In move mode it advances on
     * every sample, so each translation is only the step since the previous sample.
     */
    private PointF mDown;
    /**
     * The press point mapped back into bitmap coordinates, used as the grab offset for scaling.
     */
    private PointF mAdjustedDown;
    private Matrix mMatrix = new Matrix();
    /**
     * Angle between the finger and the current rotation at press time, so the overlay does not
     * jump to the finger's absolute angle.
     */
    private double mRotationOffset;
    /**
     * Rotation applied so far, in whole degrees; a move event rotates only by the change from this
     * value.
     */
    private double mPrevRotation;
    /**
     * Handle touch slop in screen pixels, converted to bitmap units on each press.
     */
    private final int mTolerance = getResources().getDimensionPixelSize(R.dimen.crop_slop);
    /**
     * Bounds width captured when a scale press starts; it is the denominator of the horizontal
     * scale factor.
     */
    private float mScaledWidth;
    private float mScaledHeight;
    private int mMode;
    private final Paint mBoxPaint;
    private Drawable mScaleControl;
    private Drawable mRotateControl;

    private static class Mode {
        static int SCALE = 1;
        static int ROTATE = 2;
        static int MOVE = 3;
    }

    MultiTouchOverlayView(MultiTouchView parent, Bitmap overlay) {
        super(parent);

        mTransformBounds = new RectF(0, 0, overlay.getWidth(), overlay.getHeight());
        mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoxPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.crop_grid_width));
        mBoxPaint.setStyle(Paint.Style.STROKE);
        // Resources.getColor with a Theme argument exists only from API 23, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            mBoxPaint.setColor(getResources().getColor(R.color.light_gray,
                    getContext().getTheme()));
        } else {
            mBoxPaint.setColor(getResources().getColor(R.color.light_gray));
        }

        mBitmap = overlay;
    }

    @Override
    void draw(Canvas canvas, Bitmap cacheBitmap) {
        canvas.save();
        // Clips to the child's area so a moved or enlarged overlay cannot paint outside it.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.concat(mMatrix);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);

        canvas.restore();
    }

    @Override
    void drawControls(Canvas canvas, Matrix displayToImageMatrix) {
        // Both handle drawables are created together in loadResources, so checking one is enough
        // to know whether controls can be drawn.
        if (mScaleControl == null) {
            return;
        }

        // Overlay matrix followed by the passed matrix, so the outline and handles land where the
        // bitmap appears on this canvas.
        Matrix overlayToDisplayMatrix = new Matrix(mMatrix);
        overlayToDisplayMatrix.postConcat(displayToImageMatrix);
        float[] values = new float[9];
        overlayToDisplayMatrix.getValues(values);
        // For a pure rotation by θ, MSCALE_X is cos θ and MSKEW_X is −sin θ, so this yields −θ;
        // for example 30° gives −30. The rotate(-degrees) calls below turn the handles back to
        // +30°.
        float degrees = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]));

        Path imageBounds = new Path();
        imageBounds.addRect(mTransformBounds, Path.Direction.CW);
        imageBounds.transform(overlayToDisplayMatrix);
        canvas.drawPath(imageBounds, mBoxPaint);

        Rect rect = mScaleControl.getBounds();
        float[] poly = new float[2];
        poly[0] = mTransformBounds.left;
        poly[1] = mTransformBounds.top;
        overlayToDisplayMatrix.mapPoints(poly, poly);
        canvas.save();
        // Puts the scale icon's bottom-right corner on the mapped top-left corner; pivoting at
        // (width, height) turns the icon about that same point.
        canvas.translate(poly[0] - rect.width(), poly[1] - rect.height());
        canvas.rotate(-degrees, rect.width(), rect.height());
        mScaleControl.draw(canvas);
        canvas.restore();

        poly[0] = mTransformBounds.right;
        poly[1] = mTransformBounds.bottom;
        overlayToDisplayMatrix.mapPoints(poly, poly);

        canvas.save();
        // Puts the rotate icon's top-left corner on the mapped bottom-right corner and turns it
        // about that point.
        canvas.translate(poly[0], poly[1]);
        canvas.rotate(-degrees);
        mRotateControl.draw(canvas);
        canvas.restore();
    }

    @Override
    public void loadResources() {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.move_icon_size);
        mScaleControl = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_scale_small, getContext().getTheme());
        mRotateControl = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_rotate_small, getContext().getTheme());
        mScaleControl.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        mRotateControl.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        mScaleControl.setBounds(0, 0, iconSize, iconSize);
        mRotateControl.setBounds(0, 0, iconSize, iconSize);
    }

    @Override
    boolean onTouchEvent(MotionEvent event, PointF point) {
        float[] poly = new float[2];
        Matrix inverseMatrix = new Matrix();
        // Inverts the overlay matrix so the touch can be tested against mTransformBounds in bitmap
        // pixels.
        mMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(poly, new float[]{point.x, point.y});

        final PointF newPoint = new PointF(poly[0], poly[1]);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDown = point;
                // Copy of the matrix before this gesture; undo puts it back.
                final Matrix savedMatrix = new Matrix(mMatrix);
                addToHistory(new UndoableRedoable() {
                    @Override
                    public boolean undo() {
                        mMatrix = savedMatrix;
                        return true;
                    }

                    @Override
                    public boolean redo() {
                        return false;
                    }
                });

                mAdjustedDown = newPoint;

                // Converts the screen slop into bitmap units. For example, a slop of 24 px, parent
                // scale 2 and matrix scale 0.5 give 24 / (2 × 0.5) = 24 bitmap pixels.
                final float handleRadius = mTolerance / (getParent().getScale() * mMatrix.mapRadius(1f));
                double upperLeft = Math.sqrt(Math.pow(newPoint.x - mTransformBounds.left, 2) +
                        Math.pow(newPoint.y - mTransformBounds.top, 2));
                double lowerRight = Math.sqrt(Math.pow(newPoint.x - mTransformBounds.right, 2) +
                        Math.pow(newPoint.y - mTransformBounds.bottom, 2));

                // The handle zone is twice the radius. Outside both zones the press moves the
                // overlay; inside, the nearer corner decides, and an exact tie goes to rotate.
                if (upperLeft > handleRadius * 2 && lowerRight > handleRadius * 2) {
                    mMode = Mode.MOVE;
                } else if (upperLeft < lowerRight) {
                    mMode = Mode.SCALE;
                } else {
                    mMode = Mode.ROTATE;
                }

                if (mMode == Mode.SCALE) {
                    mScaledWidth = mTransformBounds.width();
                    mScaledHeight = mTransformBounds.height();
                } else if (mMode == Mode.ROTATE) {
                    // Line drawn from the overlay centre to the touch point
                    float[] corner = new float[] { mTransformBounds.centerX(), mTransformBounds.centerY() };
                    // Maps the centre into the same space as point, so the angle is measured in
                    // the coordinates the finger moves in.
                    mMatrix.mapPoints(corner);
                    float straightX = point.x - corner[0];
                    float dy = point.y - corner[1];
                    // Angle of that line in whole degrees
                    double degrees = (int) Math.toDegrees(Math.atan2(dy, straightX));
                    if (mPrevRotation == Integer.MAX_VALUE) {
                        mPrevRotation = 0;
                    }

                    // For example, a finger at 90° with 30° already applied gives an offset of 60.
                    // A later finger angle of 100° then means a rotation of 40°.
                    mRotationOffset = degrees - mPrevRotation;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == Mode.MOVE) {
                    // postTranslate applies the step after the existing transform, so the shift is
                    // in touch coordinates whatever the current scale or rotation.
                    float dx = point.x - mDown.x;
                    float dy = point.y - mDown.y;
                    mMatrix.postTranslate(dx, dy);
                    mDown = point;
                } else if (mMode == Mode.SCALE) {
                    // Width between the fixed right edge and where the grabbed left edge now is.
                    // For example, bounds 0..100 pressed at x = 10 and now at 30 give 100 − (30 −
                    // 10) = 80, so sx = 0.8.
                    float currentWidth = mTransformBounds.right - (newPoint.x - (mAdjustedDown.x - mTransformBounds.left));
                    float currentHeight = mTransformBounds.bottom - (newPoint.y - (mAdjustedDown.y - mTransformBounds.top));
                    float sx = currentWidth / mScaledWidth;
                    float sy = currentHeight / mScaledHeight;
                    // Scales about the bottom-right corner, so that corner stays put while the
                    // top-left follows the finger.
                    mMatrix.preScale(sx, sy, mTransformBounds.right, mTransformBounds.bottom);
                } else if (mMode == Mode.ROTATE) {
                    // Line drawn from the overlay centre to the touch point
                    final RectF mappedBounds = new RectF();
                    // Centre is taken from the current mapped bounds, so it follows the overlay
                    // after it has been moved.
                    mMatrix.mapRect(mappedBounds, mTransformBounds);

                    float straightX = point.x - mappedBounds.centerX();
                    float dy = point.y - mappedBounds.centerY();
                    // Angle of that line in whole degrees
                    double degrees = (int) Math.toDegrees(Math.atan2(dy, straightX));
                    degrees -= mRotationOffset;
                    // Snap to multiples of 45 degrees when close to one
                    double offset = (Math.abs(degrees % 45));
                    if (offset < 5 || offset > 40) {
                        int times = (int) Math.round(degrees / 45);
                        degrees = times * 45;
                    }
                    if (degrees != mPrevRotation) {
                        // Rotates only by the change since the last applied angle, pivoting on the
                        // overlay centre.
                        mMatrix.postRotate((float) (degrees - mPrevRotation), mappedBounds.centerX(), mappedBounds.centerY());
                        mPrevRotation = (int) (degrees);
                    }
                }
                // Redraws after every move event whatever the mode; a press alone does not redraw.
                invalidate();
                break;
        }

        return true;
    }

    @Override
    void releaseResources() {
        mBitmap = null;
    }

    @Override
    void setDimensions(int width, int height) {
        super.setDimensions(width, height);
        RectF drawRectangle = new RectF(0, 0, width, height);
        // Replaces the whole matrix, so any earlier move, scale or rotation is dropped. The bitmap
        // is fitted centred with its aspect ratio kept.
        mMatrix.setRectToRect(mTransformBounds, drawRectangle, Matrix.ScaleToFit.CENTER);
    }

    @Override
    boolean showZoom() {
        return false;
    }
}
