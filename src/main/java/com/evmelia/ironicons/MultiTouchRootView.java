/*
 * Layout that, while an ExpandableView is registered, closes it on the next press.
 * dispatchTouchEvent converts that view's global visible rect into this layout's coordinates and
 * compares it with the touch. A press inside that rect closes the view and is swallowed. A press
 * elsewhere also closes it but is still delivered, unless it lands on the view's child, which
 * receives it with the view left open.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

/**
 * Root view for the multi touch drawing.
 */
public class MultiTouchRootView extends RelativeLayout {
    private ExpandableView mTouchInterceptView;
    /**
     * Set by setTouchInterceptView and cleared when a press closes the view; hasViewShowing checks
     * the reference, not this flag.
     */
    private boolean mShouldIntercept;

    public MultiTouchRootView(Context context) {
        super(context);
    }

    public MultiTouchRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiTouchRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MultiTouchRootView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mTouchInterceptView == null || !mShouldIntercept) {
            return super.dispatchTouchEvent(event);
        }

        Rect bounds = new Rect();
        mTouchInterceptView.getGlobalVisibleRect(bounds);

        Rect visible = new Rect();
        getGlobalVisibleRect(visible);
        // Shifts the global rect into this layout's local coordinates, which event.getX and getY
        // use.
        bounds.offset(-visible.left, -visible.top);
        if (!bounds.contains((int) event.getX(), (int) event.getY())) {
            // Outside the intercept view: let touches on its child through.
            View child = mTouchInterceptView.getChild();
            if (child != null) {
                Rect childBounds = new Rect();
                child.getHitRect(childBounds);
                if (childBounds.contains((int) event.getX(), (int) event.getY())) {
                    return super.dispatchTouchEvent(event);
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchInterceptView.hide();
            mShouldIntercept = false;
            // Returning false for ACTION_DOWN means this layout does not take the gesture, so the
            // press that closed the view goes nowhere.
            return false;
        }

        // A press outside both the view and its child closes the view and is then delivered
        // normally.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchInterceptView.hide();
            mShouldIntercept = false;
        }

        return super.dispatchTouchEvent(event);
    }

    public boolean hasViewShowing() {
        return mTouchInterceptView != null;
    }

    public boolean hide() {
        if (mTouchInterceptView != null) {
            mTouchInterceptView.hide();
            return true;
        }
        return false;
    }

    void setTouchInterceptView(ExpandableView view) {
        mTouchInterceptView = view;
        mShouldIntercept = mTouchInterceptView != null;
    }
}
