/*
 * Shows one bitmap that the user can pinch-zoom, pan, double-tap to zoom and fling. Drawing uses
 * mCombinedMatrix, which is the fit-to-view base matrix followed by the user's scale/pan matrix;
 * each gesture edits mScaleMatrix and then calls fixMatrix, which clamps the translation and
 * rebuilds the combined matrix before a redraw. onTouchEvent sends multi-pointer events to the
 * scale detector and panning, and single-pointer events to the gesture detector as well, for
 * double taps and flings. A State value shared by the listeners, the animators and the fling
 * runnable decides which gesture may act at any moment. While the scale is not exactly 1, swiping
 * in an attached ViewPager2 is switched off.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

public class MultiTouchBasicView extends View {

  /**
   * Upper zoom bound applied when a pinch ends; scaleImage lets the scale reach 31 during the
   * pinch and onScaleEnd animates it back. It also scales the fling overscroll distance.
   */
  private static final float MAX_SCALE = 30f;

  private State mState;

  /**
   * Base matrix that fits the bitmap, centered, inside the padded view; rebuilt only on new bitmap
   * or size.
   */
  private Matrix mMatrix;
  /**
   * User zoom and pan in view coordinates, applied after mMatrix; identity means no zoom.
   */
  private Matrix mScaleMatrix;
  /**
   * mMatrix followed by mScaleMatrix; this is what dispatchDraw concatenates, so it must be
   * rebuilt after either part changes.
   */
  private Matrix mCombinedMatrix;

  private float mLastX, mLastY;
  /**
   * Scratch buffer shared by most methods; each use refills it with getValues, because any
   * scaleImage or fixMatrix call overwrites it.
   */
  private float[] mMatrixValues;

  private int mViewWidth, mViewHeight;
  /**
   * Bitmap size, 0 when no bitmap is set.
   */
  private int mWidth, mHeight;

  /**
   * True from a second pointer going down until UP/CANCEL; routes events to the pinch/pan branch
   * of onTouchEvent.
   */
  private boolean mDoubleTouch;

  // Views
  private ViewPager2 mViewPager;

  // Gesture detectors
  private ScaleGestureDetector mScaleDetector;
  private GestureDetector mGestureDetector;

  private Paint mAntiAliasPaint;
  private Bitmap mBitmap;
  private FlingRunnable mFling;
  private int mBackgroundColor;

  public MultiTouchBasicView(Context context) {
    super(context);
    init();
  }

  public MultiTouchBasicView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MultiTouchBasicView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Resizes scale matrix after a scale (keep zoomed after user stops the pinch)
   */
  private void fixMatrix() {
    // Clamps the horizontal and vertical translation separately. If the scaled content is larger
    // than the view on an axis, the translation is kept so no gap shows at either edge; if it is
    // smaller, the content is centered by scaling about the view's midpoint. Example: view 1000
    // wide, content 600 wide after mMatrix (left at 200), scale 2: width 1200, scaledViewWidth
    // 2000, medium -400, so transX is clamped to [-600, -400]; at -400 the left edge is at 0, at
    // -600 the right edge is at 1000.
    mScaleMatrix.getValues(mMatrixValues);

    RectF bitmapRect = new RectF(0, 0, mWidth, mHeight);
    mMatrix.mapRect(bitmapRect);

    RectF rect = new RectF(bitmapRect);
    mScaleMatrix.mapRect(rect);

    float width = rect.width();
    float height = rect.height();

    float scaledViewWidth = mViewWidth * mMatrixValues[0];
    float scaledViewHeight = mViewHeight * mMatrixValues[4];

    mScaleMatrix.getValues(mMatrixValues);

    float transX = mMatrixValues[Matrix.MTRANS_X];
    float transY = mMatrixValues[Matrix.MTRANS_Y];

    if (width > mViewWidth) {
      float medium = (width - scaledViewWidth) * 0.5f;
      mMatrixValues[Matrix.MTRANS_X] = Math.max(medium - width + mViewWidth, Math.min(transX, medium));
    } else {
      // Value that scales about the view's center; e.g. view 1000, scale 1.5 gives -250, keeping x
      // = 500 fixed.
      mMatrixValues[Matrix.MTRANS_X] = mViewWidth * (mMatrixValues[0] - 1) * (-0.5f);
    }

    float defaultRight = mViewHeight * (mMatrixValues[4] - 1) * (-0.5f);

    if (height > mViewHeight) {
      float medium = (height - scaledViewHeight) * 0.5f;
      mMatrixValues[Matrix.MTRANS_Y] = Math.max(medium - height + mViewHeight, Math.min(transY, medium));
    } else {
      mMatrixValues[Matrix.MTRANS_Y] = defaultRight;
    }

    mScaleMatrix.setValues(mMatrixValues);

    // Rebuilt here so every caller of fixMatrix gets a combined matrix that matches the clamped
    // scale matrix.
    mCombinedMatrix.reset();
    mCombinedMatrix.postConcat(mMatrix);
    mCombinedMatrix.postConcat(mScaleMatrix);
  }

  private Bitmap getViewBitmap(int width, int height) {
    // The halving recursion ends here, because repeated int truncation eventually gives 0, so an
    // out-of-memory retry chain returns null instead of throwing.
    if (width == 0 || height == 0) return null;
    try {
      return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError e) {
      // Retries at half of each dimension, a quarter of the pixels, after an OutOfMemoryError.
      return getViewBitmap((int) (width * 0.5f), (int) (height * 0.5f));
    }
  }

  private void init() {
    setState(State.NONE);

    // Initialize all classes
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
        mScaleMatrix.getValues(mMatrixValues);
        float initialScale = mMatrixValues[Matrix.MSCALE_X];
        // Brings a pinch that went below 1 or above MAX_SCALE back into range, e.g. 0.7 becomes 1
        // and 31 becomes 30.
        final float currentRealScale = Math.max(1f, Math.min(MAX_SCALE, initialScale));

        if (currentRealScale != initialScale) {
          // Executes an animation to get back within the allowed scale range
          ValueAnimator animator = ValueAnimator.ofFloat(initialScale, currentRealScale);
          animator.addUpdateListener(animation -> {
            mScaleMatrix.getValues(mMatrixValues);
            float mCurrentScale = mMatrixValues[Matrix.MSCALE_X];

            // Each frame moves the current scale by the interpolated fraction of the gap that is
            // left, around the last pinch focus; at fraction 1 it lands exactly on the target.
            float scaleToSet = mCurrentScale + animation.getAnimatedFraction() * (currentRealScale - mCurrentScale);
            scaleImage(scaleToSet / mCurrentScale, detector.getFocusX(), detector.getFocusY());
          });
          animator.setDuration(300);
          animator.setInterpolator(new OvershootInterpolator(2f));
          animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
              setState(State.NONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
              setState(State.NONE);
              // On cancel the animation may stop mid-way, so the matrix is clamped and redrawn
              // here.
              fixMatrix();
              invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }
          });
          animator.start();
        } else {
          // Resets the state after a short delay
          postDelayed(() -> setState(State.NONE), 200);
        }
      }
    });

    mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onDoubleTap(MotionEvent event) {
        // Double taps are ignored during a pinch or a fling.
        if (mState != State.NONE && mState != State.ANIMATE_ZOOM) {
          return false;
        }

        setState(State.ANIMATE_ZOOM);
        mScaleMatrix.getValues(mMatrixValues);

        float startScale = mMatrixValues[0];
        // Toggles between the identity scale and 2x: from exactly 1 it goes to 2, from any other
        // scale (e.g. 3) it goes back to 1.
        float targetScale = startScale == 1f ? startScale * 2f : 1f;

        mScaleMatrix.getValues(mMatrixValues);

        PointF touchPoint = new PointF(event.getX(), event.getY());

        ValueAnimator animator = ValueAnimator.ofFloat(startScale, targetScale);
        animator.setInterpolator(new OvershootInterpolator(2f));
        // Same frame-by-frame approach as the pinch recovery, around the tap point, so the tapped
        // spot stays under the finger.
        animator.addUpdateListener(animation -> {
          mScaleMatrix.getValues(mMatrixValues);
          float currentScale = mMatrixValues[0];

          float scaleToSet = currentScale + (animation.getAnimatedFraction() * (targetScale - currentScale));
          scaleImage(scaleToSet / mMatrixValues[0], touchPoint.x, touchPoint.y);
        });
        animator.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) { }

          @Override
          public void onAnimationEnd(Animator animation) {
            setState(State.NONE);
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            setState(State.NONE);
          }

          @Override
          public void onAnimationRepeat(Animator animation) { }
        });
        animator.setDuration(600);
        animator.start();

        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling starts only from rest or from another fling. The previous fling is cancelled and
        // its runnable removed so two runnables never drive the matrix at once.
        if (mState == State.NONE || mState == State.FLING) {
          if (mFling != null) {
            mFling.cancelFling();
            removeCallbacks(mFling);
          }
          mFling = new FlingRunnable((int) velocityX, (int) velocityY);
          postOnAnimation(mFling);
        }

        return true;
      }
    });

    mMatrix = new Matrix();
    mScaleMatrix = new Matrix();
    mCombinedMatrix = new Matrix();
    mMatrixValues = new float[9];
    // getColor(int) without a theme uses the resource's plain color value.
    mBackgroundColor = getResources().getColor(R.color.light_gray);
  }

  /**
   * Scales the image from a pinch gesture (specify the center of scale)
   */
  private void scaleImage(float deltaScale, float centerX, float centerY) {
    mScaleMatrix.getValues(mMatrixValues);
    final float initialScale = mMatrixValues[Matrix.MSCALE_X];

    // The requested product is clamped to [0.65, 31] and the applied factor is recomputed from it.
    // Example: scale 30 with factor 1.2 would give 36, so the factor becomes 31/30.
    final float newScale = Math.max(0.65f, Math.min(31f, deltaScale * initialScale));
    final float deltaScaleValue = newScale / initialScale;

    mScaleMatrix.postScale(deltaScaleValue, deltaScaleValue, centerX, centerY);

    if (mViewPager != null) {
      // The pager may swipe only while the image is exactly unzoomed, so horizontal drags on a
      // zoomed image pan it instead of changing pages.
      mViewPager.setUserInputEnabled(newScale == 1f);
    }

    fixMatrix();
    invalidate();
  }

  /**
   * Resets to fit-centered with no user zoom; used when a new bitmap arrives.
   */
  private void setInitialScale() {
    RectF bitmapRect = new RectF(0, 0, mWidth, mHeight);
    RectF viewRect = new RectF(getPaddingLeft(), getPaddingTop(), mViewWidth - getPaddingRight(), mViewHeight - getPaddingBottom());

    mMatrix.reset();
    mMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
    float[] values = new float[9];
    mMatrix.getValues(values);
    mScaleMatrix.reset();
    mCombinedMatrix.reset();
    mCombinedMatrix.postConcat(mMatrix);
    mCombinedMatrix.postConcat(mScaleMatrix);
  }

  private void setState(State state) {
    mState = state;
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // The background fills the whole view, including the areas the bitmap does not cover.
    canvas.drawColor(mBackgroundColor);
    // save/restore keep the bitmap transform from leaking into anything drawn after this.
    canvas.save();
    canvas.concat(mCombinedMatrix);

    if (mBitmap != null) {
      canvas.drawBitmap(mBitmap, 0, 0, mAntiAliasPaint);
    }

    canvas.restore();
  }

  public Bitmap getBitmap() {
    // The snapshot may be smaller than the view if allocation fell back to a halved size; the
    // BitmapRepository.getScale factor is applied about its center on top of the current view
    // transform.
    Bitmap bm = getViewBitmap(mViewWidth, mViewHeight);
    if (bm == null) { return null; }

    float scale = BitmapRepository.getScale(bm.getWidth(), bm.getHeight(), mViewWidth, mViewHeight);
    Matrix m = new Matrix();
    m.postConcat(mCombinedMatrix);
    m.postScale(scale, scale, bm.getWidth() / 2f, bm.getHeight() / 2f);
    Canvas canvas = new Canvas(bm);
    canvas.concat(m);
    canvas.drawBitmap(mBitmap, 0, 0, mAntiAliasPaint);

    return bm;
  }

  /**
   * Bounds of the bitmap in view coordinates as currently drawn; needs a bitmap to be set, since
   * it reads mBitmap's size.
   */
  RectF getMatrixRect() {
    RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    mCombinedMatrix.mapRect(rect);
    return rect;
  }

  /**
   * Obtains the current scale
   *
   * @return the x value of the current scale matrix
   */
  public float getScale() {
    mScaleMatrix.getValues(mMatrixValues);
    // X scale is enough because every scale applied to mScaleMatrix is uniform.
    return mMatrixValues[Matrix.MSCALE_X];
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    // Zero sizes are ignored so later divisions and fits work on a real size.
    if (width == 0 || height == 0) return;
    mViewWidth = width;
    mViewHeight = height;

    // With no bitmap only the size is stored; setBitmap fits it later.
    if (mWidth <= 0 || mHeight <= 0) return;

    RectF bitmapRect = new RectF(0, 0, mWidth, mHeight);
    RectF viewRect = new RectF(getPaddingLeft(), getPaddingTop(), mViewWidth - getPaddingRight(), mViewHeight - getPaddingBottom());

    mMatrix.reset();
    mMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);

    // Must use the combined matrix from the old size, before fixMatrix rebuilds it, to find which
    // part of the bitmap was visible.
    Matrix currentMatrixInvert = new Matrix();
    mCombinedMatrix.invert(currentMatrixInvert);

    RectF oldRect = new RectF(getPaddingLeft(), getPaddingTop(), oldWidth - getPaddingRight(), oldHeight - getPaddingBottom());

    currentMatrixInvert.mapRect(oldRect);

    // Clipped to the bitmap bounds, so empty margins around the image are not kept as part of the
    // visible region.
    oldRect.left = Math.max(0, oldRect.left);
    oldRect.top = Math.max(0, oldRect.top);
    oldRect.right = Math.min(mWidth, oldRect.right);
    oldRect.bottom = Math.min(mHeight, oldRect.bottom);

    mMatrix.mapRect(oldRect);

    RectF newRect = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    // Zoom is set so the previously visible region fills the new padded view, centered, e.g.
    // keeping the same detail in view across a rotation.
    mScaleMatrix.setRectToRect(oldRect, newRect, Matrix.ScaleToFit.CENTER);

    fixMatrix();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_POINTER_DOWN:
        mDoubleTouch = true;
        break;

      case MotionEvent.ACTION_POINTER_UP:
        // Index of the pointer being lifted, taken from the action bits.
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < event.getPointerCount(); i++) {
          // The first remaining pointer becomes the new pan anchor, so the image does not jump to
          // the position of the lifted finger.
          if (i != index) {
            mLastX = event.getX(i);
            mLastY = event.getY(i);
            if (event.getPointerCount() < 2) {
              mDoubleTouch = false;
            }
            setState(State.NONE);
            // The scale detector still receives the event so it can end the pinch, and the method
            // returns before the pan code sees the event.
            mScaleDetector.onTouchEvent(event);
            return true;
          }
        }
        break;
    }

    if (mDoubleTouch) {
      // During multi-touch, pinching and panning by pointer 0 run on the same events, so the image
      // follows the fingers while it scales.
      mScaleDetector.onTouchEvent(event);

      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          mDoubleTouch = false;
          break;

        case MotionEvent.ACTION_MOVE:
          // Translate bitmap horizontally
          float moveX = event.getX() - mLastX;
          // Translate bitmap vertically
          float moveY = event.getY() - mLastY;

          mLastX = event.getX();
          mLastY = event.getY();
          mScaleMatrix.postTranslate(moveX, moveY);
          fixMatrix();
          invalidate();
          break;
      }
    } else {
      mScaleDetector.onTouchEvent(event);
      // Events are swallowed while a double-tap zoom animates, so drags and flings cannot fight
      // the animator.
      if (mState == State.ANIMATE_ZOOM) return true;

      mGestureDetector.onTouchEvent(event);

      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          if (mState == State.FLING) {
            // cancelFling sets State.NONE; the runnable that is still posted finds its scroller
            // finished on its next run and stops posting itself.
            if (mFling != null) mFling.cancelFling();
          }

          mLastX = event.getX();
          mLastY = event.getY();
          break;
        case MotionEvent.ACTION_MOVE:
          // Panning only from rest; right after a pinch the state is still ZOOM for a moment, so
          // lifting fingers does not drag the image.
          if (mState == State.NONE) {
            // Translate bitmap horizontally
            float moveXThis = event.getX() - mLastX;

            // Translate bitmap vertically
            float moveYThis = event.getY() - mLastY;

            mScaleMatrix.postTranslate(moveXThis, moveYThis);
            mLastX = event.getX();
            mLastY = event.getY();
            fixMatrix();
            invalidate();
          }
          break;
      }
    }

    return true;
  }

  /**
   * Zooms out the bitmap
   */
  void resetZoom() {
    // Identity scale means no zoom; fixMatrix then rebuilds the combined matrix from mMatrix
    // alone.
    mScaleMatrix.reset();
    if (mViewPager != null) mViewPager.setUserInputEnabled(true);
    fixMatrix();
    invalidate();
  }

  void setBackground(int color) {
    // No redraw is requested here; the color shows on the next draw.
    mBackgroundColor = color;
  }

  public void setBitmap(@Nullable Bitmap bmp) {
    mBitmap = bmp;
    // A null bitmap leaves the size at 0, so onSizeChanged skips its refit.
    if (mBitmap == null) {
      mWidth = 0;
      mHeight = 0;
    } else {
      mWidth = mBitmap.getWidth();
      mHeight = mBitmap.getHeight();
    }

    // Fitting needs the view size, so before the first layout the fit waits for a global layout;
    // the listener removes itself so it runs only once.
    if (ViewCompat.isLaidOut(this)) {
      setInitialScale();
      fixMatrix();
      postInvalidate();
    } else {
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

  public void setParentView(ViewGroup parent) {
    if (parent == null) {
      // With no parent given, the pager is looked up in the hosting activity.
      parent = ((MainActivity) getContext()).findViewById(R.id.viewer_viewpager);
    }
    // Only a ViewPager2 is kept; anything else leaves mViewPager as it was, and scaleImage and
    // resetZoom then have no pager to toggle.
    if (parent == null || !(parent instanceof ViewPager2)) return;

    mViewPager = (ViewPager2) parent;
  }

  /**
   * Transforms screen touched point to bitmap coordinate without scale
   *
   * @param event The touch event
   *
   * @return position of the touch in the bitmap
   */
  PointF transformTouchToPoint(MotionEvent event) {
    return transformTouchToPoint(event.getX(), event.getY());
  }

  /**
   * Transforms screen touched point to bitmap coordinate without scale
   *
   * @param x the x coordinate of the touch
   * @param y the y coordinate of the touch
   *
   * @return position of the touch in the bitmap
   */
  PointF transformTouchToPoint(float x, float y) {
    // Undoes the user zoom first and then the base fit, the reverse of the drawing order. Example:
    // base scale 0.5 with y offset 100 and no zoom maps touch (200, 300) to (400, 400); results
    // are truncated to whole pixels.
    float[] coord = {x, y};
    Matrix mapMatrix = new Matrix();
    mScaleMatrix.invert(mapMatrix);
    mapMatrix.mapPoints(coord);

    mapMatrix = new Matrix();
    mMatrix.invert(mapMatrix);
    mapMatrix.mapPoints(coord);
    return new PointF((int) coord[0], (int) coord[1]);
  }

  /**
   * Simulates a fling movement using OverScroller
   */
  private class FlingRunnable implements Runnable {
    /**
     * The scroller moves the translation of mScaleMatrix directly, within the pan limits that
     * fixMatrix uses.
     */
    OverScroller scroller;

    FlingRunnable(int velocityX, int velocityY) {
      setState(State.FLING);
      scroller = new OverScroller(getContext());

      // Pan limits are computed as in fixMatrix; on an axis where the content fits inside the
      // view, min equals max, so the fling cannot move it on that axis.
      RectF rect = new RectF(0, 0, mWidth, mHeight);
      mMatrix.mapRect(rect);

      mScaleMatrix.mapRect(rect);

      float width = rect.width();
      float height = rect.height();

      float scaledViewWidth = mViewWidth * mMatrixValues[0];
      float scaledViewHeight = mViewHeight * mMatrixValues[4];

      mScaleMatrix.getValues(mMatrixValues);

      float transX = mMatrixValues[Matrix.MTRANS_X];
      float transY = mMatrixValues[Matrix.MTRANS_Y];

      final int startX = (int) transX;
      final int minX, maxX, minY, maxY;

      if (width > mViewWidth) {
        minX = (int) (((width - scaledViewWidth) * 0.5f) - width + mViewWidth);
        maxX = (int) ((width - scaledViewWidth) * 0.5f);
      } else {
        maxX = (int) (mViewWidth * (mMatrixValues[0] - 1) * (-0.5f));
        minX = maxX;
      }

      final int startY = (int) transY;
      float defaultRight = mViewHeight * (mMatrixValues[4] - 1) * (-0.5f);
      if (height > mViewHeight) {
        minY = (int) (((height - scaledViewHeight) * 0.5f) - height + mViewHeight);
        maxY = (int) ((height - scaledViewHeight) * 0.5f);
      } else {
        maxY = (int) defaultRight;
        minY = maxY;
      }

      mScaleMatrix.getValues(mMatrixValues);
      float currentScale = mMatrixValues[Matrix.MSCALE_X];
      // Overscroll allowance grows with zoom, e.g. a bitmap 3000 wide at scale 2 may overshoot by
      // 3000*2/30 = 200 px before springing back.
      scroller.fling(startX, startY, velocityX, velocityY, minX,
          maxX, minY, maxY, (int) ((mWidth * currentScale) / MAX_SCALE), (int) ((mHeight * currentScale) / MAX_SCALE));
    }

    void cancelFling() {
      if (scroller != null) {
        // forceFinished makes isFinished true, so the posted run() cleans up on its next frame.
        scroller.forceFinished(true);
        setState(State.NONE);
      }
    }

    @Override
    public void run() {
      if (scroller.isFinished()) {
        // When the fling ends, fixMatrix pulls any overscrolled translation back inside the
        // limits.
        scroller = null;
        setState(State.NONE);
        fixMatrix();
        return;
      }

      if (scroller.computeScrollOffset()) {
        mScaleMatrix.getValues(mMatrixValues);

        // Written without clamping, so the image can enter the overscroll area while the fling
        // runs.
        mMatrixValues[Matrix.MTRANS_X] = scroller.getCurrX();
        mMatrixValues[Matrix.MTRANS_Y] = scroller.getCurrY();
        mScaleMatrix.setValues(mMatrixValues);
        mCombinedMatrix.reset();
        mCombinedMatrix.postConcat(mMatrix);
        mCombinedMatrix.postConcat(mScaleMatrix);

        invalidate();

        // Posts itself again each animation frame until the scroller finishes.
        ViewCompat.postOnAnimation(MultiTouchBasicView.this, this);
      }
    }
  }

  /**
   * NONE is idle; ZOOM covers a pinch and its 200 ms tail; FLING means a fling is running;
   * ANIMATE_ZOOM means a double-tap animation is running.
   */
  private enum State {
    NONE, ZOOM, FLING, ANIMATE_ZOOM
  }
}
