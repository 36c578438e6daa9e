/*
 * Lays out a fixed number of photo frames on one canvas and lets touch gestures change what each
 * frame shows. Each frame keeps its own bitmap, a fit matrix that centers the bitmap in the frame,
 * and a user matrix for pinch zoom and panning that is applied after it. Touches reach both
 * gesture detectors and then a down/move/up switch: pinching or double-tapping zooms the touched
 * frame, a single tap opens an image picker for it, and a drag either pans inside the frame or, if
 * it ends over another frame, swaps the two frames' contents. The handlers share mCurrentRect and
 * mDownRect, which ACTION_DOWN sets. Drawing and hit testing read mFullRect and every frame's
 * rect, so these must be set before either runs; setDimensions and setSize both call setRects.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

// Basic touch-interactive view which lets you move around multiple images in layout.
abstract class MultiTouchLayoutView extends MultiTouchChildView {
    /**
     * The whole layout area. draw clips to it, getBounds returns it and checkBoundaries may shrink
     * it.
     */
    RectF mFullRect;
    private final Paint mPaint;
    private final Paint mShadowPaint;
    private final Paint mMaskPaint;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Scratch array for reading and writing matrix values, shared by the scale and double-tap
     * handlers.
     */
    private final float[] mValues = new float[9];
    /**
     * Maps the full rect into the view bounds, centered. It is rebuilt in setDimensions.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Holds one entry per frame, in frame order. getNumberFrames is called here while the
     * superclass part is being built, before any subclass constructor runs, so it must not depend
     * on subclass instance fields.
     */
    private final ArrayList<AttachmentRect> mRects
            = new ArrayList<AttachmentRect>(getNumberFrames());
    /**
     * Once set, later events of the gesture go only to the scale detector. It is cleared only on
     * the next ACTION_DOWN.
     */
    private boolean mScaling;
    private boolean mEndScaling;
    /**
     * Set by the first move over a frame. ACTION_UP swaps frames only when it is set.
     */
    private boolean mDragging;
    /**
     * True while the finger drags over a frame other than the one it started on.
     */
    private boolean mShowShadow;
    private PointF mLastPoint;
    /**
     * Copy of the dragged frame's rect, shifted by each move delta. It places the drag shadow.
     */
    private RectF mDragRect;
    /**
     * mCurrentRect is the frame that is panned or dragged and is cleared when the gesture ends.
     * mDownRect is the frame that tap handlers act on.
     */
    private AttachmentRect mCurrentRect, mDownRect;

    // Holds frames which attachments will be placed in.
    class AttachmentRect {
        private Bitmap bitmap;
        /**
         * Frame position in layout coordinates.
         */
        Rect rect;
        /**
         * Optional outline. When set, it replaces rect for hit testing and clipping.
         */
        Path mask;
        /**
         * Fits the bitmap into the frame, built by setBounds.
         */
        Matrix matrix;
        /**
         * User zoom and pan, applied in bitmap space before matrix.
         */
        Matrix scaleMatrix;
        private Attachment attachment;
        /**
         * Bitmap size, 0 until setBounds runs. fixMatrix does nothing while either value is 0.
         */
        int width, height;
        /**
         * Starts true only for frame 0. A primary frame takes the primary photo in draw, and
         * loadRect does not decode an image for it.
         */
        boolean isPrimary;

        /**
         * Built on first use and never recomputed afterwards.
         */
        private Region hitRegion;

        /**
         * Turns the mask into a region, clipped to the mask's bounds truncated to ints. It returns
         * null when there is no mask, so callers fall back to rect.
         */
        Region getHitRegion() {
            if (mask == null) return null;

            if (hitRegion == null) {
                RectF rect = new RectF();
                mask.computeBounds(rect, true);
                hitRegion = new Region();
                hitRegion.setPath(mask, new Region(
                        (int) rect.left, (int) rect.top, (int)rect.right, (int)rect.bottom));
            }
            return hitRegion;
        }

        /**
         * Copies only the content: bitmap, attachment, both matrices by reference, size and
         * primary flag. rect, mask and hitRegion stay put, so a swap moves images between fixed
         * frames.
         */
        void setValues(AttachmentRect rect) {
            attachment = rect.attachment;
            bitmap = rect.bitmap;
            matrix = rect.matrix;
            scaleMatrix = rect.scaleMatrix;
            width = rect.width;
            height = rect.height;
            isPrimary = rect.isPrimary;
        }

        /**
         * Copies content the same way and leaves rect and mask null. It is only used as a
         * temporary holder during a swap.
         */
        AttachmentRect(AttachmentRect rect) {
            attachment = rect.attachment;
            bitmap = rect.bitmap;
            matrix = rect.matrix;
            scaleMatrix = rect.scaleMatrix;
            width = rect.width;
            height = rect.height;
            isPrimary = rect.isPrimary;
        }

        AttachmentRect() {
            matrix = new Matrix();
            scaleMatrix = new Matrix();
        }
    }

    // Validate scale matrix so that it doesn't allow a bound below the width/height of the image.
    private void fixMatrix(AttachmentRect attachmentRect) {
        if (attachmentRect.width == 0 || attachmentRect.height == 0) return;
        // Maps the bitmap's own rect through the user matrix to find where the zoomed content
        // lies. Example: width 100, scale 2, then shift +30 gives left 30, right 230. Left is
        // above 0, so it is shifted back by -30 to close the gap at the left edge.
        RectF rect = new RectF(0, 0, attachmentRect.width, attachmentRect.height);
        attachmentRect.scaleMatrix.mapRect(rect);
        if (rect.right < attachmentRect.width) {
            attachmentRect.scaleMatrix.postTranslate(attachmentRect.width - rect.right, 0);
        } else if (rect.left > 0) {
            attachmentRect.scaleMatrix.postTranslate(-rect.left, 0);
        }

        if (rect.bottom < attachmentRect.height) {
            attachmentRect.scaleMatrix.postTranslate(0, attachmentRect.height - rect.bottom);
        } else if (rect.top > 0) {
            attachmentRect.scaleMatrix.postTranslate(0, -rect.top);
        }
    }

    // Get an AttachmentRect for current touch point.
    private AttachmentRect getCurrentAttachmentRect(PointF point) {
        // Scans from the last frame so that later frames, which are drawn on top, win where frames
        // overlap. Coordinates are truncated to ints.
        for (int i = mRects.size() - 1; i >= 0; i--) {
            AttachmentRect mRect = mRects.get(i);
            if (mRect.getHitRegion() != null) {
                if (mRect.getHitRegion().contains((int) point.x, (int) point.y)) {
                    return mRect;
                }
            } else if (mRect.rect.contains((int) point.x, (int) point.y)) {
                return mRect;
            }
        }
        return null;
    }

    // Load the attachment image into the given rect.
    private void loadRect(AttachmentRect attachmentRect) {
        // With an attachment, the image is decoded at the frame's size, except for a primary
        // frame, which keeps its current bitmap. Then it is refitted. On an IOException a toast is
        // shown and the bitmap is left unchanged.
        if (attachmentRect.attachment != null) {
            Options options = new Options(attachmentRect.rect.width(), attachmentRect.rect.height());
            options.rotation = attachmentRect.attachment.getOrientation();
            try {
                if (!attachmentRect.isPrimary) {
                    attachmentRect.bitmap = BitmapRepository.get().decodeAttachment(getContext(),
                            attachmentRect.attachment, options);
                }
                setBounds(attachmentRect, attachmentRect.bitmap);
            } catch (IOException e) {
                Toast.makeText(getContext(), R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
            }
        } else if (attachmentRect.bitmap != null) {
            setBounds(attachmentRect, attachmentRect.bitmap);
        }
    }

    /**
     * Decodes at the whole view's size, allowing a smaller result, unlike loadRect. The frame must
     * already have an attachment.
     */
    private void setAttachment(AttachmentRect attachmentRect) {
        Options options = new Options((int) getWidth(), (int) getHeight());
        options.allowSmaller = true;
        options.rotation = attachmentRect.attachment.getOrientation();
        try {
            attachmentRect.bitmap = BitmapRepository.get().decodeAttachment(getContext(), attachmentRect.attachment, options);
            setBounds(attachmentRect, attachmentRect.bitmap);
            invalidate();
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
        }
    }

    // Set matrix such that attachment will fit inside the frame it is in and touch updates will work.
    private void setBounds(AttachmentRect attachmentRect, Bitmap bitmap) {
        // A null bitmap leaves both matrices untouched.
        if (bitmap == null) return;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        attachmentRect.matrix.reset();

        attachmentRect.width = width;
        attachmentRect.height = height;

        RectF fullRect = new RectF(0, 0, width, height);
        RectF rect = new RectF(0, 0, attachmentRect.rect.width(), attachmentRect.rect.height());
        // CENTER scales uniformly so the whole bitmap fits and centers it. Example: a 400x200
        // bitmap in a 100x100 frame gets scale 0.25, becomes 100x50, and is offset down by 25.
        // scaleMatrix is not reset, so the user's zoom carries over.
        attachmentRect.matrix.setRectToRect(fullRect, rect, Matrix.ScaleToFit.CENTER);
    }

    // Shrink the full rect so it stays within the maximum image size.
    void checkBoundaries() {
        int width = (int) mFullRect.width();
        int height = (int) mFullRect.height();
        // A full rect larger than the maximum image size is scaled down to fit it. For 5184x3888
        // the scale is 0.5 and the full rect becomes 2592x1944.
        float scale = BitmapRepository.getScale(
                BitmapRepository.MAX_IMAGE_WIDTH, BitmapRepository.MAX_IMAGE_HEIGHT,
                width, height);
        if (scale < 1) {
            mFullRect = new RectF(0, 0, (int) (width * scale), (int) (height * scale));
        }
    }

    MultiTouchLayoutView(MultiTouchView parent) {
        super(parent);
        // Frame 0 starts as primary and shows the primary photo until another image replaces it.
        for (int i = 0; i < getNumberFrames(); i++) {
            AttachmentRect attachmentRect = new AttachmentRect();
            if (i == 0) attachmentRect.isPrimary = true;
            mRects.add(attachmentRect);
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The drag shadow is drawn at roughly half opacity.
        mShadowPaint.setAlpha(125);
        mMaskPaint = new Paint();
        // The stroke is centered on the mask path, and draw has already clipped to the mask, so
        // only the inner half shows. Doubling the stroke makes the visible border getSize() thick.
        mMaskPaint.setStrokeWidth(getSize() * 2);
        mMaskPaint.setStyle(Paint.Style.STROKE);
        mMaskPaint.setColor(getColor());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScaling = true;
                mDragging = false;
                mShowShadow = false;
                if (mCurrentRect != null) {
                    // Scales around the pinch focus point.
                    mCurrentRect.scaleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    mCurrentRect.scaleMatrix.getValues(mValues);
                    // Clamps each axis to at least 1 so the image cannot zoom out past its fitted
                    // size. setValues keeps the translation, and fixMatrix then pulls any exposed
                    // edge back.
                    if (mValues[Matrix.MSCALE_X] < 1) {
                        mValues[Matrix.MSCALE_X] = 1;
                        mCurrentRect.scaleMatrix.setValues(mValues);
                    }
                    if (mValues[Matrix.MSCALE_Y] < 1) {
                        mValues[Matrix.MSCALE_Y] = 1;
                        mCurrentRect.scaleMatrix.setValues(mValues);
                    }

                    fixMatrix(mCurrentRect);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Entering scale mode cancels dragging and the shadow. onTouchEvent then sends
                // events only to this detector.
                mScaling = true;
                mDragging = false;
                mShowShadow = false;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // mScaling stays true here, so the gesture's remaining events still go only to the
                // scale detector until the next ACTION_DOWN.
                mEndScaling = false;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDownRect == null) return true;

                // Toggles between 1x and 2x by writing the scale values directly, keeping the
                // translation. Any scale other than exactly 1, such as 1.5 after a pinch, resets
                // to 1.
                mDownRect.scaleMatrix.getValues(mValues);
                if (mValues[Matrix.MSCALE_X] == 1) {
                    mValues[Matrix.MSCALE_X] = 2;
                    mValues[Matrix.MSCALE_Y] = 2;
                } else {
                    mValues[Matrix.MSCALE_X] = 1;
                    mValues[Matrix.MSCALE_Y] = 1;
                }
                mDownRect.scaleMatrix.setValues(mValues);
                invalidate();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true keeps the detector tracking the gesture so that taps and double
                // taps are recognized.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mDownRect == null) return false;
                // The listener reads mDownRect when the selection arrives, not when the tap
                // happened. Clearing isPrimary makes later loadRect calls decode the chosen image.
                getParent().selectImage(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {
                    @Override
                    public void onAttachmentSelected(Attachment attachment, View view) {
                        mDownRect.attachment = attachment;
                        mDownRect.isPrimary = false;
                        setAttachment(mDownRect);
                        mDownRect = null;
                    }
                });
                return true;
            }
        });

        Preferences p = new Preferences(getContext());
        // Stored preferences override the defaults. setSize also rebuilds the frames.
        setColor(p.getLayoutColor());
        setSize(p.getLayoutFrameSize());
    }

    // Draw layout, using clip rects to draw frames.
    @Override
    void draw(Canvas canvas, Bitmap primaryPhoto) {
        int count = canvas.save();
        canvas.clipRect(mFullRect);
        // Fills the whole layout with the frame color. Areas outside the frames show as borders.
        canvas.drawColor(getColor());
        for (AttachmentRect attachmentRect : mRects) {
            int frameCount = canvas.save();

            // A primary frame with no bitmap takes the primary photo lazily and fits it.
            if (attachmentRect.bitmap == null && attachmentRect.isPrimary) {
                attachmentRect.bitmap = primaryPhoto;
                setBounds(attachmentRect, primaryPhoto);
            }

            RectF rect = new RectF(attachmentRect.rect);
            if (attachmentRect.mask != null) {
                // Mask frames clip to the path and fill the clip with the frame color. The visible
                // border comes from the stroke drawn afterwards.
                canvas.clipPath(attachmentRect.mask, Region.Op.INTERSECT);
                Paint paint = new Paint();
                paint.setStrokeWidth(getSize());
                paint.setColor(getColor());
                canvas.drawPaint(paint);
            } else {
                canvas.clipRect(rect, Region.Op.INTERSECT);
                canvas.drawColor(getColor());
                // Rect frames draw the frame color, then clip to a rect inset by the border size.
                // Example: frame 0..100 with size 4 leaves 4..96 for the image.
                rect.inset(getSize(), getSize());
                canvas.clipRect(rect, Region.Op.INTERSECT);
            }
            // Light gray background shows wherever the bitmap does not cover the frame.
            canvas.drawColor(Color.LTGRAY);
            if (attachmentRect.bitmap != null) {
                canvas.save();
                // Moves to the frame origin, then applies the fit matrix, then the user zoom.
                canvas.translate(attachmentRect.rect.left, attachmentRect.rect.top);
                canvas.concat(attachmentRect.matrix);
                canvas.concat(attachmentRect.scaleMatrix);
                canvas.drawBitmap(attachmentRect.bitmap, 0, 0, mPaint);
                canvas.restore();
            }

            if (attachmentRect.mask != null) {
                canvas.drawPath(attachmentRect.mask, mMaskPaint);
            }

            canvas.restoreToCount(frameCount);
        }

        // The shadow is drawn at the dragged position with only the fit matrix, without zoom. It
        // is clipped to the full rect, not to any frame.
        if (mShowShadow && mCurrentRect != null && mCurrentRect.bitmap != null) {
            canvas.save();
            canvas.translate(mDragRect.left, mDragRect.top);
            canvas.concat(mCurrentRect.matrix);
            canvas.drawBitmap(mCurrentRect.bitmap, 0, 0, mShadowPaint);
            canvas.restore();
        }

        canvas.restoreToCount(count);
    }

    @Override
    public RectF getBounds() {
        return mFullRect;
    }

    @Override
    public boolean requireNewSizeAtCreate() {
        return true;
    }

    @Override
    public boolean shouldClip() {
        return false;
    }

    AttachmentRect getRect(int index) {
        return mRects.get(index);
    }

    ArrayList<AttachmentRect> getRects() {
        // Returns the live list, so changes made by callers affect the layout directly.
        return mRects;
    }

    @Override
    public void loadResources() {
        // Refits or re-decodes every frame, for example after releaseResources.
        for (AttachmentRect attachmentRect : mRects) {
            loadRect(attachmentRect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PointF point) {
        // A new gesture starts outside scale mode.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScaling = false;
            mEndScaling = false;
        } else if (mEndScaling) {
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_UP) {
                mEndScaling = false;
            }
            // While scaling, events skip the gesture detector and the drag logic so that a pinch
            // cannot turn into a pan or a swap.
            return mScaleDetector.onTouchEvent(event);
        } else if (mScaling) {
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_UP) {
                mEndScaling = false;
            }
            return mScaleDetector.onTouchEvent(event);
        }

        // In normal mode both detectors see every event before the drag logic runs.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                AttachmentRect attachmentRect = getCurrentAttachmentRect(point);
                // A touch outside every frame is reported as not handled.
                if (attachmentRect == null) return false;
                mDownRect = attachmentRect;
                mCurrentRect = attachmentRect;
                mLastPoint = point;
                mDragRect = new RectF(mCurrentRect.rect);
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrentRect = null;
                mDragging = false;
                mScaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragRect != null && mLastPoint != null) {
                    // Moves the shadow rect by the finger's delta on every move.
                    mDragRect.offset(point.x - mLastPoint.x,
                            point.y - mLastPoint.y);
                }
                if (mCurrentRect != null) {
                    mDragging = true;
                    AttachmentRect newAttachmentRect = getCurrentAttachmentRect(point);
                    // Still inside the starting frame, the image pans by the delta, kept
                    // edge-covered by fixMatrix. Over another frame the shadow is shown, and
                    // outside all frames it is hidden.
                    if (newAttachmentRect == mCurrentRect) {
                        mShowShadow = false;
                        mCurrentRect.scaleMatrix.postTranslate(point.x - mLastPoint.x, point.y - mLastPoint.y);
                        fixMatrix(mCurrentRect);
                        mLastPoint = point;
                        invalidate();
                        return true;
                    }
                    mLastPoint = point;
                    if (newAttachmentRect != null) {
                        mShowShadow = true;
                        invalidate();
                        return true;
                    } else {
                        mShowShadow = false;
                        invalidate();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Swap places of attachment rects
                try {
                    attachmentRect = getCurrentAttachmentRect(point);
                    // Swapping needs a drag and an end point on a frame. A plain tap falls through
                    // to return true.
                    if (!mDragging || attachmentRect == null) break;

                    if (mCurrentRect != null && attachmentRect != mCurrentRect) {
                        // Keeps the target's contents in a temporary holder, exchanges the
                        // contents, then refits each bitmap, since its matrices now belong to a
                        // frame of a different size.
                        AttachmentRect tempRect = new AttachmentRect(attachmentRect);
                        attachmentRect.setValues(mCurrentRect);
                        mCurrentRect.setValues(tempRect);
                        setBounds(attachmentRect, attachmentRect.bitmap);
                        setBounds(mCurrentRect, mCurrentRect.bitmap);
                        mCurrentRect = null;
                        invalidate();
                    }
                    return true;
                } finally {
                    mDragging = false;
                    mCurrentRect = null;
                    mShowShadow = false;
                }

        }
        return true;
    }

    @Override
    public void releaseResources() {
        for (AttachmentRect attachmentRect : mRects) {
            // Drops the bitmap references. Primary frames pick up the photo again in draw, and
            // other frames need loadResources.
            attachmentRect.bitmap = null;
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // mMaskPaint is assigned only in this class's constructor, after super(parent) has run, so
        // it is checked for null.
        if (mMaskPaint != null) {
            mMaskPaint.setColor(color);
        }
        invalidate();
    }

    @Override
    public void setDimensions(int width, int height) {
        super.setDimensions(width, height);
        // The border is 2% of the shorter side. Example: 1080x1920 gives 21.6, truncated to 21.
        setSize((int) (Math.min(width, height) * 0.02f));
        mMatrix.reset();
        setRects();
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        // Built after setRects, which runs here and inside setSize, so it uses the current full
        // rect.
        mMatrix.setRectToRect(mFullRect, bounds, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Number of frames. mRects is filled once, so this count is fixed for the object's lifetime.
     */
    abstract int getNumberFrames();

    /**
     * Called from setDimensions and setSize whenever the view size or the border size changes.
     */
    abstract void setRects();

    @Override
    public void setSize(int size) {
        super.setSize(size);
        setRects();
        // The stroke is doubled for the same reason as in the constructor: only the inner half
        // shows inside the mask clip.
        mMaskPaint.setStrokeWidth(size * 2);
        invalidate();
    }

    @Override
    boolean showZoom() {
        return false;
    }

    @Override
    public boolean shouldDrawAncestors() {
        return false;
    }
}
