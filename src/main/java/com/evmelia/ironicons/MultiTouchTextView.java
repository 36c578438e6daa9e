/*
 * An editable text layer: the user taps to place text items, types into them through a hidden text
 * field, and drags or rotates them with on-screen handles. Touch handling hit-tests each item in
 * its own local space. A quick tap either opens the keyboard for the selected item or creates a
 * new item at the tap point, while drags move the item with edge and centre snapping or rotate it
 * with 45° snapping. Each item keeps lists for its matrix, paint, outline colour, background
 * colour, text and justification, and draws from the top entry of each; setters add entries and
 * pass the list to addToHistory. After each change, setBounds rebuilds the item's layouts, box and
 * cursor, and draw renders every item and blinks the cursor using delayed callbacks.
 */
package com.evmelia.ironicons;

import android.content.Context;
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
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

class MultiTouchTextView extends MultiTouchChildView {

  /**
   * Justification codes. They are stored in each item's justification list and mapped to
   * Paint.Align; draw treats any other value as left.
   */
  static final int JUSTIFICATION_LEFT = 0x0001;
  static final int JUSTIFICATION_CENTER = 0x0002;
  static final int JUSTIFICATION_RIGHT = 0x0003;

  /**
   * Gesture state. ACTION_DOWN sets it from where the touch lands, and ACTION_UP or ACTION_CANCEL
   * returns it to NONE.
   */
  private enum Mode {
    NONE,
    MOVING,
    ROTATING
  }

  // For click detection.
  private static final long TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
  // Snap distance while moving.
  private static final float THRESHOLD = 15f;

  /**
   * Text field looked up in loadResources and cleared in releaseResources. Keyboard input goes
   * into it, and setBounds uses its length to place the cursor.
   */
  private EditText mEditText;
  /**
   * Set in setDimensions; getBounds returns a copy of it once the layer is applied.
   */
  private RectF mBoundsRect;
  /**
   * The item that the handles, cursor and style setters act on; null when nothing is selected.
   */
  private TextItem mCurrentTextItem;

  // User options.
  private int mTextColor;
  /**
   * These values also seed the TextItem constructor, so each setter changes the defaults for later
   * items as well as the current item.
   */
  private int mOutlineColor;
  private int mBackgroundColor;
  private int mTextSize;
  private int mJustification;
  private Typeface mTypeFace;

  private Drawable mMoveControl;
  private Drawable mRotateControl;
  /**
   * Side length of both handle icons. It also sets the hit slop: three sizes around the current
   * item and the rotate handle, and two around other items.
   */
  private final int mControlSize;
  private final Paint mCursorPaint = new Paint();
  private final RectF mCursorRect;
  /**
   * Cursor blink state. mCursorPending keeps at most one delayed toggle queued, however often draw
   * runs.
   */
  private boolean mCursorShowing;
  private boolean mCursorPending;
  private boolean mKeyboardShowing;
  /**
   * True when ACTION_DOWN changed the selection, so that gesture's quick release does not open the
   * keyboard.
   */
  private boolean mNewView;
  /**
   * mPrevRotation is the last absolute angle applied, in whole degrees; Integer.MAX_VALUE means no
   * rotation has happened yet. Both fields belong to the view, not to an item.
   */
  private int mRotationOffset;
  private int mPrevRotation = Integer.MAX_VALUE;
  private Mode mMode;
  private PointF mDown;
  private final Paint mBoxPaint;
  private long mDownTime;
  /**
   * Set on every ACTION_DOWN, so the first ACTION_MOVE of a gesture snapshots the item's matrix
   * exactly once.
   */
  private boolean mMatrixDirty;

  /**
   * Items in drawing order, so later items paint over earlier ones; hit-testing walks the list
   * backwards to favour the topmost.
   */
  private final UndoableArrayList<TextItem> mTextItems;

