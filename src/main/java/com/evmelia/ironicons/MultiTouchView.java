/*
 * Shows an image being edited as a stack of layers, and lets the user pan, pinch-zoom,
 * double-tap-zoom and fling over it while the top child view of the current layer receives edit
 * touches. Only the last layer is drawn. mMatrix fits that layer into the padded view,
 * mScaleMatrix applies the user's zoom and pan on top, and fixMatrix clamps the pan after every
 * change; mCombinedMatrix, their product, maps layer pixels to the screen. Each frame the current
 * layer is rendered into view-sized buffer bitmaps, which also feed the magnifier loupe and the
 * eye-dropper. Edits are recorded as history items that undo replays newest first, and a bitmap
 * must be set before children are added.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

@SuppressWarnings("SpellCheckingInspection")
public class MultiTouchView extends View {

    /**
     * Every constructor ends in init, so the detectors, matrices and paints exist before the first
     * touch or draw.
     */
    public MultiTouchView(Context context) {
        super(context);
        init();
    }

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiTouchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * One undo step: the child it belongs to (null for a layer addition), the action to reverse,
     * and the layer that held the child when the step was recorded, so undo can take the child out
     * of that layer even after newer layers are pushed.
     */
    private class HistoryItem {
        MultiTouchChildView childView;
        UndoableRedoable item;
        Layer layer;

        HistoryItem(MultiTouchChildView childView,
                    UndoableRedoable item,
                    Layer layer) {
            this.childView = childView;
            this.item = item;
            this.layer = layer;
        }
    }

    /**
     * Position of the panning pointer in the previous event, in view coordinates; each move
     * translates by the difference.
     */
    private float mLastX;
    private float mLastY;

    private Paint mAntiAliasPaint;
    private Paint mZoomPaint;
    private float mZoomStrokeWidth;
    /**
     * View-sized ARGB buffers. mLayerBufferBitmap receives the current layer drawn through
     * mMatrix, and mBufferBitmap receives that buffer drawn with the layer's paint. mBufferBitmap
     * is then shown through mScaleMatrix, sampled by the eye-dropper and magnified by the loupe;
     * both are recreated on each non-zero size change.
     */
    private Bitmap mBufferBitmap;
    private Bitmap mLayerBufferBitmap;
    private boolean mDrawTool;

    private int mViewWidth;
    private int mViewHeight;

    private State mState;
    /**
     * mMatrix fits the current layer into the view minus mPadding on each side, keeping aspect
     * ratio and centring. mScaleMatrix is the user's zoom and pan in view coordinates and starts
     * as identity. mCombinedMatrix is mMatrix followed by mScaleMatrix, rebuilt whenever
     * mScaleMatrix is clamped or flung.
     */
    private Matrix mMatrix;
    private Matrix mScaleMatrix;
    private Matrix mCombinedMatrix;

    /**
     * Layers in push order; the last one is the current layer, the only one drawn, touched or
     * exported.
     */
    private ArrayList<Layer> mLayers;

    /**
     * NONE allows panning, child touches and new flings; ZOOM lasts from pinch start until shortly
     * after it ends; FLING is set while a FlingRunnable runs; ANIMATE_ZOOM covers a double-tap
     * animation, during which other touches are ignored.
     */
    private enum State {
        NONE, ZOOM, FLING, ANIMATE_ZOOM
    }

    private int mBackgroundColor;
    private RectF mZoomDstRect;
    /**
     * mCheckerRect is one checkerboard cell and mCheckerClipRect is the layer's area after
     * mMatrix; the board is drawn only inside that area once mScaleMatrix is applied.
     */
    private RectF mCheckerRect;
    private Paint mCheckerPaint;
    private RectF mCheckerClipRect;
    /**
     * Maps the loupe's source square onto mZoomDstRect, both in buffer coordinates.
     */
    private Matrix mZoomMatrix;

    /**
     * Undo stack, newest last; only undo removes items from it.
     */
    private ArrayList<HistoryItem> mHistory;
    private FragmentImageEditor mParentFragment;

    /**
     * addChild drops the oldest children, starting from the first layer, while the total across
     * layers exceeds this.
     */
    private static final int MAX_CHILDREN = 5;
    /**
     * A pinch may go as far as 0.65 or MAX_SCALE + 1 in scaleImage, but onScaleEnd animates the
     * scale back into the range 1 to MAX_SCALE.
     */
    private static final float MAX_SCALE = 30f;
    /**
     * Shared scratch array; every getValues call overwrites it, so a value must be read right
     * after the matrix it came from.
     */
    private float[] mMatrixValues;
    private FlingRunnable mFling;
    private int mPadding;
    private boolean mShowZoom;
    /**
     * Chosen on ACTION_DOWN only, so the loupe stays on one side of the finger for the whole drag.
     */
    private boolean mZoomLeft;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private ProgressDialog mProgressDialog;
    /**
     * Set once a second finger lands. While it is set, touches go to the pinch detector and a pan
     * and never to the child, until the gesture ends.
     */
    private boolean mDoubleTouch;
    private boolean mCropMode = false;
    private EyeDropperListener mColorListener;

    /**
     * Arms the eye-dropper: the next drag reports colours from the screen buffer to listener, and
     * lifting the finger ends it and disarms it.
     */
    void useEyeDropper(EyeDropperListener listener) {
        mColorListener = listener;
    }

    /**
     * Builds the gesture detectors, whose callbacks drive scaleImage and the fling runner, then
     * the matrices and paints those callbacks use.
     */
    private void init() {
        mLayers = new ArrayList<>();
        setState(State.NONE);

        mPadding = getResources().getDimensionPixelSize(R.dimen.multitouch_view_padding);

        mCheckerPaint = new Paint();
        mCheckerPaint.setColor(Color.WHITE);
        mCheckerPaint.setStyle(Paint.Style.FILL);

        mAntiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setState(State.ZOOM);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Reads the scale the pinch reached. Pinching allows 0.65 to 31, so a result below
                // 1 or above 30 is animated back to the nearest limit.
                mScaleMatrix.getValues(mMatrixValues);
                float curScale = mMatrixValues[Matrix.MSCALE_X];

                final float finalScale = Math.max(1.0f, Math.min(MAX_SCALE, curScale));
                if (finalScale != curScale) {

                    ValueAnimator animator = ValueAnimator.ofFloat(curScale, finalScale);
                    // Each frame re-reads the live scale and asks scaleImage for the ratio that
                    // moves it the animated fraction of the remaining gap toward finalScale. For
                    // example, at scale 0.8 with fraction 0.25 the target is 0.85, a ratio of
                    // 1.0625. The overshoot interpolator lets the fraction pass 1 briefly, so the
                    // scale goes past the limit before settling.
                    animator.addUpdateListener(valueAnimator -> {
                        mScaleMatrix.getValues(mMatrixValues);
                        float startScale = mMatrixValues[Matrix.MSCALE_X];
                        float scale = finalScale - startScale;
                        float curr = valueAnimator.getAnimatedFraction();
                        scaleImage((startScale + scale * curr) / startScale, detector.getFocusX(), detector.getFocusY());
                    });
                    animator.setDuration(300);
                    animator.setInterpolator(new OvershootInterpolator(2));
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setState(State.NONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled animation can stop off the limit, so the pan is clamped
                            // again here.
                            setState(State.NONE);
                            fixMatrix();
                            invalidate();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animator.start();

                } else {
                    // For 200 ms after an in-range pinch the state stays ZOOM, so moves in that
                    // window neither pan nor reach the child.
                    MultiTouchView.this.postDelayed(() -> setState(State.NONE), 200);
                }
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap is ignored during a pinch or a fling.
                if (mState != State.NONE && mState != State.ANIMATE_ZOOM) {
                    return false;
                }
                setState(State.ANIMATE_ZOOM);

                mScaleMatrix.getValues(mMatrixValues);
                float startScale = mMatrixValues[Matrix.MSCALE_X];
                // Toggles: at exactly scale 1 it zooms to 2, and at any other scale it returns to
                // 1.
                final float endScale = startScale == 1 ? startScale * 2 : 1;

                mScaleMatrix.getValues(mMatrixValues);
                // The tap is mapped back through both matrices, and the resulting layer pixel is
                // used as the scaling centre.
                final PointF focusPoint = transformTouchToPoint(e);

                ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);
                animator.setInterpolator(new OvershootInterpolator(2));
                // Same stepping as the pinch settle: curScale + (endScale - curScale) × fraction,
                // divided by curScale. Going from 1 toward 2 at fraction 0.5 gives a ratio of 1.5.
                animator.addUpdateListener(valueAnimator -> {
                    mScaleMatrix.getValues(mMatrixValues);
                    float curScale = mMatrixValues[Matrix.MSCALE_X];
                    float scale = endScale - curScale;
                    float curr = valueAnimator.getAnimatedFraction();
                    scaleImage((curScale + scale * curr) / mMatrixValues[Matrix.MSCALE_X], focusPoint.x, focusPoint.y);
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setState(State.NONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        setState(State.NONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.setDuration(600);
                animator.start();

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A new fling replaces a running one; flings are not started during a pinch or a
                // double-tap zoom.
                if (mState == State.NONE || mState == State.FLING) {
                    if (mFling != null) {
                        mFling.cancelFling();
                    }
                    mFling = new FlingRunnable((int) velocityX, (int) velocityY);
                    MultiTouchView.this.postOnAnimation(mFling);
                }
                return true;
            }
        });

        mMatrix = new Matrix();
        mScaleMatrix = new Matrix();
        mCombinedMatrix = new Matrix();

        mMatrixValues = new float[9];

        mBackgroundColor = getResources().getColor(R.color.light_gray);

        mZoomPaint = new Paint();
        mZoomPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.crop_grid_width));
        mZoomPaint.setColor(Color.BLACK);
        mZoomPaint.setStyle(Paint.Style.STROKE);
        mZoomStrokeWidth = getResources().getDimensionPixelOffset(R.dimen.crop_grid_width);
        mZoomMatrix = new Matrix();

        mHistory = new ArrayList<>();
    }

    private void setState(State state) {
        this.mState = state;
    }

    /**
     * Animates the pan of mScaleMatrix with an OverScroller, bounded by the limits fixMatrix
     * enforces plus a small overscroll, and reposts itself each animation frame until the scroller
     * finishes.
     */
    private class FlingRunnable implements Runnable {

        OverScroller scroller;

        FlingRunnable(int velocityX, int velocityY) {
            setState(State.FLING);
            scroller = new OverScroller(getContext());

            int drawableWidth = getCurrentWidth();
            int drawableHeight = getCurrentHeight();

            RectF rect = new RectF(0, 0, drawableWidth, drawableHeight);
            mMatrix.mapRect(rect);

            RectF matrixRect = new RectF(rect);
            mScaleMatrix.mapRect(matrixRect);

            float imageWidth = matrixRect.width();
            float imageHeight = matrixRect.height();

            // Same formulas as fixMatrix: imageWidth is the layer's on-screen width, and the
            // allowed translation runs from maxTransitionX - imageWidth + mViewWidth up to
            // maxTransitionX. An image narrower than the view gets a single centred position.
            float viewToContentWidth = mViewWidth * mMatrixValues[Matrix.MSCALE_X];
            float viewToContentHeight = mViewHeight * mMatrixValues[Matrix.MSCALE_Y];

            mScaleMatrix.getValues(mMatrixValues);

            float startX = mMatrixValues[Matrix.MTRANS_X];
            float startY = mMatrixValues[Matrix.MTRANS_Y];

            int minX, maxX, minY, maxY;

            if (imageWidth > mViewWidth) {
                float maxTransitionX = (imageWidth - viewToContentWidth) * 0.5f;
                minX = (int) (maxTransitionX - imageWidth + mViewWidth);
                maxX = (int) maxTransitionX;

            } else {
                minX = (int) (mViewWidth * (mMatrixValues[Matrix.MSCALE_X] - 1) * -0.5f);
                maxX = minX;
            }

            int minY0 = (int) (mViewHeight * (mMatrixValues[Matrix.MSCALE_Y] - 1) * -0.5f);

            if (imageHeight > mViewHeight) {
                float maxTransitionY = (imageHeight - viewToContentHeight) * 0.5f;
                minY = (int) (maxTransitionY - imageHeight + mViewHeight);
                maxY = (int) maxTransitionY;
            } else {
                minY = minY0;
                maxY = minY0;
            }

            mScaleMatrix.getValues(mMatrixValues);

            // Overscroll grows with zoom: a layer 3000 px wide at scale 1 may overshoot by 3000 /
            // 30 = 100 px.
            int maxOverScrollX = (int) (drawableWidth * mMatrixValues[Matrix.MSCALE_X] / MAX_SCALE);
            int maxOverScrollY = (int) (drawableHeight * mMatrixValues[Matrix.MSCALE_X] / MAX_SCALE);
            scroller.fling((int) startX, (int) startY, velocityX, velocityY, minX, maxX, minY, maxY, maxOverScrollX, maxOverScrollY);

        }

        void cancelFling() {
            if (scroller != null) {
                scroller.forceFinished(true);
                setState(State.NONE);
            }
        }

        @Override
        public void run() {
            // Once the scroller is done, the runner stops reposting, returns the state to NONE and
            // clamps any overscroll back inside bounds; a scroller force-finished by cancelFling
            // also ends here.
            if (scroller.isFinished()) {
                scroller = null;
                setState(State.NONE);
                fixMatrix();
                return;
            }

            if (scroller.computeScrollOffset()) {
                mScaleMatrix.getValues(mMatrixValues);
                // Only the translation is replaced and the scale stays. mCombinedMatrix is rebuilt
                // so that child controls follow the pan.
                mMatrixValues[Matrix.MTRANS_X] = scroller.getCurrX();
                mMatrixValues[Matrix.MTRANS_Y] = scroller.getCurrY();
                mScaleMatrix.setValues(mMatrixValues);
                mCombinedMatrix.reset();
                mCombinedMatrix.postConcat(mMatrix);
                mCombinedMatrix.postConcat(mScaleMatrix);
                invalidate();

                ViewCompat.postOnAnimation(MultiTouchView.this, this);
            }
        }
    }

    /**
     * Renders only the current layer through mMatrix into the cleared layer buffer, then
     * composites that buffer into drawCanvas with the layer's paint, so the paint applies to the
     * layer as a whole.
     */
    private void drawBuffer(Canvas drawCanvas) {
        Canvas canvas = new Canvas(mLayerBufferBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.setMatrix(mMatrix);

        Layer top = getCurrentLayer();
        if (top != null) {
            top.dispatchDraw(canvas);
        }
        drawCanvas.drawBitmap(mLayerBufferBitmap, 0, 0, top != null ? top.getPaint() : null);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Zero sizes are skipped, so Bitmap.createBitmap is never called with a zero dimension.
        if (w == 0 || h == 0) {
            return;
        }

        mViewWidth = w;
        mViewHeight = h;

        // Old buffers are recycled before new ones of the new size are made.
        if (mBufferBitmap != null) {
            mBufferBitmap.recycle();
            mBufferBitmap = null;
        }

        if (mLayerBufferBitmap != null) {
            mLayerBufferBitmap.recycle();
            mLayerBufferBitmap = null;
        }

        mBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mLayerBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        if (getCurrentLayer() == null) {
            return;
        }
        int drawableWidth = getCurrentWidth();
        int drawableHeight = getCurrentHeight();

        if (drawableWidth == 0 || drawableHeight == 0) {
            return;
        }

        RectF rect1 = new RectF(0, 0, drawableWidth, drawableHeight);
        RectF rect2 = new RectF(mPadding, mPadding, mViewWidth - mPadding, mViewHeight - mPadding);
        mMatrix.reset();
        mMatrix.setRectToRect(rect1, rect2, Matrix.ScaleToFit.CENTER);

        // mCombinedMatrix still holds the old fit and zoom, so inverting it maps the old padded
        // view back to layer pixels. That visible region is clamped to the layer and mapped
        // through the new mMatrix; it then becomes the source that mScaleMatrix stretches over the
        // new padded view, keeping the same part of the image in sight after a resize.
        Matrix inverse = new Matrix();
        mCombinedMatrix.invert(inverse);

        RectF tempRect1 = new RectF(mPadding, mPadding, oldWidth - mPadding, oldHeight - mPadding);
        inverse.mapRect(tempRect1);
        tempRect1.left = Math.max(0, tempRect1.left);
        tempRect1.top = Math.max(0, tempRect1.top);
        tempRect1.right = Math.min(drawableWidth, tempRect1.right);
        tempRect1.bottom = Math.min(drawableHeight, tempRect1.bottom);
        mMatrix.mapRect(tempRect1);

        RectF tempRect2 = new RectF(mPadding, mPadding, w - mPadding, h - mPadding);
        mScaleMatrix.setRectToRect(tempRect1, tempRect2, Matrix.ScaleToFit.CENTER);
        fixMatrix();

        mCheckerClipRect = new RectF(0, 0, drawableWidth, drawableHeight);
        mMatrix.mapRect(mCheckerClipRect);

    }

    /**
     * Fits the current layer afresh and resets the zoom to identity; does nothing until the layer
     * has a size.
     */
    private void setInitialScale() {
        Layer currentLayer = getCurrentLayer();
        if (currentLayer == null
                || currentLayer.getWidth() == 0
                || currentLayer.getHeight() == 0) {
            return;
        }

        mCheckerClipRect = new RectF(0, 0, currentLayer.getWidth(), currentLayer.getHeight());
        // Cells are one twentieth of the layer's pixel size but are drawn in unscaled view
        // coordinates, so a layer 2000 px wide gives cells 100 px wide on screen.
        mCheckerRect = new RectF(0, 0, currentLayer.getWidth() / 20f, currentLayer.getHeight() / 20f);
        RectF rect1 = new RectF(0, 0, currentLayer.getWidth(), currentLayer.getHeight());
        RectF rect2 = new RectF(mPadding, mPadding, mViewWidth - mPadding, mViewHeight - mPadding);

        mMatrix.reset();
        mMatrix.setRectToRect(rect1, rect2, Matrix.ScaleToFit.CENTER);

        float mvalues[] = new float[9];
        mMatrix.getValues(mvalues);

        mScaleMatrix.reset();
        mCombinedMatrix.reset();
        mCombinedMatrix.postConcat(mMatrix);
        mCombinedMatrix.postConcat(mScaleMatrix);
        mMatrix.mapRect(mCheckerClipRect);
    }


    /**
     * Positions the loupe for this touch in buffer coordinates. The touch is mapped back through
     * mScaleMatrix, and width is 40% of the view width divided by the zoom, so the loupe always
     * covers 40% of the view on screen.
     */
    private void setZoomRect(MotionEvent event) {
        float points[] = new float[2];
        points[0] = event.getX();
        points[1] = event.getY();
        Matrix invert = new Matrix();
        mScaleMatrix.invert(invert);
        invert.mapPoints(points);

        int currentX = (int) points[0];
        int currentY = (int) points[1];

        float mvalues[] = new float[9];
        mScaleMatrix.getValues(mvalues);
        float width = mViewWidth * 0.4f / mvalues[Matrix.MSCALE_X];

        // The source is a square half the loupe's width, centred on the touch, so the loupe
        // magnifies twice. At view width 1000 and scale 2, width is 200, the source is 100 buffer
        // pixels and the destination 200.
        RectF srcRect = new RectF(
                currentX - width / 4,
                currentY - width / 4,
                (currentX - width / 4) + width / 2,
                (currentY - width / 4) + width / 2);

        RectF matRect = new RectF(0, 0, mViewWidth, mViewHeight);
        invert.mapRect(matRect);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The loupe goes right of the finger when a full width fits before the view's right
            // edge, otherwise left; it is always vertically centred on the finger.
            mZoomLeft = currentX < matRect.right - width;
        }

        int left = mZoomLeft ? currentX : (int) (currentX - width);
        float top = currentY - width / 2;

        mZoomDstRect = new RectF(
                left,
                top,
                left + width,
                top + width);

        mScaleMatrix.getValues(mMatrixValues);
        float scale = mMatrixValues[Matrix.MSCALE_X];

        // The loupe is drawn under mScaleMatrix, so the stroke is divided by the zoom to keep the
        // same width on screen.
        mZoomPaint.setStrokeWidth(mZoomStrokeWidth / scale);

        mZoomMatrix.reset();
        mZoomMatrix.setRectToRect(srcRect, mZoomDstRect, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Handles extra pointers first, then the two-finger pan and pinch, then the eye-dropper, then
     * the top child, and lastly double tap, fling and one-finger pan; each stage that consumes the
     * event returns.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mDoubleTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Index of the finger being lifted. Panning continues from the first other
                // pointer's position so the image does not jump.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (i != pointerIndex) {
                        mLastX = event.getX(i);
                        mLastY = event.getY(i);

                        if (event.getPointerCount() < 2) {
                            mDoubleTouch = false;
                            mShowZoom = false;
                        }

                        setState(State.NONE);
                        mScaleDetector.onTouchEvent(event);
                        return true;
                    }
                }
                break;
        }

        // Pans by the first pointer's movement alongside the pinch; the flag clears only on the
        // final up or cancel.
        if (mDoubleTouch) {
            mShowZoom = false;
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float advX = event.getX() - mLastX;
                    float advY = event.getY() - mLastY;

                    mLastX = event.getX();
                    mLastY = event.getY();

                    mScaleMatrix.postTranslate(advX, advY);
                    fixMatrix();
                    invalidate();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mDoubleTouch = false;
                    break;
            }
            return true;
        }

        mScaleDetector.onTouchEvent(event);
        PointF point = transformTouchToPoint(event);
        setZoomRect(event);

        // Eye-dropper mode takes every down, move, up and cancel. The colour is read from
        // mBufferBitmap at the touch mapped back through mScaleMatrix, and points outside the
        // buffer are ignored.
        if (mColorListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float points[] = new float[2];
                    Matrix invert = new Matrix();
                    mScaleMatrix.invert(invert);
                    invert.mapPoints(points, new float[]{event.getX(), event.getY()});
                    if (points[0] < 0 || points[1] < 0 ||
                            points[0] >= mBufferBitmap.getWidth() || points[1] >= mBufferBitmap.getHeight()) {
                        return true;
                    }
                    int pixel = mBufferBitmap.getPixel((int) points[0], (int) points[1]);
                    // A value of 0, fully transparent black, is not reported.
                    if (pixel != 0) {
                        mColorListener.onColorSelected(pixel);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending also drops the listener, so the next drag no longer samples colour.
                    mColorListener.onColorSelectorEnd();
                    mColorListener = null;
                    invalidate();
                    return true;
            }
        }

        // While a double-tap zoom animates, the child, the pan and the gesture detector get
        // nothing.
        if (mState == State.ANIMATE_ZOOM) {
            return true;
        }

        MultiTouchChildView child = getTopChild();
        // The child gets the event only when no zoom or fling is running and its edit is not yet
        // applied. When it consumes the event, the loupe is shown if the child asks for it.
        if (mState == State.NONE && child != null && !child.isApplied()) {
            if (child.onTouchEvent(event, point)) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        setZoomRect(event);
                        if (mColorListener == null && child.showZoom()) {
                            mShowZoom = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mShowZoom = false;
                        invalidate();
                        break;
                }
                return true;
            }
        }
        mShowZoom = false;

        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a fling stops it and becomes the start of a pan.
                if (mState == State.FLING && mFling != null) {
                    mFling.cancelFling();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mState == State.NONE) {
                    float advX = event.getX() - mLastX;
                    float advY = event.getY() - mLastY;
                    mLastX = event.getX();
                    mLastY = event.getY();

                    mScaleMatrix.postTranslate(advX, advY);
                    fixMatrix();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mShowZoom = false;
                invalidate();
                break;
        }
        return true;
    }

    PointF transformTouchToPoint(MotionEvent event) {
        return transformTouchToPoint(event.getX(), event.getY());
    }

    /**
     * Undoes mScaleMatrix, then mMatrix, giving the layer pixel under the point, with both
     * coordinates truncated toward zero.
     */
    PointF transformTouchToPoint(float currentX, float currentY) {
        float[] touchPoint = new float[2];
        touchPoint[0] = currentX;
        touchPoint[1] = currentY;
        Matrix inverse = new Matrix();
        mScaleMatrix.invert(inverse);
        inverse.mapPoints(touchPoint);

        inverse = new Matrix();
        mMatrix.invert(inverse);
        inverse.mapPoints(touchPoint);
        return new PointF((int) touchPoint[0], (int) touchPoint[1]);
    }

    /**
     * Scales about a point in view coordinates. The resulting scale is clamped to 0.65 to
     * MAX_SCALE + 1, and deltaScale is recomputed so postScale lands exactly on the clamp: at
     * scale 30 a factor of 1.1 would give 33, so 31 is used and the factor becomes about 1.033.
     * The top child is told the new absolute scale, then the pan is clamped.
     */
    private void scaleImage(float deltaScale, float centerX, float centerY) {
        mScaleMatrix.getValues(mMatrixValues);

        float currentScale = mMatrixValues[Matrix.MSCALE_X];
        float tempScale = currentScale * deltaScale;
        final float correctedScale = Math.max(0.65f, Math.min(MAX_SCALE + 1, tempScale));
        deltaScale = correctedScale / currentScale;

        mScaleMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

        MultiTouchChildView child = getTopChild();
        if (child != null) {
            child.onZoom(correctedScale);
        }

        fixMatrix();
        invalidate();
    }

    public float getScale() {
        mScaleMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Clamps the translation of mScaleMatrix and rebuilds mCombinedMatrix, each axis on its own.
     * When the layer is larger than the view on screen, both image edges are kept at or beyond the
     * view edges; otherwise the translation is fixed so the scaled view stays centred. For a 1000
     * px view that the layer fills, scale 2 gives imageWidth 2000 and an allowed X translation
     * from -1000 to 0, while scale 0.8 gives a fixed translation of 100.
     */
    private void fixMatrix() {
        mScaleMatrix.getValues(mMatrixValues);

        // Needs a current layer; before a bitmap has been set or after the last layer is gone
        // there is nothing to clamp, so it returns.
        if (getCurrentLayer() == null) {
            return;
        }
        RectF drawableRect = new RectF(0, 0, getCurrentLayer().getWidth(), getCurrentLayer().getHeight());
        mMatrix.mapRect(drawableRect);
        RectF matrixRect = new RectF(drawableRect);

        mScaleMatrix.mapRect(matrixRect);
        float imageWidth = matrixRect.width();
        float imageHeight = matrixRect.height();

        float viewToContentWidth = mViewWidth * mMatrixValues[Matrix.MSCALE_X];
        float viewToContentHeight = mViewHeight * mMatrixValues[Matrix.MSCALE_Y];

        mScaleMatrix.getValues(mMatrixValues);

        float transitionX = mMatrixValues[Matrix.MTRANS_X];
        float transitionY = mMatrixValues[Matrix.MTRANS_Y];

        if (imageWidth > mViewWidth) {
            float maxTransX = (imageWidth - viewToContentWidth) * 0.5f;
            float correctTransX = Math.max(maxTransX - imageWidth + mViewWidth, Math.min(transitionX, maxTransX));
            mMatrixValues[Matrix.MTRANS_X] = correctTransX;
        } else {
            mMatrixValues[Matrix.MTRANS_X] = mViewWidth * (mMatrixValues[Matrix.MSCALE_X] - 1) * -0.5f;
        }

        float minTransY0 = mViewHeight * (mMatrixValues[Matrix.MSCALE_Y] - 1) * -0.5f;
        if (imageHeight > mViewHeight) {
            float maxTransY = (imageHeight - viewToContentHeight) * 0.5f;
            float correctTransY = Math.max(maxTransY - imageHeight + mViewHeight, Math.min(transitionY, maxTransY));
            mMatrixValues[Matrix.MTRANS_Y] = correctTransY;
        } else {
            mMatrixValues[Matrix.MTRANS_Y] = minTransY0;
        }

        mScaleMatrix.setValues(mMatrixValues);

        mCombinedMatrix.reset();
        mCombinedMatrix.postConcat(mMatrix);
        mCombinedMatrix.postConcat(mScaleMatrix);
    }

    /**
     * Draws, in order, the background, the checkerboard, the current layer's buffer through
     * mScaleMatrix, the top child's tool and controls through mCombinedMatrix, and the loupe. The
     * layer is re-rendered into the buffers on every frame.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        // The checkerboard is hidden while a crop child is on top.
        if (mCheckerRect != null && !mCropMode) {
            canvas.save();

            RectF bitmapRect = new RectF(mCheckerClipRect);
            mScaleMatrix.mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
            boolean swap = false;
            // Rows alternate a one-cell offset and each row draws every second cell, so white
            // cells over the background colour form the board; the clip confines it to the image's
            // on-screen area.
            for (float y = 0; y < getHeight(); y += mCheckerRect.height()) {
                swap = !swap;
                for (float x = 0; x < getWidth(); x += mCheckerRect.width() * 2) {

                    canvas.save();
                    canvas.translate(x + (swap ? mCheckerRect.width() : 0), y);
                    canvas.drawRect(mCheckerRect, mCheckerPaint);
                    canvas.restore();
                }
            }
            canvas.restore();
        }

        Canvas bufferCanvas = new Canvas(mBufferBitmap);
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawBuffer(bufferCanvas);


        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.concat(mScaleMatrix);
        canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        canvas.restore();

        MultiTouchChildView topChild = getTopChild();
        if (topChild != null && !topChild.isApplied()) {
            int layers = canvas.save();
            // The tool is drawn only after setDrawTool(true).
            if (mDrawTool) {
                topChild.drawTool(canvas, mCombinedMatrix);
            }
            topChild.drawControls(canvas, mCombinedMatrix);
            canvas.restoreToCount(layers);
        }

        canvas.save();
        canvas.concat(mScaleMatrix);
        // The loupe also shows in eye-dropper mode. It works in buffer coordinates under
        // mScaleMatrix: it is clipped and background-filled, the buffer is magnified through
        // mZoomMatrix, the crosshair is drawn, and the border is drawn after the clip is restored
        // so its full stroke shows.
        if (mShowZoom || mColorListener != null) {
            int zoomlayers = canvas.save();
            canvas.clipRect(mZoomDstRect);
            canvas.drawColor(mBackgroundColor);
            canvas.drawBitmap(mBufferBitmap, mZoomMatrix, mAntiAliasPaint);
            canvas.drawLine(mZoomDstRect.left, mZoomDstRect.centerY(), mZoomDstRect.right, mZoomDstRect.centerY(), mZoomPaint);
            canvas.drawLine(mZoomDstRect.centerX(), mZoomDstRect.top, mZoomDstRect.centerX(), mZoomDstRect.bottom, mZoomPaint);
            canvas.restoreToCount(zoomlayers);
            canvas.drawRect(mZoomDstRect, mZoomPaint);
        }
        canvas.restore();
    }

    /**
     * The last pushed layer, or null when there are no layers.
     */
    Layer getCurrentLayer() {
        if (mLayers.size() == 0) {
            return null;
        }
        return mLayers.get(mLayers.size() - 1);
    }

    private int getCurrentWidth() {
        Layer currentLayer = getCurrentLayer();
        if (currentLayer == null) {
            return 0;
        }
        return currentLayer.getWidth();
    }

    private int getCurrentHeight() {
        Layer currentLayer = getCurrentLayer();
        if (currentLayer == null) {
            return 0;
        }
        return currentLayer.getHeight();
    }

    /**
     * Counts children across all layers, for the MAX_CHILDREN limit.
     */
    private int getTotalChildren() {
        int result = 0;
        for (Layer layer : mLayers) {
            result += layer.getChildCount();
        }
        return result;
    }

    /**
     * Adds an edit child to the current layer; a layer must already exist, since its size is read
     * without a null check.
     */
    void addChild(MultiTouchChildView child) {
        // Trims from the oldest layer and removes that layer once it is empty; the loop runs while
        // the total exceeds MAX_CHILDREN, before the new child is counted.
        while (getTotalChildren() > MAX_CHILDREN) {
            Layer fullFloodLayer = mLayers.get(0);
            fullFloodLayer.popLastChild();
            if (fullFloodLayer.getChildCount() == 0) {
                mLayers.remove(0);
            }
        }

        // An unapplied top child is applied, or dropped if useless, before the new one takes its
        // place.
        MultiTouchChildView topChild = getTopChild();
        if (topChild != null && !topChild.isApplied()) {
            applyChanges();
        }

        child.setDimensions(getCurrentLayer().getWidth(), getCurrentLayer().getHeight());

        // A child that needs its own size gets a new layer, sized to its bounds and built from the
        // current layer's bitmap; addLayer records an undo step for it and resets the zoom.
        if (child.requireNewSizeAtCreate()) {
            RectF rect = child.getBounds();
            addLayer(new Layer(
                    getCurrentLayer().getBitmap(),
                    (int) rect.width(),
                    (int) rect.height()));
        }
        getCurrentLayer().addChild(child);
        child.loadChildResources();
        mShowZoom = false;
        invalidate();

    }

    /**
     * Records an undo step against whichever layer is current at the time of the call.
     */
    void addToHistory(final MultiTouchChildView item, final UndoableRedoable redoable) {
        mHistory.add(new HistoryItem(item, redoable, getCurrentLayer()));
    }

    void addToHistory(final MultiTouchChildView item, final UndoableRedoable redoable, final Layer layer) {
        mHistory.add(new HistoryItem(item, redoable, layer));
    }

    /**
     * Pushes a layer on top and records an undo step that removes it, whose redo returns false. It
     * then refits the view and resets the zoom for the new current layer.
     */
    public void addLayer(final Layer layer) {
        mLayers.add(layer);
        final Layer backup = layer;
        final MultiTouchView multiTouchView = this;
        addToHistory(null, new UndoableRedoable() {
            @Override
            public boolean undo() {
                multiTouchView.removeLayer(backup);
                return true;
            }

            @Override
            public boolean redo() {
                return false;
            }
        });

        setInitialScale();
        fixMatrix();
        postInvalidate();
    }

    /**
     * Never removes the last layer: with one layer left the call does nothing. Otherwise the
     * parent fragment's toolbar is reverted, so setParentFragment must have been called, and the
     * view refits to the new current layer.
     */
    public void removeLayer(final Layer layer) {
        if (mLayers.size() > 1) {
            mLayers.remove(layer);
            mParentFragment.revertToolbar();
            setInitialScale();
            fixMatrix();
            invalidate();
        }
    }

    /**
     * Walks the history from the newest item, removing each item before acting on it. If an item's
     * undo returns false, that item is dropped and the next older one is tried. Returns true after
     * the first item that takes effect, and false once the history runs out.
     */
    public boolean undo() {
        if (mHistory.size() > 0) {
            for (int i = mHistory.size() - 1; i >= 0; i--) {
                HistoryItem item = mHistory.get(i);
                MultiTouchChildView child = item.childView;
                UndoableRedoable undoable = item.item;
                Layer layer = item.layer;
                mHistory.remove(item);
                // A child marked remove-on-undo is reversed by running its action, if any, and
                // taking the child out of its recorded layer.
                if (child != null && child.removeOnUndo()) {
                    if (undoable != null) {
                        undoable.undo();
                    }
                    layer.removeChild(child);
                    invalidate();
                    return true;
                } else {


                    // An applied child's resources are reloaded so the undo can act on them.
                    if (child != null && child.isApplied()) {
                        child.loadChildResources();
                    }

                    // A layer-addition item has no child and reaches here; its undo calls
                    // removeLayer and returns true even when removeLayer keeps the last layer.
                    if (undoable.undo()) {
                        if (child != null) {
                            child.undoPerformed();

                            // A child that is no longer on top and has become useless is removed.
                            // An applied child instead gets its cached bitmap rebuilt by drawing
                            // it over the layer's bitmap for that child; its resources are then
                            // released and the layer refreshes its cache.
                            if (child != layer.getTopChild() && child.isUseless()) {
                                layer.removeChild(child);
                            } else if (child.isApplied()) {

                                child.setCacheBitmap(null);
                                Bitmap layerBitmap = layer.getBitmap(child);
                                Bitmap childBitmap = Bitmap.createBitmap(layerBitmap.getWidth(), layerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                child.dispatchDraw(new Canvas(childBitmap), layerBitmap);
                                child.releaseChildResources();
                                child.setCacheBitmap(childBitmap);
                                layer.updateCacheBitmap();
                            }

                            if (getTopChild() != null) {
                                getTopChild().setCacheBitmap(null);
                            }
                        }
                        invalidate();
                        return true;
                    }
                }
            }
        }
        return false;
    }


    MultiTouchChildView getTopChild() {
        if (getCurrentLayer() == null) {
            return null;
        }
        return getCurrentLayer().getTopChild();
    }

    /**
     * Exports the current layer at its own pixel size, without fit or zoom, composited once
     * through the layer's paint as drawBuffer does. Returns null when there is no layer or a
     * dimension is zero.
     */
    Bitmap getBitmap() {

        int width = getCurrentWidth();
        int height = getCurrentHeight();

        if (width == 0 || height == 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Canvas layerCanvas = new Canvas(layerBitmap);
        layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        getCurrentLayer().dispatchDraw(layerCanvas);
        canvas.drawBitmap(layerBitmap, 0, 0, getCurrentLayer().getPaint());
        return bitmap;
    }

    Bitmap getLayerBitmap(MultiTouchChildView child) {
        return getCurrentLayer().getBitmap(child);
    }

    /**
     * Uses a software layer while the tool is drawn and a hardware layer otherwise; dispatchDraw
     * reads the flag.
     */
    void setDrawTool(boolean draw) {
        setLayerType(draw ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        mDrawTool = draw;
        invalidate();
    }

    public void setParentFragment(FragmentImageEditor fragment) {
        mParentFragment = fragment;
    }

    interface EyeDropperListener {
        void onColorSelected(int colorValue);

        void onColorSelectorEnd();
    }

    /**
     * Replaces all layers with one holding bitmap, and the history is kept. If the view is laid
     * out, addLayer fits it now and records an undo step. Otherwise the layer is added with no
     * undo step, and fitting waits for the first global layout, since onSizeChanged sets the view
     * size during layout. The listener removes itself, so the fit runs once.
     */
    public void setBitmap(Bitmap bitmap) {
        mLayers.clear();
        if (ViewCompat.isLaidOut(this)) {
            addLayer(new Layer(bitmap, bitmap.getWidth(), bitmap.getHeight()));
        } else {
            mLayers.add(new Layer(bitmap, bitmap.getWidth(), bitmap.getHeight()));
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setInitialScale();
                    fixMatrix();
                    postInvalidate();
                }
            });
        }
    }

    void setBackground(int color) {
        mBackgroundColor = color;
    }

    /**
     * Every invalidate recomputes crop mode from the top child, so the checkerboard follows
     * whether a crop child is on top.
     */
    @Override
    public void invalidate() {
        mCropMode = getTopChild() instanceof MultiTouchCropView;
        super.invalidate();
    }

    /**
     * Renders the current layer and checks every pixel for the value 0; a pixel with zero alpha
     * but other channels set is not counted. Needs a layer, because getBitmap returns null without
     * one.
     */
    public boolean hasTransparency() {
        Bitmap drawingBitmap = getBitmap();
        int[] array = new int[drawingBitmap.getWidth() * drawingBitmap.getHeight()];
        drawingBitmap.getPixels(array, 0, drawingBitmap.getWidth(), 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
        for (int pixel : array) {
            if (pixel == Color.TRANSPARENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the keyboard, then settles an unapplied top child: a useless one is removed and any
     * other is finalized into its layer.
     */
    void applyChanges() {
        mParentFragment.hideKeyboard();
        final MultiTouchChildView child = getTopChild();
        final Layer layer = getCurrentLayer();
        if (child != null && !child.isApplied()) {
            if (child.isUseless()) {
                layer.removeChild(child);
                postInvalidate();
            } else {
                layer.finalizeTopChild();

            }
        }

        postInvalidate();
    }

    /**
     * A child that created its own layer is removed together with that layer, subject to
     * removeLayer keeping the last one; other children are removed from the current layer.
     */
    void popTopChild() {
        MultiTouchChildView child = getTopChild();
        if (child != null) {
            if (child.requireNewSizeAtCreate()) {
                removeLayer(getCurrentLayer());
            } else {
                getCurrentLayer().removeChild(child);
                invalidate();
            }
        }
    }

    void setKeyboardChange(boolean change) {
        if (mLayers.size() == 0) {
            return; // no photo has been selected
        }
        MultiTouchChildView top = getTopChild();
        // Forwarded only to a top child whose edit is not yet applied.
        if (top != null && !top.isApplied()) {
            top.setKeyboardChange(change);
        }
    }

    public void selectImage(final com.evmelia.ironicons.OnAttachmentSelectedListener listener) {
        mParentFragment.selectImage(listener);
    }

    void showProgressDialog() {
        // Creates at most one dialog until hideProgressDialog drops it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
        }
    }

    void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The loupe rectangle in buffer coordinates, before mScaleMatrix is applied; null until the
     * first touch positions it.
     */
    public RectF getToolRect() {
        return mZoomDstRect;
    }

    interface OnAttachmentSelectedListener {
        void onAttachmentSelected(Attachment attachment);
    }
}
