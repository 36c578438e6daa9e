/*
 * Draws a chat bubble container that fills a rounded rectangle with one colour, clips its children
 * to it, and draws a tinted tail bitmap beside it on the left or right. init(color, mode) must run
 * once the view has LinearLayout.LayoutParams: it decodes the tail, moves the tail width between
 * margin and padding, sets colours and rebuilds the clip path. onSizeChanged rebuilds the path for
 * new sizes, and dispatchDraw uses path, colour and tail. Invisible modes keep the same spacing
 * but draw no tail.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class BubbleLayout extends LinearLayout {

  /**
   * LEFT and RIGHT draw a tail; the invisible modes reserve the same tail space without one.
   */
  protected static final class Mode {
    static final int LEFT  = 1;
    static final int RIGHT = 2;
    static final int INVISIBLE_LEFT  = 3;
    static final int INVISIBLE_RIGHT = 4;
  }

  /**
   * Both the bubble fill and the tail tint.
   */
  private int           mColor;
  private int           mMode;
  private Paint   mTailPaint;
  private float mRadius;
  private int    mTailWidth;
  private Bitmap        mTailBitmap;
  /**
   * Vertical position of the tail, half the corner radius, so a 16 px radius puts it 8 px down.
   */
  private float mOffset;
  private Path          mClipPath;
  /**
   * Returned by getTailSize when there is no tail bitmap.
   */
  private int           mMinHeight;

  public BubbleLayout(Context context) {
    super(context);
    init();
  }

  public BubbleLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    mRadius = getResources().getDimension(R.dimen.chat_bubble_radius);
    mOffset = mRadius / 2;
    mClipPath = new Path();
    mMinHeight = getResources().getDimensionPixelSize(R.dimen.min_bubble_height);
    mTailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mTailWidth = getResources().getDimensionPixelSize(R.dimen.bubble_tail_width);
  }

  private void setClipPath(int w, int h) {
    mClipPath.reset();

    RectF rect;
    if (mMode == Mode.LEFT || mMode == Mode.INVISIBLE_LEFT) {
      // The tail-side strip of mTailWidth stays outside the rounded rectangle; width 300 with a 10
      // px tail gives 10 to 300 for LEFT.
      rect = new RectF(mTailWidth, 0, w, h);
    } else if (mMode == Mode.RIGHT || mMode == Mode.INVISIBLE_RIGHT) {
      rect = new RectF(0, 0, w - mTailWidth, h);
    } else {
      // Before init sets a mode, mMode is 0 and the whole view is used.
      rect = new RectF(0, 0, w, h);
    }

    mClipPath.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();
    try {
      // Some canvases throw here; drawing then continues unclipped.
      canvas.clipPath(mClipPath);
    } catch (UnsupportedOperationException e) { }
    // Filled before children so they paint on top of the colour.
    canvas.drawColor(mColor);
    super.dispatchDraw(canvas);
    // Restoring first lets the tail draw outside the clipped rectangle.
    canvas.restore();

    switch (mMode) {
      case Mode.LEFT:
        canvas.drawBitmap(mTailBitmap, 0, mOffset, mTailPaint);
        break;
      case Mode.RIGHT:
        // The RIGHT tail sits in the strip reserved at the right edge.
        canvas.drawBitmap(mTailBitmap, getMeasuredWidth() - mTailWidth, mOffset, mTailPaint);
        break;
      default:
        break;
    }
  }

  public int getColor() {
    return mColor;
  }

  int getMode() {
    return mMode;
  }

  public int getOffset() {
    return (int) mOffset;
  }

  public float getRadius() {
    return mRadius;
  }

  float getTailSize() {
    // Invisible modes and an uninitialised bubble have no tail bitmap.
    if (mTailBitmap == null) return mMinHeight;
    return mTailBitmap.getHeight();
  }

  public int getTailWidth() {
    return mTailWidth;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Keeps the clip path matching each new size.
    setClipPath(getMeasuredWidth(), getMeasuredHeight());
  }

  void setColor(int color) {
    // SRC_IN keeps the tail bitmap's shape but fills it with the given colour.
    ColorFilter color_filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    mTailPaint.setColorFilter(color_filter);
    mColor = color;
  }

  void init(int color, int mode) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      setLayerType(LAYER_TYPE_NONE, null);
    }

    mTailBitmap = null;

    Options options = new Options(mTailWidth, getResources().getDimensionPixelOffset(R.dimen.bubble_tail_height));
    options.allowSmaller = false;
    options.stretch = true;

    mMode = mode;
    // Needs LinearLayout.LayoutParams already attached, otherwise the cast or the margin writes
    // fail.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

    switch (mode) {
      case Mode.LEFT:
        mTailBitmap = BitmapRepository.get().decodeResource(getContext(), R.drawable.bubble_tail_left, options);

        // The tail side gets padding so content stays inside the rounded rectangle, and the
        // opposite side gets an equal margin.
        params.leftMargin = 0;
        params.rightMargin = mTailWidth;

        setPadding(mTailWidth, 0, 0, 0);
        break;
      case Mode.RIGHT:
        mTailBitmap = BitmapRepository.get().decodeResource(getContext(), R.drawable.bubble_tail_right, options);

        params.leftMargin = mTailWidth;
        params.rightMargin = 0;

        setPadding(0, 0, mTailWidth, 0);
        break;
      case Mode.INVISIBLE_LEFT:
        params.leftMargin = 0;
        params.rightMargin = mTailWidth;

        setPadding(mTailWidth, 0, 0, 0);
        break;
      case Mode.INVISIBLE_RIGHT:
        params.leftMargin = mTailWidth;
        params.rightMargin = 0;

        setPadding(0, 0, mTailWidth, 0);
        break;
      default:
        // An unknown mode throws after mMode has already been stored.
        throw new IllegalArgumentException();
    }

    ColorFilter color_filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    mTailPaint.setColorFilter(color_filter);
    mColor = color;
    // Uses the current size, which is zero before the first layout; onSizeChanged rebuilds the
    // path once real sizes arrive.
    setClipPath(getWidth(), getHeight());
    requestLayout();
    invalidate();
  }

}
