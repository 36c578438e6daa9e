/*
 * Lets the user pick a crop rectangle over the parent view and, once applied, hands that rectangle
 * to the parent as a new layer. A drag starting near a corner resizes the rectangle from that
 * corner; a drag elsewhere moves it, each move being clamped so it stays inside the view and keeps
 * a minimum side of mCropMin. The shared state is mRect, which setDimensions creates, onTouchEvent
 * edits, applyBounds clamps and draw renders. applyBounds also redraws mMask, so loadResources
 * must allocate the mask before any touch or draw runs. In fixed-aspect mode every move is
 * followed by squaring the rectangle.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

class MultiTouchCropView extends MultiTouchChildView
{
    // Values for crop modes
    private static class CropMode
    {
        /**
         * The four corner values also index the distance array built on touch down, so they must
         * stay 0 to 3.
         */
        static final int UPPER_LEFT  = 0;
        static final int UPPER_RIGHT = 1;
        static final int LOWER_LEFT  = 2;
        static final int LOWER_RIGHT = 3;
        static final int OUT_OF_BOUNDS = 4;
        static final int MOVE = 5;
    }

    // Constants
    private static final int CROP_INTERVALS = 3;

    // Instance variables
    private RectF mRect;
    /**
     * Smallest allowed width and height of the crop rectangle in pixels, read once from resources.
     */
    private final int mCropMin;
    private Paint mMaskPaint;
    private Bitmap mMask;
    private int mCropMode;
    /**
     * Touch position from the previous move event, used to turn absolute positions into deltas in
     * MOVE mode.
     */
    private PointF mCropLast;
    private boolean mFixedAspect = false;

    // Constructor
    MultiTouchCropView(MultiTouchView parent)
    {
        super(parent);
        mCropMin = getResources().getDimensionPixelSize(R.dimen.crop_min);
    }

    // Set rect to stay within bounds
    private void applyBounds()
    {
        // Clamps each edge into [0, width] or [0, height]; for example a left of -12 becomes 0 and
        // a right of 530 in a 500 px view becomes 500.
        mRect.left   = Math.max(0, Math.min(getWidth(),  mRect.left));
        mRect.top    = Math.max(0, Math.min(getHeight(), mRect.top));
        mRect.right  = Math.max(0, Math.min(getWidth(),  mRect.right));
        mRect.bottom = Math.max(0, Math.min(getHeight(), mRect.bottom));

        // Draw the bitmap that masks the cropped part
        Canvas c = new Canvas(mMask);
        // Rebuilds the mask as opaque everywhere, then clears the crop rectangle, so only the area
        // outside the crop keeps mask alpha.
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setColor(Color.TRANSPARENT);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawRect(mRect, p);
    }

    // Crop the view
    void changesApplied()
    {
        // Get dimensions and update
        MultiTouchView mv = getParent();
        // The new layer takes the parent's whole bitmap together with a copy of the crop rectangle
        // as its bounds.
        mv.addLayer(new Layer(mv.getBitmap(), getBounds()));
    }

    // Draw the crop view
    void draw(Canvas c, Bitmap bitmap)
    {
        // Overlay and grid are drawn only while the crop is still being edited; once applied
        // nothing is drawn.
        if(!isApplied())
        {
            // Darken view not in rect
            c.save();
            // The DIFFERENCE clip limits the mask to pixels outside the crop rectangle.
            c.clipRect(mRect, Region.Op.DIFFERENCE);
            // The color matrix gives each output pixel an alpha of R+G+B plus 0.3 times the mask
            // alpha, and DST_IN keeps the canvas scaled by that alpha; with black mask pixels an
            // opaque mask pixel (255) leaves about 77 of 255 alpha, so the outside area fades.
            c.drawBitmap(mMask, 0, 0, mMaskPaint);
            c.restore();

            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            // Grid stroke width is the resource width divided by the parent's scale, with a floor
            // of 1 px.
            p.setStrokeWidth(Math.max(1, getResources().getDimensionPixelSize(
                    R.dimen.crop_grid_width) / getParent().getScale()));

            float left   = mRect.left;
            float top    = mRect.top;
            float right  = mRect.right;
            float bottom = mRect.bottom;

            // Draw the rule of thirds grid
            float intervalX = (right - left) / CROP_INTERVALS;
            float intervalY = (bottom - top) / CROP_INTERVALS;

            // Lines fall at left, left + w/3 and left + 2w/3; the loop stops before right, so the
            // right edge is drawn separately below, and the same holds for the horizontal lines
            // and the bottom edge.
            for(float i = left; i < right; i += intervalX)
                c.drawLine(i, top, i, bottom, p);
            for(float j = top; j < bottom; j += intervalY)
                c.drawLine(left, j, right, j, p);

            // Draw the outline of the rectangle
            c.drawLine(right, top, right, bottom, p);
            c.drawLine(left, bottom, right, bottom, p);

            // Draw the "L" markers on each corner
            float size = getResources().getDimensionPixelSize(R.dimen.crop_marker_size);
            // Insetting by the stroke width draws the corner markers just inside the outline
            // instead of on top of it.
            left += p.getStrokeWidth();
            top  += p.getStrokeWidth();
            right -= p.getStrokeWidth();
            bottom -= p.getStrokeWidth();

            c.drawLine(left, top, left + size, top, p);
            c.drawLine(left, top, left, top + size, p);
            c.drawLine(right - size, bottom, right, bottom, p);
            c.drawLine(right, bottom - size, right, bottom, p);
            c.drawLine(right - size, top, right, top, p);
            c.drawLine(right, top, right, top + size, p);
            c.drawLine(left, bottom, left + size, bottom, p);
            c.drawLine(left, bottom - size, left, bottom, p);
        }
    }

    // Get the bounds for layer saving
    public RectF getBounds()
    {
        return new RectF(mRect);
    }

    // Load the bitmaps only when the dimensions of the view are known
    public void loadResources()
    {
        // A zero width or height means layout has not happened yet, and a 0 × 0 bitmap cannot be
        // created.
        if(getWidth() != 0 && getHeight() != 0)
        {
            // ALPHA_8 is enough because the mask only carries coverage, drawn black or cleared by
            // applyBounds.
            mMask = Bitmap.createBitmap((int)getWidth(), (int)getHeight(), Bitmap.Config.ALPHA_8);

            float[] matrix =
            {
                0.3f, 0.59f, 0.11f, 0, 0,
                0.3f, 0.59f, 0.11f, 0, 0,
                0.3f, 0.59f, 0.11f, 0, 0,
                1, 1, 1, 0.3f, 0
            };

            mMaskPaint = new Paint();
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mMaskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
        }
    }

    @Override
    boolean onTouchEvent(MotionEvent e, PointF corner)
    {
        // Get the upper left and lower right corners
        PointF upperLeft = applyBounds(new PointF(mRect.left, mRect.top));
        PointF lowerRight = new PointF(mRect.right, mRect.bottom);

        // Set the threshold for requiring the user to move around within the bounding rectangle
        float threshold = Math.min(getWidth(), getHeight()) / 5;

        // Handle the event
        switch(e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Check if the cursor is close enough to the boundary
                if(corner.x > -threshold && corner.y > -threshold &&
                        corner.x < getWidth() + threshold && corner.y < getHeight() + threshold)
                {
                    double dist[] = new double[4];
                    dist[CropMode.UPPER_LEFT] = Math.sqrt(Math.pow(corner.x - upperLeft.x, 2)
                            + Math.pow(corner.y  - upperLeft.y, 2)); // UL
                    dist[CropMode.UPPER_RIGHT] = Math.sqrt(Math.pow(corner.x - lowerRight.x, 2)
                            + Math.pow(corner.y - upperLeft.y, 2)); // UR
                    dist[CropMode.LOWER_LEFT] = Math.sqrt(Math.pow(corner.x - upperLeft.x, 2)
                            + Math.pow(corner.y - lowerRight.y, 2)); // LL
                    dist[CropMode.LOWER_RIGHT] = Math.sqrt(Math.pow(corner.x - lowerRight.x, 2)
                            + Math.pow(corner.y - lowerRight.y, 2)); // LR

                    // Get the current minimum
                    double min = Math.min(dist[CropMode.UPPER_LEFT],
                            Math.min(dist[CropMode.UPPER_RIGHT],
                                    Math.min(dist[CropMode.LOWER_LEFT],
                                            dist[CropMode.LOWER_RIGHT])));

                    // Example: with a 80 px threshold, a touch 30 px from the upper right corner
                    // picks UPPER_RIGHT; on equal distances the first of UL, UR, LL, LR wins.
                    if(min < threshold)
                    {
                        // Find the corresponding corner and set the crop mode to it
                        if(dist[CropMode.UPPER_LEFT] == min) mCropMode = CropMode.UPPER_LEFT;
                        else if(dist[CropMode.UPPER_RIGHT] == min) mCropMode = CropMode.UPPER_RIGHT;
                        else if(dist[CropMode.LOWER_LEFT] == min) mCropMode = CropMode.LOWER_LEFT;
                        else if(dist[CropMode.LOWER_RIGHT] == min) mCropMode = CropMode.LOWER_RIGHT;
                    }
                    else
                    {
                        // A touch inside the tolerance zone but not near a corner drags the whole
                        // rectangle, starting from this point.
                        mCropMode = CropMode.MOVE;
                        mCropLast = new PointF();
                        mCropLast.x = corner.x;
                        mCropLast.y = corner.y;
                    }
                }
                else
                    mCropMode = CropMode.OUT_OF_BOUNDS;

                break;

            case MotionEvent.ACTION_MOVE:
                if(mCropMode == CropMode.MOVE)
                {
                    float dX = corner.x - mCropLast.x;
                    float dY = corner.y - mCropLast.y;

                    // The delta is cut so no edge passes the view: right 480 in a 500 px view with
                    // dX 30 moves by only 20.
                    if(dX > 0) dX = Math.min(dX, getWidth() - mRect.right);
                    else dX = Math.max(dX, -mRect.left);
                    if(dY > 0) dY = Math.min(dY, getHeight() - mRect.bottom);
                    else dY = Math.max(dY, -mRect.top);

                    mRect.offset(dX, dY);

                    mCropLast.x = corner.x;
                    mCropLast.y = corner.y;
                }
                else
                {
                    float x = corner.x;
                    float y = corner.y;

                    switch(mCropMode)
                    {
                        case CropMode.UPPER_LEFT:
                            // Each corner follows the finger but stops mCropMin short of the
                            // opposite edge: with right 300 and mCropMin 50, x 280 gives left 250.
                            mRect.left = Math.min(mRect.right - mCropMin, x);
                            mRect.top = Math.min(mRect.bottom - mCropMin, y);
                            break;

                        case CropMode.UPPER_RIGHT:
                            mRect.right = Math.max(mRect.left + mCropMin, x);
                            mRect.top = Math.min(mRect.bottom - mCropMin, y);
                            break;

                        case CropMode.LOWER_LEFT:
                            mRect.left = Math.min(mRect.right - mCropMin, x);
                            mRect.bottom = Math.max(mRect.top + mCropMin, y);
                            break;

                        case CropMode.LOWER_RIGHT:
                            mRect.right = Math.max(mRect.left + mCropMin, x);
                            mRect.bottom = Math.max(mRect.top + mCropMin, y);
                            break;
                    }
                }

                // Clamping after every move keeps dragged edges inside the view and refreshes the
                // mask for the new rectangle.
                applyBounds();

                if(mFixedAspect)
                {
                    // The rectangle becomes a square of its shorter side, kept at the top left
                    // corner unless that would reach past the view, in which case it is kept at
                    // the bottom right.
                    float newSize = Math.min(mRect.width(), mRect.height());

                    if(mRect.left + newSize > getWidth() || mRect.top + newSize > getHeight())
                    {
                        mRect.left = mRect.right - newSize;
                        mRect.top = mRect.bottom - newSize;
                    }
                    else
                    {
                        mRect.right = mRect.left + newSize;
                        mRect.bottom = mRect.top + newSize;
                    }

                    // The squared rectangle is clamped again so the mask matches its final shape.
                    applyBounds();
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                applyBounds();
                invalidate();
                break;
        }

        // Every event is consumed, including the ACTION_UP this method does not handle, so the
        // parent sees no touches while cropping.
        return true;
    }

    // Remove the crop view on undo
    boolean removeOnUndo()
    {
        // Undo removes this crop view instead of stepping back through its edits.
        return true;
    }

    // Free the memory used by the view
    public void releaseResources()
    {
        mMask = null;
    }

    // Set the width and height when the view is resized
    void setDimensions(int width, int height)
    {
        super.setDimensions(width, height);

        // Fixed aspect starts as the largest centered square: a 600 × 400 view gives side 400 and
        // rect (100, 0, 500, 400).
        if(mFixedAspect)
        {
            int side = Math.min(width, height);

            // Without fixed aspect the crop covers the whole view.
            mRect = new RectF((width - side) / 2f, (height - side) / 2f,
                    width - (width - side) / 2f, height - (height - side) / 2f);
        }
        else
            mRect = new RectF(0, 0, width, height);
    }

    // Set the fixed aspect boolean to true
    void setFixedAspect()
    {
        mFixedAspect = true;
        // Resets mRect to the centered square, so this needs the view's size to be known and
        // discards any earlier crop.
        setDimensions((int)getWidth(), (int)getHeight());
    }

    // Don't show the zoom controls
    boolean showZoom()
    {
        // Zoom controls are turned off while cropping.
        return false;
    }
}
