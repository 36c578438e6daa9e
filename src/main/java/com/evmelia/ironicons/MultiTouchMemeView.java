/*
 * Draws two centred captions over the image: an upper block anchored at the top of the view and a
 * lower block anchored at the bottom. Each block is drawn twice, a black outline pass and then a
 * white fill pass, at a size taken from the view's smaller side. Typed text arrives through
 * setText, which writes to whichever block mMode selects, while a trailing newline moves editing
 * to the other block instead. switchMode syncs a hidden EditText with the active block and records
 * an undo snapshot, and it does nothing until loadResources has found that EditText. After every
 * text change the caret rectangle is recomputed, and draw makes it blink through posted callbacks.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class MultiTouchMemeView extends MultiTouchChildView {

    static final int MODE_UPPER = 1;
    private static final int MODE_LOWER = 2;

    private final TextPaint mTextPaint;
    private final TextPaint mStrokePaint;
    private StaticLayout mUpperLayout;
    private StaticLayout mLowerLayout;
    private StaticLayout mUpperStrokeLayout;
    private StaticLayout mLowerStrokeLayout;
    /**
     * Starts at 0, which matches neither mode, so the first switchMode call to either mode counts
     * as a change and records history.
     */
    private int mMode;

    private Paint mCursorPaint;
    private RectF mCursorRect;
    /**
     * True while a blink toggle is posted, so repeated draws post at most one callback at a time.
     */
    private boolean mCursorPending;
    private boolean mCursorShowing;

    private EditText mEditText;

    MultiTouchMemeView(MultiTouchView parent) {
        super(parent);

        // Text size and stroke width are left unset here and are applied in setDimensions once the
        // view size is known.
        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setLinearText(true);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "impact-opt.ttf");
        mTextPaint.setTypeface(typeface);

        mStrokePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mStrokePaint.setColor(0xFF000000);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setTypeface(typeface);
    }

    @Override
    void draw(Canvas canvas, Bitmap bitmap) {
        if (mUpperLayout != null) {
            // The outline is drawn first so the fill covers the inner half of the stroke, leaving
            // a black rim around white letters.
            mUpperStrokeLayout.draw(canvas);
            mUpperLayout.draw(canvas);
        }

        if (mLowerLayout != null) {
            int sc = canvas.save();
            // Shifts the lower block so its last line ends at the bottom edge of the view.
            canvas.translate(0, getHeight() - mLowerLayout.getHeight());

            mLowerStrokeLayout.draw(canvas);
            mLowerLayout.draw(canvas);

            canvas.restoreToCount(sc);
        }

        // The caret is only drawn while the keyboard is up and the view is not applied.
        if (isApplied() || !isKeyboardShowing() || isApplied() || mCursorRect == null) {
            return;
        }

        // Each frame shows or hides the caret and schedules the opposite state 500 ms later, which
        // redraws and continues the blink.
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

    @Override
    void loadResources() {
        mCursorPaint = new Paint();
        mCursorRect = new RectF();
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(0xFFFFFFFF);
        mCursorPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.cursor_width));

        // Builds empty layouts so draw and switchMode have layouts to read before any text is
        // typed.
        setUpperText("");
        setLowerText("");

        mEditText = ((MainActivity) getContext()).findViewById(R.id.options_text_invisible);
    }

    @Override
    boolean onTouchEvent(MotionEvent event, PointF firstTouch) {
        if ((event.getAction() == MotionEvent.ACTION_UP) && !isApplied()) {
            // Picks the block from the half where the first touch landed; for example, with a
            // height of 800, a touch at y 300 edits the upper block.
            if (firstTouch.y < getHeight() / 2f) {
                switchMode(MODE_UPPER);
            } else {
                switchMode(MODE_LOWER);
            }

            InputMethodManager imm = (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(((MainActivity) getContext()).
                              findViewById(R.id.options_text_invisible), 0);
        }

        return false;
    }

    @Override
    void releaseResources() {
        mCursorRect = null;
        mCursorPaint = null;
        mEditText = null;
    }

    @Override
    public void setDimensions(int width, int height) {
        super.setDimensions(width, height);

        // With a 1080x1920 view the text size is 90 and the outline is 13.5 wide.
        float size = Math.min(width, height) / 12f;
        mTextPaint.setTextSize(size);
        mStrokePaint.setTextSize(size);
        mStrokePaint.setStrokeWidth(size * 0.15f);
    }

    public String setText(String text) {
        // A trailing newline is never stored; it switches blocks and returns the other block's
        // text, or "" if that block has no layout.
        if (text.length() > 0 && text.subSequence(text.length() - 1, text.length()).
                toString().equalsIgnoreCase("\n")) {
            if (mMode == MODE_UPPER) {
                switchMode(MODE_LOWER);

                if (mLowerLayout != null) {
                    return mLowerLayout.getText().toString();
                }
            } else {
                switchMode(MODE_UPPER);

                if (mUpperLayout != null) {
                    return mUpperLayout.getText().toString();
                }
            }

            return "";
        } else {
            if (mMode == MODE_UPPER) {
                setUpperText(text);
            } else {
                setLowerText(text);
            }
            return text;
        }
    }

    private void setUpperText(String text) {
        // Both layouts use the view width, centred alignment and no extra spacing, with the same
        // typeface and size, so the outline and fill line up.
        mUpperLayout = new StaticLayout(text, mTextPaint, (int) getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        mUpperStrokeLayout = new StaticLayout(
                text, mStrokePaint, (int) getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f,
                0.0f, true);
        setCursorRect();
        invalidate();
    }

    private void setLowerText(String text) {
        mLowerLayout = new StaticLayout(text, mTextPaint, (int) getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        mLowerStrokeLayout = new StaticLayout(text, mStrokePaint, (int) getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        setCursorRect();
        invalidate();
    }

    private void setCursorRect() {
        // The caret follows the outline layout of the active block. With mMode still 0, the lower
        // layout is used.
        StaticLayout layout = mMode == MODE_UPPER ? mUpperStrokeLayout : mLowerStrokeLayout;

        if (layout == null) {
            return;
        }

        if (!TextUtils.isEmpty(layout.getText())) {
            // Because lines are centred, the last line ends at half the width plus half its
            // measured width; for example, width 1000 and a 400-wide line give x 700. The caret is
            // then nudged by 2.5% of the line height and made 10% of it wide.
            float right = mTextPaint.measureText(layout.getText(), layout.getLineStart(layout.
                    getLineCount() - 1), layout.getText().length());
            Rect r = new Rect();
            layout.getLineBounds(layout.getLineCount() - 1, r);
            mCursorRect.left = getWidth() / 2f + right / 2f;
            mCursorRect.left += r.height() * 0.025f;
            mCursorRect.right = mCursorRect.left + r.height() * 0.1f;
            mCursorRect.top = r.top;
            mCursorRect.bottom = r.bottom;
        } else {
            Rect r = new Rect();
            // On empty text the caret sits at the centre, as tall as the bounds of "Hy", which
            // covers both the cap height and the descender.
            mTextPaint.getTextBounds("Hy", 0, 2, r);
            mCursorRect.left = getWidth() / 2f;
            mCursorRect.top = 0;
            mCursorRect.right = mCursorRect.left + r.height() * 0.1f;
            mCursorRect.bottom = r.height();
        }

        if (mMode == MODE_LOWER) {
            // Applies the same shift draw uses for the lower block, so the caret lands on its
            // text.
            mCursorRect.offset(0, getHeight() - mLowerStrokeLayout.getHeight());
        }
    }

    void switchMode(int toMode) {
        // Does nothing until loadResources has set the EditText, and again after releaseResources.
        if (mEditText == null) {
            return;
        }

        // History is recorded only on a real mode change. It snapshots the target block's text
        // before editing starts, and undo restores that text only if it has changed, returning
        // false otherwise. Redo always does nothing.
        if (toMode != mMode) {

            switch (toMode) {
                case MODE_UPPER: {
                    final String upperText = mUpperLayout == null ? "" :
                            mUpperLayout.getText().toString();

                    getParent().addToHistory(this, new UndoableRedoable() {
                        @Override
                        public boolean undo() {
                            if (mUpperLayout == null || !upperText.equals(
                                    mUpperLayout.getText().toString())) {
                                setUpperText(upperText);
                                // When the mode already matches, this nested call only reloads the
                                // EditText.
                                switchMode(MODE_UPPER);
                                return true;
                            }

                            return false;
                        }

                        @Override
                        public boolean redo() {
                            return false;
                        }
                    });
                    break;
                }

                case MODE_LOWER: {
                    if (mLowerLayout != null) {
                        final String lowerText = mLowerLayout == null ? ""
                                : mLowerLayout.getText().toString();

                        getParent().addToHistory(this, new UndoableRedoable() {
                            @Override
                            public boolean undo() {
                                if (mLowerLayout == null || !lowerText.equals(
                                        mLowerLayout.getText().toString())) {
                                    setLowerText(lowerText);
                                    switchMode(MODE_LOWER);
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
                    break;
                }
            }
        }
        // The mode is set even when unchanged, and the EditText is reloaded with the block's text
        // with the selection placed at the end, so typing appends.
        mMode = toMode;

        if (mMode == MODE_UPPER) {
            mEditText.setText(mUpperLayout != null ? mUpperLayout.getText() : "");
        } else {
            mEditText.setText(mLowerLayout != null ? mLowerLayout.getText() : "");
        }
        mEditText.setSelection(mEditText.getText().length());
    }
}