  /**
   * Only paints and sizes are set up here. The handle drawables and text field come from
   * loadResources, which must run before drawControls, because that method reads mMoveControl's
   * bounds.
   */
  MultiTouchTextView(MultiTouchView parent) {
    super(parent);

    mCursorPaint.setStyle(Paint.Style.FILL);
    mCursorPaint.setColor(Color.WHITE);
    mCursorPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.cursor_width));
    mCursorRect = new RectF();

    int gridWidth = getResources().getDimensionPixelSize(R.dimen.crop_grid_width);
    mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mBoxPaint.setStrokeWidth(gridWidth);
    mBoxPaint.setStyle(Paint.Style.STROKE);
    mBoxPaint.setColor(getResources().getColor(R.color.light_gray));

    mControlSize = getResources().getDimensionPixelSize(R.dimen.move_icon_size);
    mTextItems = new UndoableArrayList<>();
  }

  /**
   * Maps the touch point into each item's local space through the inverse of its top matrix, then
   * tests it against the item's box widened by slop. The current item is tried first with the
   * wider slop, so its corner handles outside the box still hit. For example, with mControlSize 48
   * it accepts points 144 units beyond each side, while other items accept 96. Returns null when
   * no box contains the point.
   */
  private TextItem getCurrentTextItem(PointF loc) {
    // See if we have a current.
    float[] inverted = new float[2];
    float[] p = new float[] { loc.x, loc.y };
    if (mCurrentTextItem != null) {
      Matrix inverseMatrix = new Matrix();
      mCurrentTextItem.matrices.getTop().invert(inverseMatrix);
      inverseMatrix.mapPoints(inverted, p);

      RectF boundsCopy = new RectF(mCurrentTextItem.bounds);
      boundsCopy.inset(-mControlSize * 3, -mControlSize * 3);
      if (boundsCopy.contains(inverted[0], inverted[1])) {
        return mCurrentTextItem;
      }
    }

    // See if any others can take it
    for (int i = mTextItems.size() - 1; i >= 0; i--) {
      TextItem item = mTextItems.get(i);
      Matrix inverseMatrix = new Matrix();
      item.matrices.getTop().invert(inverseMatrix);
      inverseMatrix.mapPoints(inverted, p);
      RectF boundsCopy = new RectF(item.bounds);
      boundsCopy.inset(-mControlSize * 2, -mControlSize * 2);
      if (boundsCopy.contains(inverted[0], inverted[1])) {
        return item;
      }
    }

    // We have no match
    return null;
  }

  /**
   * Rebuilds the current item's fill and outline layouts from its top text and paint, then derives
   * its box, its text box and the cursor rectangle. Every style setter, setText and setDimensions
   * call it, so the layouts never lag behind the lists.
   */
  private void setBounds() {
    if (mCurrentTextItem == null) {
      return;
    }

    // Readjust our base points.
    float[] base = new float[2];
    mCurrentTextItem.matrices.getTop().mapPoints(base, new float[] { 0, 0 });
    // Copy of the fill paint drawn as an outline in the stroke colour, so strokeLayout traces the
    // same glyph shapes that layout fills.
    TextPaint outlinePaint = new TextPaint(mCurrentTextItem.paintList.getTop());
    outlinePaint.setColor(mCurrentTextItem.strokeColorList.getTop());
    outlinePaint.setStyle(Paint.Style.STROKE);
    // Both layouts wrap at the view's width, so a long line breaks there rather than growing past
    // the screen.
    mCurrentTextItem.layout = new StaticLayout(mCurrentTextItem.textList.getTop(),
        mCurrentTextItem.paintList.getTop(), (int) getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);
    mCurrentTextItem.strokeLayout = new StaticLayout(mCurrentTextItem.textList.getTop(), outlinePaint,
        (int) getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);

    Rect lineRect = new Rect();
    Rect fullRect = new Rect();
    // The cursor position follows the text field's length rather than the item's stored text; it
    // is 0 when no field is loaded.
    int end = mEditText == null ? 0 : mEditText.getText().length();
    float lineWidth = 0;

    Rect defaultCaret = new Rect();
    outlinePaint.getTextBounds("H", 0, 1, defaultCaret);

    // The first line sets the union rectangle; later lines widen it and extend its bottom. After
    // the loop, lineRect still holds the last line, which gives the cursor its height and top.
    for (int i = 0; i < mCurrentTextItem.strokeLayout.getLineCount(); i++) {
      mCurrentTextItem.strokeLayout.getLineBounds(i, lineRect);
      if (i == 0) {
        fullRect.left = lineRect.left;
        fullRect.top = lineRect.top;
        fullRect.right = lineRect.right;
        fullRect.bottom = lineRect.bottom;
      } else {
        fullRect.left = Math.min(lineRect.left, fullRect.left);
        fullRect.right = Math.max(lineRect.right, fullRect.right);
        fullRect.bottom = Math.max(lineRect.bottom, fullRect.bottom);
      }
      lineWidth = Math.max(lineWidth, mCurrentTextItem.strokeLayout.getLineWidth(i));
    }

    // Adjust our cursor.
    if (mCurrentTextItem != null) {
      // Width of the last line's text from its start up to the cursor index, which gives the
      // caret's x for left alignment.
      float startX = outlinePaint.measureText(mCurrentTextItem.textList.getTop(),
          mCurrentTextItem.strokeLayout.getLineStart(mCurrentTextItem.strokeLayout.getLineCount() - 1), end);
      switch (outlinePaint.getTextAlign()) {
        case LEFT: {
          mCursorRect.left = startX;
          break;
        }
        case CENTER: {
          mCursorRect.left = 0.5f * startX + 0.5f * lineWidth;
          break;
        }
        case RIGHT: {
          mCursorRect.left = lineWidth;
          break;
        }
      }
      // The caret sits 2.5% of the line height right of that x and is 10% of the line height wide;
      // for example, a 60 px line gives a 1.5 offset and a 6 px width.
      mCursorRect.left += lineRect.height() * 0.025f;
      mCursorRect.right = mCursorRect.left + lineRect.height() * 0.1f;
      mCursorRect.top = lineRect.top;
      mCursorRect.bottom = lineRect.bottom;
    } else {
      mCursorRect.left = 0;
      mCursorRect.top = 0;
      mCursorRect.right = defaultCaret.height() * 0.1f;
      mCursorRect.bottom = defaultCaret.height();
    }

    // Calculate boundary box.
    float inset = mCurrentTextItem.paintList.getTop().getTextSize() / 5;
    // Padding is a fifth of the text size. For example, size 50 gives inset 10, so a widest line
    // of 200 with lines spanning 0 to 60 yields a box of (-10,-10,210,70) and text bounds of
    // (0,0,200,60). Draw uses the text bounds to shift justified text.
    mCurrentTextItem.bounds = new RectF(-inset, fullRect.top - inset, lineWidth + inset,
        fullRect.bottom + inset);
    mCurrentTextItem.textBounds = new RectF(0, fullRect.top, lineWidth, fullRect.bottom);

    invalidate();
  }

  /**
   * Converts a view point into the current item's local coordinates; the caller must ensure
   * mCurrentTextItem is non-null.
   */
  private PointF transformWithMatrix(PointF point) {
    Matrix inverseMatrix = new Matrix();
    mCurrentTextItem.matrices.getTop().invert(inverseMatrix);
    float[] tempPoint = new float[] { point.x, point.y };
    inverseMatrix.mapPoints(tempPoint);
    return new PointF(tempPoint[0], tempPoint[1]);
  }

  /**
   * Pushes the current item's size, colours and text into the options panel and text field, then
   * rebuilds its layout. If the size slider is not found, it returns before touching the swatches,
   * field or bounds.
   */
  private void updateCurrentItem() {
    if (mCurrentTextItem != null) {

      VerticalProgressView progress = ((MainActivity) getContext()).findViewById(R.id.options_text_size);
      if (progress == null) {
        // We're only setting these if the view exists already (ie. options are open.)
        return;
      }
      progress.setProgress((int) mCurrentTextItem.paintList.getTop().getTextSize());

      Swatch swatch = ((MainActivity) getContext()).findViewById(R.id.options_text_swatch);
      if (swatch != null) {
        mTextColor = mCurrentTextItem.paintList.getTop().getColor();
        swatch.setColor(mTextColor);
      }

      swatch = ((MainActivity) getContext()).findViewById(R.id.options_text_outline_swatch);
      if (swatch != null) {
        mOutlineColor = mCurrentTextItem.strokeColorList.getTop();
        swatch.setColor(mOutlineColor);
      }

      swatch = ((MainActivity) getContext()).findViewById(R.id.options_text_swatch_background);
      if (swatch != null) {
        mBackgroundColor = mCurrentTextItem.backgroundColorList.getTop();
        swatch.setColor(mBackgroundColor);
      }

      if (mEditText != null) {
        // Loads the item's text into the field and moves the selection to the end, so typing
        // appends.
        mEditText.setText(mCurrentTextItem.textList.getTop());
        mEditText.setSelection(mCurrentTextItem.textList.getTop().length());
      }

      setBounds();
    }
  }

  /**
   * Copies the field's text, as a plain string without spans, into the current item, then stops
   * the cursor drawing. mEditText must be loaded.
   */
  @Override
  void applyChanges() {
    // Assume keyboard is already applied.
    setText(new SpannableStringBuilder(mEditText.getText().toString()));
    mKeyboardShowing = false;
  }

  /**
   * Each item is drawn inside its own save and restore after concatenating its top matrix, so item
   * transforms never leak into one another. After the items, the blinking caret is drawn in the
   * current item's space.
   */
  @Override
  void draw(Canvas c, Bitmap internalBitmap) {
    for (TextItem item : mTextItems) {
      c.save();
      c.concat(item.matrices.getTop());
      // A fully transparent background is skipped; otherwise the fill is clipped to the padded
      // box.
      if (Color.alpha(item.backgroundColorList.getTop()) != 0) {
        c.save();
        c.clipRect(item.bounds);
        c.drawColor(item.backgroundColorList.getTop());
        c.restore();
      }

      if (!TextUtils.isEmpty(item.textList.getTop())) {
        // Shift the text according to its justification.
        switch (item.justificationList.getTop()) {
          case JUSTIFICATION_LEFT:
          default: {
            break;
          }
          // Shifts the layout by half, or all, of the widest line's width to follow the item's
          // justification.
          case JUSTIFICATION_CENTER: {
            c.translate(item.textBounds.width() * 0.5f, 0);
            break;
          }
          case JUSTIFICATION_RIGHT: {
            c.translate(item.textBounds.width(), 0);
            break;
          }
        }
        // A transparent outline is skipped. The outline layout is drawn before the fill, so the
        // fill covers the inner half of each stroke.
        if (Color.alpha(item.strokeColorList.getTop()) != 0) {
          // Stroke is drawn behind, so use a stroke paint.
          item.strokeLayout.draw(c);
        }

        item.layout.draw(c);
      }
      c.restore();
    }

    // The caret blinks only while the keyboard is up, the layer is not applied and an item is
    // selected.
    if (mKeyboardShowing && !isApplied() && mCursorRect != null && mCurrentTextItem != null) {
      if (mCursorShowing) {
        c.save();
        c.concat(mCurrentTextItem.matrices.getTop());
        c.drawRect(mCursorRect.left, mCursorRect.top, mCursorRect.right, mCursorRect.bottom, mCursorPaint);
        c.restore();

        // The visible phase schedules a hide after 500 ms, and the hidden phase schedules a show.
        // Each callback invalidates, which triggers the next draw and keeps the blink going.
        if (!mCursorPending) {
          mCursorPending = true;
          postDelayed(() -> {
            mCursorShowing = false;
            mCursorPending = false;
            invalidate();
          }, 500);
        }
      } else if (!mCursorPending) {
        mCursorPending = true;
        postDelayed(() -> {
          mCursorShowing = true;
          mCursorPending = false;
          invalidate();
        }, 500);
      }
    }
  }

  /**
   * Draws the current item's box, a move icon at its top-left corner and a rotate icon at its
   * bottom-right corner, using the item matrix followed by preTransform.
   */
  @Override
  void drawControls(Canvas c, Matrix preTransform) {
    if (mCurrentTextItem == null) {
      return;
    }
    float[] xy = new float[2];
    Rect ipad = mMoveControl.getBounds();

    Matrix m = new Matrix(mCurrentTextItem.matrices.getTop());
    m.postConcat(preTransform);

    Path bounds = new Path();
    bounds.addRect(mCurrentTextItem.bounds, Path.Direction.CW);
    bounds.transform(m);
    c.drawPath(bounds, mBoxPaint);

    float[] topLeft = new float[2];
    topLeft[0] = mCurrentTextItem.bounds.left;
    topLeft[1] = mCurrentTextItem.bounds.top;
    m.mapPoints(xy, topLeft);

    float[] out = new float[9];
    m.getValues(out);
    // out[1] is MSKEW_X, which equals minus the sine of the rotation, so rot is the negated angle.
    // For example, at 30° the skew is -0.5 and the scale is 0.866, so rot is -30 and rotating by
    // -rot turns the icons +30° with the item.
    float rot = (float) (Math.atan2(out[1], out[0]) * (180.0f / Math.PI));
    c.save();
    // The move icon's bottom-right corner is placed on the box corner and rotated about that
    // corner, keeping the icon just outside the box.
    c.translate(xy[0] - ipad.width(), xy[1] - ipad.height());
    c.rotate(-rot, ipad.width(), ipad.height());
    mMoveControl.draw(c);
    c.restore();

    float[] bottomRight = new float[2];
    bottomRight[0] = mCurrentTextItem.bounds.right;
    bottomRight[1] = mCurrentTextItem.bounds.bottom;
    m.mapPoints(xy, bottomRight);
    c.save();
    // The rotate icon's top-left corner sits on the box's bottom-right corner.
    c.translate(xy[0], xy[1]);
    c.rotate(-rot);
    mRotateControl.draw(c);
    c.restore();
  }

  int getBackgroundColor() {
    return mBackgroundColor;
  }

  /**
   * Once applied, returns a copy of the size set in setDimensions, so callers cannot alter the
   * stored rectangle.
   */
  @Override
  public RectF getBounds() {
    if (isApplied()) {
      return new RectF(mBoundsRect);
    } else {
      return super.getBounds();
    }
  }

  int getOutlineColor() {
    return mOutlineColor;
  }

  int getTextColor() {
    return mTextColor;
  }

  int getTextSize() {
    return mTextSize;
  }

  boolean hasCurrentItem() {
    return mCurrentTextItem != null;
  }

  /**
   * A layer with no items counts as useless.
   */
  @Override
  boolean isUseless() {
    return (mTextItems.size() == 0);
  }

  /**
   * Both icons are tinted red and sized to a square of mControlSize at the origin; drawControls
   * translates the canvas before drawing them.
   */
  @Override
  public void loadResources() {
    // Load supporting drawables.
    mMoveControl = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_small,
        getContext().getTheme());
    mRotateControl = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_rotate_small,
        getContext().getTheme());
    mMoveControl.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    mRotateControl.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    mMoveControl.setBounds(0, 0, mControlSize, mControlSize);
    mRotateControl.setBounds(0, 0, mControlSize, mControlSize);

    // Load editText.
    mEditText = ((MainActivity) getContext()).findViewById(R.id.options_text_invisible);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, PointF localPoint) {
    switch (event.getActionMasked()) {
    // Start the timer on click.
      case MotionEvent.ACTION_DOWN: {
        // Records the press time and point, then resolves which item, if any, the press selects.
        mMatrixDirty = true;
        mDownTime = System.currentTimeMillis();
        mDown = localPoint;
        mNewView = false;

        // When the selection changes, an earlier item left with empty text is removed from the
        // list. The options panel is then synced, and mNewView stops this gesture from opening the
        // keyboard. A press on empty space deselects, so a quick release there creates a new item.
        TextItem preClick = mCurrentTextItem;
        mCurrentTextItem = getCurrentTextItem(localPoint);
        if (preClick != null && preClick == mCurrentTextItem) {
          // Same item tapped again; keep it as is.
        } else {
          if (preClick != null && TextUtils.isEmpty(preClick.textList.getTop())) {
            mTextItems.remove(preClick);
          }
          updateCurrentItem();
          mNewView = true;
        }
        if (mCurrentTextItem == null) {
          return true;
        }
        // A press within three control sizes of the box's bottom-right corner, measured in item
        // space, starts a rotation. Item matrices only translate and rotate, so item units equal
        // pixels; for example, with size 48 the radius is 144.
        final PointF trans = transformWithMatrix(localPoint);
        final double distance = Math.sqrt(
            Math.pow(trans.x - mCurrentTextItem.bounds.right, 2) +
                Math.pow(trans.y - mCurrentTextItem.bounds.bottom, 2));
        if ((int) distance < mControlSize * 3) {
          mMode = Mode.ROTATING;
          float[] xy = new float[] { mCurrentTextItem.bounds.centerX(), mCurrentTextItem.bounds.centerY() };
          mCurrentTextItem.matrices.getTop().mapPoints(xy);
          float xDiff = localPoint.x - xy[0];
          float yDiff = localPoint.y - xy[1];
          double radians = Math.atan2(yDiff, xDiff);
          int degrees = (int) Math.toDegrees(radians);
          if (mPrevRotation == Integer.MAX_VALUE) {
            mPrevRotation = 0;
          }
          // The offset subtracts the finger's starting angle so rotation does not jump. For
          // example, with the finger at 30° and a previous rotation of 10, the offset is 20; a
          // move to 50° then yields 30, a change of 20.
          mRotationOffset = degrees - mPrevRotation;
        } else {
          mMode = Mode.MOVING;
        }

        break;
      }
      // Move or rotate the current item.
      case MotionEvent.ACTION_MOVE: {
        if (mCurrentTextItem == null) {
          return true;
        }
        // Adds a copy of the matrix as the new top, so the whole drag edits the copy and the
        // pre-gesture matrix remains below it.
        if (mMatrixDirty) {
          mCurrentTextItem.matrices.add(new Matrix(mCurrentTextItem.matrices.getTop()));
          addToHistory(mCurrentTextItem.matrices);
          mMatrixDirty = false;
        }
        if (mMode == Mode.MOVING) {
          float[] matrixValues = new float[9];
          mCurrentTextItem.matrices.getTop().getValues(matrixValues);
          float x = matrixValues[Matrix.MTRANS_X];
          float y = matrixValues[Matrix.MTRANS_Y];

          float deltaX = localPoint.x - mDown.x;
          float deltaY = localPoint.y - mDown.y;

          // Adding the matrix's own translation before inverting cancels it. What remains is the
          // finger delta rotated into item space, and pre-translating by it moves the item on
          // screen by exactly that delta.
          PointF translation = transformWithMatrix(new PointF(deltaX + x, deltaY + y));
          mCurrentTextItem.matrices.getTop().preTranslate(translation.x, translation.y);

          RectF transBounds = new RectF();
          mCurrentTextItem.matrices.getTop().mapRect(transBounds, mCurrentTextItem.bounds);

          // The box snaps to the view centre on each axis when within 15 px of it. For example, a
          // box centred at x 307 in a 600-wide view is shifted by -7.
          float thresh = THRESHOLD;
          float horizontalCenterDiff = transBounds.centerX() - getWidth() / 2f;
          if (Math.abs(horizontalCenterDiff) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(-horizontalCenterDiff, 0f);
          }
          float verticalCenterDiff = transBounds.centerY() - getHeight() / 2f;
          if (Math.abs(verticalCenterDiff) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(0f, -verticalCenterDiff);
          }

          // The top edge takes precedence over the bottom edge, and the left edge over the right.
          // Each test uses the box position from before the centre snap.
          if (Math.abs(transBounds.top) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(0f, -transBounds.top);
          } else if (Math.abs(getHeight() - transBounds.bottom) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(0f, getHeight() - transBounds.bottom);
          }

          if (Math.abs(transBounds.left) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(-transBounds.left, 0f);
          } else if (Math.abs(getWidth() - transBounds.right) < thresh) {
            mCurrentTextItem.matrices.getTop().postTranslate(getWidth() - transBounds.right, 0f);
          }

          // Resetting the anchor makes each move apply only the distance since the previous event.
          mDown = localPoint;
        } else if (mMode == Mode.ROTATING) {
          // The finger angle around the item's on-screen centre, less the starting offset, gives
          // the target absolute angle.
          float[] xy = new float[] { mCurrentTextItem.bounds.centerX(), mCurrentTextItem.bounds.centerY() };
          mCurrentTextItem.matrices.getTop().mapPoints(xy);
          float xDiff = localPoint.x - xy[0];
          float yDiff = localPoint.y - xy[1];
          double radians = Math.atan2(yDiff, xDiff);
          double degrees = (int) Math.toDegrees(radians) - mRotationOffset;

          // Account for snap rotation.
          double correction = Math.abs(degrees % 45D);
          // Snaps to the nearest multiple of 45 when within 2°. For example, 44 has remainder 44,
          // so it becomes 45; -46 has remainder magnitude 1, so it becomes -45.
          if (correction < 2 || correction > 43) {
            degrees = Math.round(degrees / 45D) * 45D;
          }

          // Only the change since the last applied angle is added, rotating about the on-screen
          // centre, which is why the call is postRotate.
          if (degrees != mPrevRotation) {
            mCurrentTextItem.matrices.getTop().postRotate((int) degrees - mPrevRotation, xy[0], xy[1]);
            mPrevRotation = (int) degrees;
          }
        }

        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP: {
        mMode = Mode.NONE;
        if (mCurrentTextItem != null) {
          // Display keyboard.
          if (!mNewView && System.currentTimeMillis() - mDownTime < TAP_TIMEOUT) {
            // A quick tap on an item that was already selected focuses the field and shows the
            // soft keyboard.
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }
          }
        } else {
          // Make a new TextItem at the tapped location.
          if (System.currentTimeMillis() - mDownTime < TAP_TIMEOUT && mEditText != null) {

            if (mCurrentTextItem != null) {
              mCurrentTextItem.textList.replaceTop(
                  new SpannableStringBuilder(mCurrentTextItem.textList.getTop().toString()));
            }

            // The new item's local origin, where the layout's top-left corner sits, is placed at
            // the tap point.
            mCurrentTextItem = new TextItem();
            Matrix m = new Matrix();
            m.preTranslate(localPoint.x, localPoint.y);
            mCurrentTextItem.matrices.add(m);

            mTextItems.add(mCurrentTextItem);
            // The field is cleared so typing starts fresh, and setBounds builds the empty layout
            // and caret before the keyboard appears.
            addToHistory(mTextItems);

            mEditText.setText("");
            setBounds();

            // Display keyboard.
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }
          }
        }
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        mMode = Mode.NONE;
        break;
      }
    }
    return true;
  }

  /**
   * After this call, loadResources must run again before controls are drawn or touches that use
   * the field arrive.
   */
  @Override
  public void releaseResources() {
    mMoveControl = null;
    mRotateControl = null;
    mEditText = null;
  }

  /**
   * Always updates the default colour for new items, but adds a history entry only when an item is
   * selected.
   */
  void setBackgroundColor(int color) {
    mBackgroundColor = color;

    if (mCurrentTextItem != null) {
      mCurrentTextItem.backgroundColorList.add(mBackgroundColor);
      addToHistory(mCurrentTextItem.backgroundColorList);
      invalidate();
    }
  }

  /**
   * Below the minimum size, the applied bounds are scaled by the factor from
   * BitmapRepository.getScale; the layout is then rebuilt for the new width.
   */
  @Override
  public void setDimensions(int width, int height) {
    super.setDimensions(width, height);
    if (width >= MIN_WIDTH && height >= MIN_HEIGHT) {
      mBoundsRect = new RectF(0, 0, width, height);
    } else {
      float scale = BitmapRepository.getScale(MIN_WIDTH, MIN_HEIGHT, width, height);
      mBoundsRect = new RectF(0, 0, width * scale, height * scale);
    }
    setBounds();
  }

  // Sets both the paint's text alignment and the item's justification.
  void setJustification(int justification) {
    // Alignment is changed on the top paint itself rather than on a copy, so only the
    // justification list gains an entry. An unknown code leaves the alignment unchanged but is
    // still recorded.
    mJustification = justification;

    if (mCurrentTextItem != null) {
      switch (mJustification) {
        case JUSTIFICATION_LEFT: {
          mCurrentTextItem.paintList.getTop().setTextAlign(Paint.Align.LEFT);
          break;
        }
        case JUSTIFICATION_CENTER: {
          mCurrentTextItem.paintList.getTop().setTextAlign(Paint.Align.CENTER);
          break;
        }
        case JUSTIFICATION_RIGHT: {
          mCurrentTextItem.paintList.getTop().setTextAlign(Paint.Align.RIGHT);
          break;
        }
      }
      mCurrentTextItem.justificationList.add(mJustification);
      addToHistory(mCurrentTextItem.justificationList);
      setBounds();
      invalidate();
    }
  }

  /**
   * Ignored once applied. Showing the keyboard adds a plain-text copy of the current text as the
   * new top, so an editing session gets its own entry; hiding it swaps the top for a plain-text
   * copy of itself.
   */
  @Override
  void setKeyboardChange(boolean show) {
    if (!isApplied()) {
      mKeyboardShowing = show;
      if (!show) {
        if (mCurrentTextItem != null) {
          mCurrentTextItem.textList.replaceTop(
              new SpannableStringBuilder(mCurrentTextItem.textList.getTop().toString()));
        }
      } else {
        if (mCurrentTextItem != null) {
          mCurrentTextItem.textList.add(
              new SpannableStringBuilder(mCurrentTextItem.textList.getTop().toString()));
        }
      }
      setBounds();
    }
  }

  /**
   * The caret takes the outline colour when that colour has any alpha, and the text colour
   * otherwise.
   */
  void setOutlineColor(int color) {
    mOutlineColor = color;
    if (Color.alpha(mOutlineColor) > 0) {
      mCursorPaint.setColor(mOutlineColor);
    } else {
      mCursorPaint.setColor(mTextColor);
    }

    if (mCurrentTextItem != null) {
      mCurrentTextItem.strokeColorList.add(mOutlineColor);
      addToHistory(mCurrentTextItem.strokeColorList);
      setBounds();
      invalidate();
    }
  }

  /**
   * Replaces the top text instead of adding an entry, so typing does not create history steps.
   */
  void setText(Editable text) {
    if (mCurrentTextItem != null) {
      mCurrentTextItem.textList.replaceTop(text);
      setBounds();
    }
  }

  void setTextColor(int color) {
    mTextColor = color;
    super.setColor(mTextColor);

    if (Color.alpha(mOutlineColor) > 0) {
      mCursorPaint.setColor(mOutlineColor);
    } else {
      mCursorPaint.setColor(mTextColor);
    }

    if (mCurrentTextItem != null) {
      TextPaint paint = new TextPaint(mCurrentTextItem.paintList.getTop());
      paint.setColor(mTextColor);
      mCurrentTextItem.paintList.add(paint);
      addToHistory(mCurrentTextItem.paintList);
      setBounds();
      invalidate();
    }
  }

  void setTextSize(int textSize) {
    mTextSize = textSize;

    if (mCurrentTextItem != null) {
      // Copies the top paint and adds the copy, leaving the earlier paint unchanged. The stroke
      // width is 15% of the size; for example, size 40 gives 6.
      TextPaint paint = new TextPaint(mCurrentTextItem.paintList.getTop());
      paint.setTextSize(mTextSize);
      // Stroke size is relative to font size.
      paint.setStrokeWidth(mTextSize * 0.15f);
      mCurrentTextItem.paintList.add(paint);
      addToHistory(mCurrentTextItem.paintList);
      setBounds();
      invalidate();
    }
  }

  void setTypeFace(Typeface face) {
    mTypeFace = face;

    if (mCurrentTextItem != null) {
      TextPaint paint = new TextPaint(mCurrentTextItem.paintList.getTop());
      paint.setTypeface(face);
      mCurrentTextItem.paintList.add(paint);
      addToHistory(mCurrentTextItem.paintList);
      setBounds();
      invalidate();
    }
  }

  /**
   * After an undo, a current item that was removed is deselected, and a remaining one is resynced
   * with the panel; with no selection, only the bounds are recomputed.
   */
  @Override
  void undoPerformed() {
    if (mCurrentTextItem != null && !mTextItems.contains(mCurrentTextItem)) {
      mCurrentTextItem = null;
    } else if (mCurrentTextItem != null) {
      updateCurrentItem();
    } else {
      setBounds();
    }
  }

  @Override
  boolean showZoom() {
    return false;
  }

  /**
   * Per-item state. Each styling property is a list whose top entry is the one in effect. The box,
   * text box and both layouts hold nothing useful until setBounds runs.
   */
  private class TextItem {
    UndoableArrayList<Matrix> matrices;
    UndoableArrayList<TextPaint> paintList;
    UndoableArrayList<Integer> strokeColorList;
    UndoableArrayList<Integer> backgroundColorList;
    RectF bounds;
    RectF textBounds;
    StaticLayout layout;
    StaticLayout strokeLayout;
    UndoableArrayList<Editable> textList;
    UndoableArrayList<Integer> justificationList;

    /**
     * Every list starts with one entry built from the view's current options: colour, size, stroke
     * width, alignment, typeface, outline, background and justification. The text list starts with
     * empty text.
     */
    TextItem() {
      matrices = new UndoableArrayList<>();
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(mTextColor);
      paint.setLinearText(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setTextSize(mTextSize);
      paint.setStrokeWidth(mTextSize * 0.15f);
      switch (mJustification) {
        case JUSTIFICATION_LEFT:
        default: {
          paint.setTextAlign(Paint.Align.LEFT);
          break;
        }
        case JUSTIFICATION_CENTER: {
          paint.setTextAlign(Paint.Align.CENTER);
          break;
        }
        case JUSTIFICATION_RIGHT: {
          paint.setTextAlign(Paint.Align.RIGHT);
          break;
        }
      }
      paint.setTypeface(mTypeFace);
      paintList = new UndoableArrayList<>();
      paintList.add(paint);
      strokeColorList = new UndoableArrayList<>();
      strokeColorList.add(mOutlineColor);
      backgroundColorList = new UndoableArrayList<>();
      backgroundColorList.add(mBackgroundColor);

      bounds = new RectF();

      textList = new UndoableArrayList<>();
      textList.add(new SpannableStringBuilder());

      justificationList = new UndoableArrayList<>();
      justificationList.add(mJustification);
    }
  }
}
