package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class RippleButton extends View {

  /**
   * The namespace of the schema(The URL).
   */
  private static final String SCHEMA = "http://schemas.android.com/apk/res/android";

  /**
   * The path of the outline.
   */
  private Path mOutlinePath;

  /**
   * The paint of the outline.
   */
  private Paint mOutlinePaint;

  /**
   * The path of the whole component.
   */
  private Path mPath;

  /**
   * The animator of the color animation.
   */
  @Nullable
  ValueAnimator mTintAnimation;

  /**
   * The animator of the radius animation.
   */
  @Nullable
  private ValueAnimator mRadiusAnimator;

  /**
   * The handler used to post the long click on the parent.
   */
  private Handler mHandler;

  /**
   * The paint used to draw the ripple.
   */
  private Paint mBackgroundPaint;

  /**
   * <p>
   * The default color of the button.
   * </p>
   * <p>
   * This color is used for the text color, and to tint the image unless the
   * {@link #mTintable} attribute is set to {@code false}.
   * </p>
   */
  private int mButtonColor;

  /**
   * The touch color to use.
   */
  private int mTouchColor;

  /**
   * The selectable parameter, which allows to determine it the of the component can be
   * activate as selected or not.
   */
  private boolean mSelectable;

  /**
   * The boolean to know if the button is a selected button or not.
   */
  private boolean mSelected;

  /**
   * True if the last click listener passed to {@link #setOnClickListener(OnClickListener)} was null.
   */
  private boolean mClickListener;

  /**
   * True once a {@link android.view.View.OnLongClickListener} has been set.
   */
  private boolean mLongClickListener;

  /**
   * The time of the down touch event.
   */
  private long mDownTime;

  /**
   * The radius use to animate the little circle of wave.
   */
  private float mRadius;

  /**
   * The center point of the clicked item.
   */
  private PointF mCenterPoint;

  /**
   * The touch progress of the component.
   */
  private float mTouchProgress;

  /**
   * The drawable of the image.
   */
  private Drawable mDrawable;

  /**
   * The resource of the drawable.
   */
  private int mResource;

  /**
   * The text to set on the {@link RippleButton}.
   */
  private CharSequence mText;

  /**
   * The static layout of the text.
   */
  private StaticLayout mTextLayout;

  /**
   * The text paint of the text displayed on the component.
   *
   * @see RippleButton#setText(CharSequence)
   */
  private TextPaint mTextPaint;

  /**
   * The padding between the text and the image.
   */
  private int mTextPadding;

  /**
   * The desired size of the text.
   */
  private float mDesiredTextSize;

  /**
   * True if the text is shown in capitals ({@code android:textAllCaps}).
   */
  private boolean mCaps;

  /**
   * The text bounds to get the text width and height.
   */
  private Rect mTextBounds;

  /**
   * The boolean to know if the component will be round or just width a border radius.
   */
  private boolean mRound;

  /**
   * If the view is round, the circular clip path of the view.
   */
  private Path mRoundPath;

  /**
   * The boolean to know if the component will have an outline path.
   */
  private boolean mOutline;

  /**
   * The result of {@code super.onTouchEvent} on the down event, to know if the following events
   * are passed to it as well.
   */
  private boolean mSuperTouch;

  /**
   * The tintable parameter, which allows to determine it the of the component will tint automatically
   * with the {@link #mTouchColor} or not.
   */
  private boolean mTintable;

  /**
   * The boolean to know if the component will be a square or not.
   */
  private boolean mSquare;

  /**
   * The path of the background.
   */
  private Path mBackgroundPath;

  /**
   * The runnable used by the handler to perform a long click on the parent.
   */
  private final Runnable mLongClickRunnable = () -> {
    // The long click goes to the parent, because this view returns true from every touch event and
    // would otherwise swallow it.
    ViewParent parent = getParent();
    if (parent instanceof View)
      ((View) parent).performLongClick();
  };

  /**
   * The toggleable parameter. A selected toggleable button inside a {@link RippleGroup} ignores
   * presses.
   */
  private boolean mToggleable;

  /**
   * The background color use to fill the component.
   */
  private int mBackgroundColor;


  // A button built in code is not tintable, and takes its colour from the theme's buttonColor
  // attribute.
  @SuppressWarnings("ConstantConditions")
  public RippleButton(Context context) {
    super(context);

    // With tinting off, showInAnimation returns early, so only the ripple shows on a press.
    mTintable = false;
    TypedValue value = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.buttonColor, value, true);
    mButtonColor = value.data;

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setColor(Color.WHITE);
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mBackgroundPaint.setAlpha(100);

    mTextPaint = new TextPaint();
    mDesiredTextSize = getResources().getDimensionPixelSize(R.dimen.ripple_button_text_size);
    mTextPaint.setTextSize(mDesiredTextSize);
    mTextPaint.setColor(Color.WHITE);

    mOutlinePath = new Path();
    mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mOutlinePaint.setColor(Color.WHITE);
    mOutlinePaint.setStyle(Paint.Style.STROKE);

    mPath = new Path();
    mBackgroundPath = new Path();

    mTextBounds = new Rect();

    int defaultPadding = getResources().getDimensionPixelSize(R.dimen.ripple_button_padding);
    setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

    mHandler = new Handler();
  }

  /**
   * Create the button from XML attributes.
   *
   * @param context      The context of the view.
   * @param attrs        The attributes of the view, use to get the drawable.
   * @param defStyleAttr The default style attribute.
   * @param defStyleRes  The default style resource.
   */
  public RippleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    init(attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Create the button from XML attributes.
   *
   * @param context The context of the view.
   * @param attrs   The attributes of the view, use to get the drawable.
   */
  public RippleButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(attrs, 0, 0);
  }


  /**
   * Create the button from XML attributes.
   *
   * @param context      The context of the view.
   * @param attrs        The attributes of the view, use to get the drawable.
   * @param defStyleAttr The default style attribute.
   */
  public RippleButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(attrs, defStyleAttr, 0);
  }

  /**
   * Get the mid-way color of the gradient.
   *
   * @param c1       first color.
   * @param c2       second color.
   * @param fraction percentage.
   * @return mid point color.
   */
  private int getColor(int c1, int c2, float fraction) {

    // Each ARGB channel is interpolated on its own, in a straight line. Halfway between 0xFFCCCCCC
    // and 0xFF444444, each colour channel is 204 + (68 - 204) * 0.5 = 136 (0x88), giving
    // 0xFF888888.
    int a = (int) (Color.alpha(c1) + (Color.alpha(c2) - Color.alpha(c1)) * fraction);
    int r = (int) (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * fraction);
    int g = (int) (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * fraction);
    int b = (int) (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * fraction);

    return Color.argb(a, r, g, b);
  }

  /**
   * Do the initialization of the class or the setup of customization of the view.
   *
   * @param set         The attribute use to init and setup the view.
   * @param defStyle    The default style attribute.
   * @param defStyleRes The default style resource.
   */
  private void init(@Nullable AttributeSet set, int defStyle, int defStyleRes) {
    TypedArray arr = getContext().getTheme().obtainStyledAttributes(set,
      R.styleable.RippleButton, defStyle, defStyleRes);

    // These attributes are read by position, so the indices must follow the order of
    // R.styleable.RippleButton.
    mRound = arr.getBoolean(2, false);
    mOutline = arr.getBoolean(1, false);
    mSquare = arr.getBoolean(4, false);
    mRoundPath = new Path();

    mOutlinePath = new Path();
    mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mOutlinePaint.setColor(Color.WHITE);
    mOutlinePaint.setStyle(Paint.Style.STROKE);

    mTintable = arr.getBoolean(7, true);
    // If no attribute is given, the button colour is light grey, the touch colour dark grey and
    // the background transparent.
    mButtonColor = arr.getColor(6, 0xFFCCCCCC);
    mTouchColor = arr.getColor(9, 0xFF444444);
    mBackgroundColor = arr.getColor(0, 0);

    mSelectable = arr.getBoolean(3, false);
    mToggleable = arr.getBoolean(8, false);

    // The src value is read directly from the android namespace, because it is not part of this
    // view's styleable.
    int resource = set == null ? 0 : set.getAttributeResourceValue(SCHEMA, "src", 0);

    if (resource != 0) {
      mDrawable = ContextCompat.getDrawable(getContext(), resource);

      if (mDrawable != null && mTintable) {
        // The drawable is tinted in the button colour from the start, so the touch animations have
        // a base colour to blend from.
        mDrawable.mutate().setColorFilter(mButtonColor, PorterDuff.Mode.SRC_IN);
      }
    }

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mBackgroundPaint.setColor(Color.WHITE);
    mBackgroundPaint.setAlpha(100);

    int[] textId = {android.R.attr.text};
    TypedArray textArr;

    if (set != null) {
      textArr = getContext().obtainStyledAttributes(set, textId);
      mText = textArr.getText(0);
      textArr.recycle();
    }

    mTextPaint = new TextPaint();
    mTextPadding = getResources().getDimensionPixelSize(R.dimen.ripple_button_text_padding);
    // The font from FontHolder is used in bold for all button text.
    mTextPaint.setTypeface(Typeface.create(FontHolder.getFont(getContext()), Typeface.BOLD));
    mDesiredTextSize = arr.getDimensionPixelSize(5,
      getResources().getDimensionPixelSize(R.dimen.ripple_button_text_size));
    mTextPaint.setTextSize(mDesiredTextSize);
    mTextPaint.setColor(mButtonColor);
    mCaps = set != null && set.getAttributeBooleanValue(SCHEMA, "textAllCaps", false);

    // Locale.US keeps the upper-casing the same whatever the device language is.
    if (!TextUtils.isEmpty(mText) && mCaps)
      mText = String.valueOf(mText).toUpperCase(Locale.US);

    mPath = new Path();
    mBackgroundPath = new Path();
    mTextBounds = new Rect();

    arr.recycle();
    // The handler posts the delayed long click on the thread that built the view.
    mHandler = new Handler();
  }

  /**
   * Set the path and the bounds of the component, depending of its width and height.
   *
   * @param width  The width of the component.
   * @param height The height of the component.
   */
  @SuppressWarnings("CheckResult")
  private void setBounds(int width, int height) {
    // The outline stroke is 2% of the smaller side, but never less than 2 px. A 300x120 view gets
    // 2.4 px, and a 50x50 view gets 2 px.
    float outlineWidth = Math.max(2, Math.min(width, height) * 0.02f);

    mBackgroundPath.reset();
    // A corner radius of half the smaller side turns the rectangle into a pill, with fully rounded
    // ends.
    int radius = (int) (Math.min(width, height) / 2f);
    mBackgroundPath.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);

    if (!TextUtils.isEmpty(mText)) {
      mTextLayout = new StaticLayout(mText, mTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 1, true);

      CharSequence dotLine = mText;

      // Shorten the text until it fits on a single line.
      while (dotLine.length() > 1 && mTextLayout.getLineCount() > 1) {
        dotLine = dotLine.subSequence(0, dotLine.length() - 1);

        mTextLayout = new StaticLayout(dotLine, mTextPaint, width,
          Layout.Alignment.ALIGN_CENTER, 1, 1, true);
      }
    }

    mPath.reset();
    // This rectangle is inset by the stroke width so the stroked outline stays inside the view.
    // The ripple is also clipped to it.
    mPath.addRoundRect(new RectF(outlineWidth, outlineWidth, width - outlineWidth, height - outlineWidth),
      radius, radius, Path.Direction.CW);

    if (mDrawable != null) {
      RectF drawable = new RectF(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
      // The text height plus its padding is reserved at the bottom. The image is fitted into the
      // space above it.
      int heightUsed = mTextLayout == null ? 0 : mTextLayout.getHeight() + mTextPadding;
      RectF bounds = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height -
        heightUsed - getPaddingBottom());

      Matrix matrix = new Matrix();

      // CENTER keeps the drawable's aspect ratio and centres it inside the bounds.
      matrix.setRectToRect(drawable, bounds, Matrix.ScaleToFit.CENTER);
      matrix.mapRect(drawable);

      mDrawable.setBounds((int) drawable.left, (int) drawable.top, (int) drawable.right,
        (int) drawable.bottom);
    }

    if (mRound) {
      mRoundPath.reset();
      // The circle's radius comes from the width only, so a view taller or wider than it is square
      // is clipped by its width.
      mRoundPath.addCircle(width / 2f, height / 2f, width / 2f, Path.Direction.CW);
    }

    if (mOutline) {
      mOutlinePath.reset();
      mOutlinePath.addCircle(width / 2f, height / 2f, width / 2f - outlineWidth, Path.Direction.CW);
      mOutlinePaint.setStrokeWidth(outlineWidth);
    }
  }

  /**
   * The animation use to set the component as in.
   *
   * @param fast The boolean to know if the animation must be set with the fast parameter or not.
   */
  private void showInAnimation(boolean fast) {
    if (mTintAnimation != null)
      mTintAnimation.cancel();

    if (!mTintable) {
      return;
    }

    // The animation starts from the current progress, so a cancelled tint animation carries on
    // without a jump in colour.
    mTintAnimation = ValueAnimator.ofFloat(mTouchProgress, 1);

    // When there is text, the text paint's current colour is the starting point. This can differ
    // from mButtonColor after setTextColor or an interrupted animation.
    final int startColor = TextUtils.isEmpty(mText) ? mButtonColor : mTextPaint.getColor();

    mTintAnimation.addUpdateListener(animation -> {
      mTouchProgress = (float) mTintAnimation.getAnimatedValue();
      final int color = getColor(startColor, mTouchColor, mTouchProgress);

      if (mDrawable != null && mTintable)
        mDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

      mTextPaint.setColor(color);

      invalidate();
    });

    // Fast is used for the reaction to a release or an external change. Slow is used while the
    // finger is down.
    mTintAnimation.setDuration(fast ? 50 : 400);
    mTintAnimation.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Clearing the field on end lets the next call skip cancel(). cancel() also fires
        // onAnimationEnd, so the field is cleared either way.
        mTintAnimation = null;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });

    mTintAnimation.start();
  }

  /**
   * The animation use to set the component as out.
   *
   * @param fast The boolean to know if the animation must be set with the fast parameter or not.
   */
  private void showOutAnimation(boolean fast) {
    if (mTintAnimation != null)
      mTintAnimation.cancel();

    mTintAnimation = ValueAnimator.ofFloat(mTouchProgress, 0);

    mTintAnimation.addUpdateListener(animation -> {
      mTouchProgress = (float) mTintAnimation.getAnimatedValue();
      // Unlike the in-animation, this one always interpolates from mButtonColor. The progress
      // value alone sets how far back toward it the colour is.
      final int color = getColor(mButtonColor, mTouchColor, mTouchProgress);

      if (mDrawable != null && mTintable)
        mDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

      mTextPaint.setColor(color);

      invalidate();
    });

    // The slow fade-out is three times longer than the fade-in, so a press stays visible for a
    // while after it ends.
    mTintAnimation.setDuration(fast ? 100 : 1200);
    mTintAnimation.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        mTintAnimation = null;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });

    mTintAnimation.start();
  }

  /**
   * Start the animation use as round wave, when the user pressed the button.
   */
  private void showPressAnimation() {
    // The ripple must reach the corner farthest from the touch, so the opposite edge on each axis
    // is picked. For a 200x100 view touched at (50, 20), that corner is (200, 100) and the radius
    // is sqrt(150² + 80²) = 170.
    int quadrantWidth = mCenterPoint.x < getWidth() / 2f ? getWidth() : 0;
    int quadrantHeight = mCenterPoint.y < getHeight() / 2f ? getHeight() : 0;
    double radius = Math.sqrt(Math.pow(mCenterPoint.x - quadrantWidth, 2) +
      Math.pow(mCenterPoint.y - quadrantHeight, 2));

    if (mRadiusAnimator != null)
      mRadiusAnimator.cancel();

    // The animation starts from the current radius, so a press that interrupts a shrinking ripple
    // grows on from where it is. Rounding up makes sure the circle fully covers the far corner.
    mRadiusAnimator = ValueAnimator.ofFloat(mRadius, (int) Math.ceil(radius));
    mRadiusAnimator.addUpdateListener(animation -> {
      mRadius = (float) animation.getAnimatedValue();
      invalidate();
    });

    mRadiusAnimator.setDuration(350);
    mRadiusAnimator.setInterpolator(new AccelerateInterpolator(1f));
    mRadiusAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        mRadiusAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });

    mRadiusAnimator.start();
  }

  /**
   * Shrink the radius wave back to zero, when the touch is released or canceled.
   *
   * @see RippleButton#onTouchEvent(MotionEvent)
   */
  private void showUpAnimation() {
    if (mRadiusAnimator != null)
      mRadiusAnimator.cancel();

    mRadiusAnimator = ValueAnimator.ofFloat(mRadius, 0);
    mRadiusAnimator.addUpdateListener(animation -> {
      mRadius = (float) animation.getAnimatedValue();
      invalidate();
    });

    mRadiusAnimator.setDuration(300);
    mRadiusAnimator.setInterpolator(new DecelerateInterpolator(2));
    mRadiusAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        mRadiusAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });

    mRadiusAnimator.start();
  }

  /**
   * Get the current background color of the button.
   *
   * @return The current background color of the component.
   */
  int getBackgroundColor() {
    return mBackgroundColor;
  }

  /**
   * Get the drawable set to the image.
   *
   * @return The current drawable set to the component.
   */
  public Drawable getDrawable() {
    return mDrawable;
  }

  /**
   * The boolean to know if the component is matching with the round shape.
   *
   * @return True if the component is round, false otherwise.
   */
  public boolean isRound() {
    return mRound;
  }

  /**
   * Get if the component is a selectable button or not.
   *
   * @return True if the component is a selectable button, false otherwise.
   */
  public boolean isSelectable() {
    return mSelectable;
  }

  /**
   * Check if the current button is toggleable.
   *
   * @return True if the current button is toggleable, false otherwise.
   */
  public boolean isToggleable() {
    return mToggleable;
  }

  @Override
  public void onDraw(Canvas canvas) {
    canvas.save();

    if (mRound) {
      // Some canvases throw on clipPath. In that case the view falls back to a software layer and
      // clips again.
      try {
        canvas.clipPath(mRoundPath);
      } catch (UnsupportedOperationException ex) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.clipPath(mRoundPath);
      }

      canvas.drawColor(mBackgroundColor);
    } else if (!mSquare) {
      // The extra save keeps this clip limited to the background fill. The image, text and ripple
      // are drawn without it.
      canvas.save();

      try {
        canvas.clipPath(mBackgroundPath);
      } catch (UnsupportedOperationException ex) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.clipPath(mBackgroundPath);
      }

      canvas.drawColor(mBackgroundColor);
      canvas.restore();
    } else {
      canvas.drawColor(mBackgroundColor);
    }

    if (mDrawable != null)
      mDrawable.draw(canvas);

    if (mTextLayout != null) {
      canvas.save();

      // Without an image, the text is centred vertically. With an image, it sits just above the
      // bottom padding, under the image.
      if (mDrawable == null)
        canvas.translate(0, (getHeight() - mTextLayout.getHeight()) / 2f);
      else
        canvas.translate(0, getHeight() - mTextLayout.getHeight() - getPaddingBottom());

      mTextLayout.draw(canvas);
      canvas.restore();
    }

    if (mRadius > 0) {
      canvas.save();

      // A square button's ripple grows from the centre of the view as a rounded square, ignoring
      // where it was touched.
      if (mSquare) {
        canvas.drawRoundRect(getWidth() / 2f - mRadius, getHeight() / 2f - mRadius, getWidth() / 2f + mRadius,
          getHeight() / 2f + mRadius, getWidth() / 10f, getWidth() / 10f, mBackgroundPaint);
      } else {
        // The ripple is clipped to the inset shape, so it never covers the outline.
        canvas.clipPath(mPath);
        canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mRadius, mBackgroundPaint);
      }

      canvas.restore();
    }

    // The outline is drawn after the outer restore, so the round clip does not cut off half of its
    // stroke.
    canvas.restore();

    if (mOutline) {
      if (mRound)
        canvas.drawPath(mOutlinePath, mOutlinePaint);
      else
        canvas.drawPath(mPath, mOutlinePaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (!TextUtils.isEmpty(mText) || mDrawable != null) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      int desiredWidth = 0;
      int desiredHeight = 0;

      if (mDrawable != null) {
        desiredWidth = mDrawable.getIntrinsicWidth();
        desiredHeight = mDrawable.getIntrinsicHeight();
      }

      if (!TextUtils.isEmpty(mText)) {
        mTextPaint.setTextSize(mDesiredTextSize);

        // The width comes from measureText, which includes the advance. getTextBounds only
        // supplies the height.
        int textWidth = (int) mTextPaint.measureText(mText, 0, mText.length());
        mTextPaint.getTextBounds(String.valueOf(mText), 0, mText.length(), mTextBounds);
        mTextBounds.right = mTextBounds.left + textWidth;

        desiredWidth = Math.max(desiredWidth, mTextBounds.width());
        desiredWidth += mTextPadding * 2;

        // With an image, the text height is added only if a text layout has already been built by
        // a previous size change.
        if (mDrawable == null)
          desiredHeight = mTextBounds.height();
        else
          desiredHeight += mTextPadding + (mTextLayout == null ? 0 : mTextBounds.height());
      }

      desiredWidth += getPaddingLeft() + getPaddingRight();
      desiredHeight += getPaddingTop() + getPaddingBottom();

      int measuredWidth;
      int measuredHeight;

      if (widthMode == MeasureSpec.EXACTLY)
        measuredWidth = widthSize;
      else if (widthMode == MeasureSpec.AT_MOST)
        measuredWidth = Math.min(desiredWidth, widthSize);
      else
        measuredWidth = desiredWidth;

      // When the content is wider than allowed, the text size shrinks in proportion. For a desired
      // width of 250 and an allowed width of 200, the size is multiplied by 0.8.
      if (widthMode != MeasureSpec.UNSPECIFIED && desiredWidth > widthSize && !TextUtils.isEmpty(mText)) {
        mTextPaint.setTextSize(mTextPaint.getTextSize() * ((float) widthSize / desiredWidth));
        mTextPaint.getTextBounds(String.valueOf(mText), 0, mText.length(), mTextBounds);
        mTextBounds.right = mTextBounds.left + measuredWidth;
      }

      if (heightMode == MeasureSpec.EXACTLY)
        measuredHeight = heightSize;
      else if (heightMode == MeasureSpec.AT_MOST)
        measuredHeight = Math.min(desiredHeight, heightSize);
      else
        measuredHeight = desiredHeight;

      setMeasuredDimension(measuredWidth, measuredHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    setBounds(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A selected toggleable button inside a RippleGroup refuses the press. Returning false
        // also keeps it from getting the rest of the gesture.
        if ((getParent() instanceof RippleGroup) && mToggleable && mSelected) {
          return false;
        }

        // The ripple starts at the touch point with a zero radius.
        mCenterPoint = new PointF(event.getX(), event.getY());
        mRadius = 0;

        showPressAnimation();

        if (mSelected) {
          showOutAnimation(false);
        } else {
          showInAnimation(false);
        }

        mDownTime = System.currentTimeMillis();
        // The result of super is kept, so the later events of the same gesture go to super only if
        // it took the down event.
        mSuperTouch = super.onTouchEvent(event);

        // When no long-click listener has been set, a long press is forwarded to the parent after
        // the system long-press timeout.
        if (!mLongClickListener)
          mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());

        // Returning true always claims the gesture, so this view receives the move, up and cancel
        // events.
        return true;
      case MotionEvent.ACTION_CANCEL:
        // The long press is dropped, so a cancelled gesture never reaches the parent.
        mHandler.removeCallbacks(mLongClickRunnable);
        // After a cancel, the ripple shrinks toward the centre of the view.
        mCenterPoint = new PointF(getWidth() / 2f, getHeight() / 2f);

        showUpAnimation();

        // A selectable button keeps its tint while it is selected. Every other button fades back
        // to its base colour.
        if (mSelectable) {
          if (mSelected) {
            showInAnimation(true);
          } else {
            showOutAnimation(true);
          }
        } else {
          showOutAnimation(true);
        }

        break;
      case MotionEvent.ACTION_UP:
        mHandler.removeCallbacks(mLongClickRunnable);
        mCenterPoint = new PointF(event.getX(), event.getY());

        showUpAnimation();

        // Every release flips the selected state, even for buttons that are not selectable. The
        // flipped state decides the next down animation.
        mSelected = !mSelected;

        if (mSelectable) {
          if (mSelected) {
            showInAnimation(true);
          } else {
            showOutAnimation(true);
          }
        } else {
          showOutAnimation(true);
        }

        // A release within the tap timeout is forwarded to the parent as a click. This happens
        // only when the last listener passed to setOnClickListener was not null.
        if (System.currentTimeMillis() - mDownTime < ViewConfiguration.getTapTimeout() && !mClickListener) {
          ViewParent parent = getParent();

          if (parent instanceof View)
            ((View) parent).performClick();
        }

        break;
    }

    // The event is passed to super only when super handled the down event, so its own click
    // handling sees the whole gesture.
    if (mSuperTouch)
      super.onTouchEvent(event);

    // The return value is true no matter what super returned.
    return true;
  }

  /**
   * Set the current button as selected or deselected, depending of the {@code selected} value.
   *
   * @param selected True if the button must be selected, false otherwise.
   */
  @SuppressWarnings("SameParameterValue")
  public void setButtonSelected(boolean selected) {
    // The state is set right away, and the tint moves to match with the fast animation.
    mSelected = selected;

    if (selected) {
      showInAnimation(true);
    } else {
      showOutAnimation(true);
    }
  }

  /**
   * Set the image as bitmap of the component.
   *
   * @param bitmap The bitmap which will be set in image.
   */
  void setImageBitmap(Bitmap bitmap) {
    mDrawable = new BitmapDrawable(getResources(), bitmap);

    setImageDrawable(mDrawable);
  }

  /**
   * The image drawable, which will be set to the component.
   *
   * @param drawable The drawable which will be set in image.
   */
  public void setImageDrawable(Drawable drawable) {
    mDrawable = drawable;

    // Bounds are set only after the view has a size. Otherwise onSizeChanged will set them later.
    if (getWidth() > 0 && getHeight() > 0)
      setBounds(getWidth(), getHeight());

    // mutate() keeps the colour filter from reaching other users of the same drawable's shared
    // state.
    if (mDrawable != null && mTintable)
      mDrawable.mutate().setColorFilter(mButtonColor, PorterDuff.Mode.SRC_IN);

    requestLayout();
    invalidate();
  }

  /**
   * Set the resource drawable on the component.
   *
   * @param resId The resource drawable use in {@link RippleButton#mDrawable}.
   */
  public void setImageResource(int resId) {
    // A zero id clears the image instead of trying to load resource 0.
    if (resId == 0)
      mDrawable = null;
    else
      mDrawable = ContextCompat.getDrawable(getContext(), resId);

    if (mDrawable != null) {
      // This runs even before layout, when the size is 0x0. onSizeChanged sets the real bounds
      // later.
      setBounds(getWidth(), getHeight());

      if (mTintable) {
        mDrawable.mutate().setColorFilter(mButtonColor, PorterDuff.Mode.SRC_IN);
      }
    }

    invalidate();
  }

  /**
   * The boolean to know if the icon must be square or rounded.
   */
  public void setIsSquare() {
    mSquare = true;
  }

  @Override
  public void setOnClickListener(@Nullable OnClickListener l) {
    super.setOnClickListener(l);

    // The flag is true only when null was the last listener passed.
    mClickListener = l == null;
  }

  @Override
  public void setOnLongClickListener(@Nullable OnLongClickListener l) {
    super.setOnLongClickListener(l);
    // The flag is never reset, so even a null listener turns off forwarding the long press to the
    // parent.
    mLongClickListener = true;
  }

  /**
   * Set the outline state of the component.
   *
   * @param outline The boolean to know if the component must be outlined or not.
   */
  public void setOutline(boolean outline) {
    mOutline = outline;

    // The outline path is rebuilt right away with the current size.
    setBounds(getWidth(), getHeight());
  }

  /**
   * Set the resource of the resource id.
   *
   * @param resId The resource of the drawable.
   */
  public void setResource(@DrawableRes int resId) {
    mResource = resId;
    // This drawable is not tinted, unlike the ones set through setImageDrawable and
    // setImageResource.
    mDrawable = ResourcesCompat.getDrawable(getResources(), resId, getContext().getTheme());

    setBounds(getWidth(), getHeight());
    invalidate();
  }

  /**
   * Set the component as selectable, so that it stays tinted while it is selected.
   */
  void setSelectable() {
    mSelectable = true;
  }

  /**
   * Set the text of the component.
   *
   * @param text The text which must be set on the component.
   */
  public void setText(CharSequence text) {
    // Capitals follow the textAllCaps attribute read at inflation, using Locale.US so the result
    // does not change with the device locale. The one-line text layout is rebuilt right away once
    // the view has a size.
    mText = mCaps ? String.valueOf(text).toUpperCase(Locale.US) : text;

    if (getWidth() > 0 && getHeight() > 0)
      setBounds(getWidth(), getHeight());

    requestLayout();
    invalidate();
  }

  /**
   * Set the text color of the component.
   *
   * @param textColor The color of the text use in the component.
   */
  @SuppressWarnings("JavadocReference")
  public void setTextColor(int textColor) {
    mTextPaint.setColor(textColor);

    invalidate();
  }

  /**
   * Set the text size of the component.
   */
  @SuppressWarnings("WeakerAccess")
  void setTextSize(float textSize) {
    mTextPaint.setTextSize(textSize);
    // The desired size is stored because onMeasure resets the paint to it before shrinking the
    // text to fit.
    mDesiredTextSize = textSize;
    requestLayout();
  }

  /**
   * Set if the current component can be tinted automatically or not.
   *
   * @param tintable The boolean to know if the current button can be tinted automatically or not.
   */
  public void setTintable(boolean tintable) {
    // Only later colour changes are affected. A filter that is already applied stays on the
    // drawable.
    mTintable = tintable;
  }

  /**
   * Set if the button can be toggled or not.
   *
   * @param toggleable The boolean to know if the button can be toggled or not.
   */
  @SuppressWarnings("SameParameterValue")
  void setToggleable(boolean toggleable) {
    mToggleable = toggleable;
  }

  /**
   * The text set from a string resource.
   *
   * @param resId The resource use to set the text.
   */
  public void setText(int resId) {
    setText(getResources().getString(resId));
  }
}
