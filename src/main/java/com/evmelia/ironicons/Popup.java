/*
 * A FrameLayout that draws its children plus a triangular arrow pointing up or down, with a
 * translucent, offset copy of everything as a drop shadow. init reads dimensions and styled
 * attributes, and setArrowOrientation sets padding to leave room for the arrow and shadow. getPath
 * rebuilds the fill and border paths whenever orientation, offset or size changes. onSizeChanged
 * allocates an alpha-only bitmap the size of the view, and dispatchDraw renders into it first,
 * then draws it shifted by the shadow offsets beneath the real content.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class Popup extends FrameLayout {

    public static final int ORIENTATION_UP = 1;
    public static final int ORIENTATION_DOWN = 2;


    /**
     * The arrow's width is its height times this ratio; for a height of 30 the width is
     * (int)(30*1.1547...) = 34.
     */
    private static final double mRatio = 1.1547005383792515;

    private Paint mPaint;
    private Paint mBorderPaint;
    private int mBorderWidth;
    private Path mPath;
    private Path mBorderPath;

    private int mTriangleHeight;
    private int mOffset;

    private Bitmap mShadowBitmap;
    private Canvas mShadowCanvas;
    private Paint mShadowPaint;
    private int SHADOW_X;
    private int SHADOW_Y;

    private int mOrientation;

    public Popup(Context context) {
        super(context);
        init(null);
    }

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Popup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Popup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * For ORIENTATION_UP the base sits at y = triangleHeight + 2*border with the apex at y = 0.
     * Otherwise the apex is at the bottom edge, using getHeight(), which is 0 before layout, so
     * that path is only right once onSizeChanged calls this again. With offset 40, height 30 and
     * border 2, UP gives a=(40,34), b=(74,34), c=(57,0).
     */
    private void getPath() {

        int triangleWidth = (int)((double)mTriangleHeight * mRatio);

        Point a, b, c;


        if (mOrientation == ORIENTATION_UP) {
            a = new Point(mOffset, mTriangleHeight + 2*mBorderWidth);
            b = new Point(mOffset + triangleWidth , mTriangleHeight + 2*mBorderWidth);
            c = new Point(mOffset + triangleWidth / 2, 0);
        } else {
            a = new Point(mOffset, getHeight() - mTriangleHeight - 2*mBorderWidth);
            b = new Point(mOffset + triangleWidth , getHeight() - mTriangleHeight - 2*mBorderWidth);
            c = new Point(mOffset + triangleWidth / 2, getHeight());
        }

        if (mOrientation == ORIENTATION_DOWN) {

            // Lifting the downward arrow by SHADOW_Y means its shadow copy, drawn SHADOW_Y lower,
            // ends at the view's bottom edge.
            a.y -= SHADOW_Y;
            b.y -= SHADOW_Y;
            c.y -= SHADOW_Y;
        }

        mPath = new Path();
        mPath.moveTo(a.x, a.y);
        mPath.lineTo(b.x, b.y);
        mPath.lineTo(c.x, c.y);
        mPath.lineTo(a.x, a.y);

        // The border path covers only the two slanted sides a-c-b, so no stroke is drawn along the
        // base where the arrow meets the body.
        mBorderPath = new Path();
        mBorderPath.moveTo(a.x, a.y);
        mBorderPath.lineTo(c.x, c.y);
        mBorderPath.lineTo(b.x, b.y);
        mPath.close();
    }

    private void init(AttributeSet attributeSet) {
        // Shadow sizes and triangle height must be read before setArrowOrientation, since the
        // padding it sets is built from them.
        mBorderWidth = getResources().getDimensionPixelSize(R.dimen.popup_triangle_border);

        mPaint = new Paint();
        mBorderPaint = new Paint();
        setWillNotDraw(false);

        mTriangleHeight = (int)getResources().getDimension(R.dimen.popup_triangle_height);
        int bgColor = getResources().getColor(R.color.medium_gray);
        SHADOW_X = getResources().getDimensionPixelOffset(R.dimen.popup_shadow_x);
        SHADOW_Y = getResources().getDimensionPixelOffset(R.dimen.popup_shadow_y);
        if (attributeSet != null) {
            // Attributes are read by position in the Popup styleable: 0 border colour, 1 fill
            // colour, 2 triangle height, 3 orientation.
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.Popup);
            mTriangleHeight = (int)a.getDimension(2, mTriangleHeight);
            mPaint.setColor(a.getColor(1, bgColor));
            // Orientation is set after SHADOW_X and SHADOW_Y are read above, so padding here uses
            // the shadow sizes.
            setArrowOrientation(a.getInt(3, ORIENTATION_UP));
            mBorderPaint.setColor(a.getColor(0, bgColor));
            a.recycle();
        } else {
            setArrowOrientation(ORIENTATION_UP);
            mPaint.setColor(bgColor);
            mBorderPaint.setColor(bgColor);
        }

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // The offset is set after setArrowOrientation has already built a path, so getPath runs
        // again below with this value.
        mOffset = 40;

        getPath();

        SHADOW_X = getResources().getDimensionPixelOffset(R.dimen.popup_shadow_x);
        SHADOW_Y = getResources().getDimensionPixelOffset(R.dimen.popup_shadow_y);

        mShadowPaint = new Paint();
        // The shadow bitmap is alpha-only, so it is drawn in this paint's default black at alpha
        // 50 of 255.
        mShadowPaint.setAlpha(50);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // The shadow pass runs only once onSizeChanged has created the canvas. The bitmap is
        // cleared every frame so earlier frames do not pile up.
        if (mShadowCanvas != null) {
            mShadowBitmap.eraseColor(Color.TRANSPARENT);
            super.dispatchDraw(mShadowCanvas);
            mShadowCanvas.drawPath(mPath, mPaint);
            mShadowCanvas.save();
            // The border is shifted by its own width toward the apex: up for an upward arrow, down
            // otherwise.
            mShadowCanvas.translate(0, mBorderWidth * (mOrientation == ORIENTATION_UP ?  -1 : 1));
            mShadowCanvas.drawPath(mBorderPath, mBorderPaint);
            mShadowCanvas.restore();
            canvas.drawBitmap(mShadowBitmap, SHADOW_X, SHADOW_Y, mShadowPaint);
        }
        super.dispatchDraw(canvas);
        canvas.drawPath(mPath, mPaint);
        canvas.save();
        canvas.translate(0, mBorderWidth * (mOrientation == ORIENTATION_UP ? -1 : 1));
        canvas.drawPath(mBorderPath, mBorderPaint);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is skipped because Bitmap.createBitmap rejects it. The previous
        // shadow bitmap is recycled before it is replaced.
        if (w != 0 && h != 0) {
            getPath();
            if (mShadowBitmap != null) {
                mShadowBitmap.recycle();
            }
            mShadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            mShadowCanvas = new Canvas(mShadowBitmap);
        }
    }
    /**
     * Any value other than ORIENTATION_UP is treated as pointing down. The padding set here
     * replaces any padding applied earlier.
     */
    public void setArrowOrientation(int orientation) {
        mOrientation = orientation;
        if (mOrientation == ORIENTATION_UP) {
            setPadding(2*SHADOW_X, mTriangleHeight, 2*SHADOW_X, SHADOW_Y);
        } else {
            setPadding(2*SHADOW_X, 0, 2*SHADOW_X, mTriangleHeight + SHADOW_Y);
        }
        getPath();
    }

    public void setOffset(int offset) {
        // Subtracts half the triangle height to turn the given x into the arrow's left corner;
        // offset 100 with height 30 gives 85.
        mOffset = mTriangleHeight > 0 ? offset - mTriangleHeight / 2 : offset;
        getPath();
    }
}
