/*
 * Draws a news-style caption: a logo bitmap near the bottom-right, a red box holding a title
 * string, and a white headline box laid over the lower part of the red box. loadResources derives
 * all sizes from the view dimensions and the logo's aspect ratio, then setRects builds the
 * layouts, boxes and caret position for the current headline. The headline box grows upward as
 * lines are added, and the red box always sits above it. Each touch-up shows the keyboard and
 * records an undo snapshot, and setHeadline stores the text in upper case. The caret blinks the
 * same way as in the meme view, but in black.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Locale;

class MultiTouchNewsView extends MultiTouchChildView {

    private static final int RED_COLOR = Color.parseColor("#cc0000");

    private Bitmap mLogo;
    private TextPaint mTextPaint;
    private TextPaint mRedPaint;

    private StaticLayout mHeadlineLayout;
    private StaticLayout mTitleLayout;

    private RectF mLogoRect;
    private Rect mHeadlineRect;
    private Rect mTitleRect;

    private int mPadding;

    private Paint mCursorPaint;
    private RectF mCursorRect;
    private boolean mCursorPending;
    private boolean mCursorShowing;

    private EditText mEditText;

    MultiTouchNewsView(MultiTouchView parent) {
        super(parent);
    }

    @Override
    void draw(Canvas canvas, Bitmap bitmap) {
        // Nothing is drawn before loadResources runs or after releaseResources clears the rects.
        if (mLogoRect != null && mTitleRect != null) {
            canvas.drawBitmap(mLogo, new Rect(0, 0, mLogo.getWidth(), mLogo.getHeight()), mLogoRect,
                              null);

            // draw the breaking news box
            canvas.save();
            // Fills the red box and draws the title inset by the padding.
            canvas.clipRect(mTitleRect, Region.Op.INTERSECT);
            canvas.drawColor(RED_COLOR);
            canvas.translate(mTitleRect.left + mPadding, mTitleRect.top + mPadding);
            mTitleLayout.draw(canvas);
            canvas.restore();

            // draw the headline box
            canvas.save();
            // The white box starts one padding width to the right of the red box and shares its
            // bottom edge, leaving red showing above it and as a strip down its left side.
            canvas.clipRect(mHeadlineRect, Region.Op.INTERSECT);
            canvas.drawColor(0xFFFFFFFF);
            canvas.restore();

            // draw the text
            canvas.save();
            canvas.translate(mHeadlineRect.left + mPadding, mHeadlineRect.top + mPadding);
            mHeadlineLayout.draw(canvas);
            canvas.restore();
        }

        if (isApplied() || !isKeyboardShowing() || isApplied() || mCursorRect == null) {
            return;
        }

        if (mCursorShowing) {
            canvas.save();
            canvas.drawRect(mCursorRect.left, mCursorRect.top, mCursorRect.right, mCursorRect.bottom,
                            mCursorPaint);
            canvas.restore();

            if (!mCursorPending) {
                mCursorPending = true;
                postDelayed(() -> {
                    mCursorShowing = false;
                    mCursorPending = false;
                    invalidate();
                }, 500);
            }
        } else {
            if (!mCursorPending) {
                mCursorPending = true;
                postDelayed(() -> {
                    mCursorShowing = true;
                    mCursorPending = false;
                    invalidate();
                }, 500);
            }
        }
    }

    String getHeadline() {
        return mHeadlineLayout == null ? "" : mHeadlineLayout.getText().toString();
    }

    @Override
    void loadResources() {
        mLogo = BitmapRepository.get().decodeResource(getContext(), R.drawable.cnnn,
                                                      new Options(0, 0));
        // The logo is an eighth of the smaller side wide and sits 1.5 widths from the right edge
        // and half a width above the bottom; its height follows its aspect ratio. For example, a
        // 1080x1920 view with a 2:1 logo gives x 877.5 to 1012.5 and y 1785 to 1852.5.
        float width = (float) Math.min(getWidth(), getHeight()) / 8f;
        float left = getWidth() - width * 1.5f;
        float bottom = getHeight() - width * 0.5f;
        float top = bottom - (width / ((float) mLogo.getWidth() / (float) mLogo.getHeight()));
        mLogoRect = new RectF(left, top, left + width, bottom);

        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setLinearText(true);
        // The text is a third of the logo height, and the padding is a third of that; for 67.5
        // these give 22.3 and 7.
        mTextPaint.setTextSize(mLogoRect.height() * 0.33f);
        mPadding = (int) (mTextPaint.getTextSize() * 0.33f);
        mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "arial_bold.ttf"));

        mRedPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mRedPaint.setColor(0xFFFFFFFF);
        mRedPaint.setTextSize(mTextPaint.getTextSize());
        mRedPaint.setTypeface(mTextPaint.getTypeface());

        mCursorPaint = new Paint();
        mCursorRect = new RectF();
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(0xFF000000);
        mCursorPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.cursor_width));

        // setRects reads the paints, padding, logo rect and caret rect, so it has to come after
        // they are all set.
        setRects("");

        mEditText = ((MainActivity) getContext()).findViewById(R.id.options_text_invisible);
    }

    @Override
    boolean onTouchEvent(MotionEvent event, PointF firstTouch) {
        if ((event.getAction() == MotionEvent.ACTION_UP) && !isApplied()) {
            InputMethodManager imm = (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(mEditText, 0);

            // Snapshot taken before editing. Undo restores it only if the headline has changed
            // since, and redo always returns false.
            final String text = getHeadline();

            getParent().addToHistory(this, new UndoableRedoable() {
                @Override
                public boolean undo() {
                    if (!text.equals(mHeadlineLayout.getText().toString())) {
                        setHeadline(text);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean redo() {
                    return false;
                }
            });
        }

        return false;
    }

    @Override
    void releaseResources() {
        mLogo = null;
        mLogoRect = null;
        mTextPaint = null;
        mHeadlineRect = null;
        mTitleRect = null;
        mTitleLayout = null;
        mEditText = null;
    }

    private void setRects(String headline) {
        // set rect for headline text
        float width = getWidth();
        // The left margin mirrors the logo's gap from the right edge, and the headline ends 10% of
        // the logo width before the logo. For the example above this gives left 67 and right 864.
        int left = (int) (width - mLogoRect.right);
        int right = (int) (mLogoRect.left - mLogoRect.width() * 0.1f);
        mHeadlineLayout = new StaticLayout(headline, mTextPaint, right - left - mPadding * 2,
                                           Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

        // The bottom is aligned with the logo's bottom, and the top rises by the layout height
        // plus padding, so extra lines grow upward.
        mHeadlineRect = new Rect(left + mPadding,
                                 (int) (mLogoRect.bottom - mHeadlineLayout.getHeight()) - mPadding,
                                 right, (int) (mLogoRect.bottom));

        // set rect for breaking news box
        String title = getResources().getString(R.string.breaking_news);
        // The layout width is the measured title width plus twice the padding, so the title stays
        // on one line.
        mTitleLayout = new StaticLayout(title, mRedPaint,
                                        (int) (mRedPaint.measureText(title)) + mPadding * 2,
                                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
        // The title box is capped at the headline's right edge and extends down to the headline's
        // bottom behind the white box.
        mTitleRect = new Rect(left, mHeadlineRect.top - mTitleLayout.getHeight() - mPadding,
                              Math.min(mHeadlineRect.right,
                                       left + mTitleLayout.getWidth() + mPadding),
                              mHeadlineRect.bottom);

        if (!TextUtils.isEmpty(headline)) {
            // Lines are left-aligned, so the caret x is the width of the last line's text measured
            // from its start.
            float right2 = mTextPaint.measureText(headline,
                                                  mHeadlineLayout.getLineStart(
                                                          mHeadlineLayout.getLineCount() - 1),
                                                  headline.length());

            Rect r = new Rect();
            mHeadlineLayout.getLineBounds(mHeadlineLayout.getLineCount() - 1, r);
            mCursorRect.left = right2;
            mCursorRect.left += r.height() * 0.025f;
            mCursorRect.right = mCursorRect.left + r.height() * 0.1f;
            mCursorRect.top = r.top;
            mCursorRect.bottom = r.bottom;
        } else {
            Rect r = new Rect();
            mTextPaint.getTextBounds("Hy", 0, 2, r);
            mCursorRect.left = 0;
            mCursorRect.top = 0;
            mCursorRect.right = mCursorRect.left + r.height() * 0.1f;
            mCursorRect.bottom = r.height();
        }

        // Moves the caret into headline-box coordinates, matching the translate draw applies to
        // the headline text.
        mCursorRect.offset(mHeadlineRect.left + mPadding, mHeadlineRect.top + mPadding);
    }

    void setHeadline(String text) {
        // Upper-cases with the default locale and rebuilds every box, so loadResources must have
        // run first.
        setRects(text.toUpperCase(Locale.getDefault()));
        invalidate();
    }

    @Override
    boolean showZoom() {
        return false;
    }
}
