package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * A tool button that expands a popup above itself, in the main root view. The popup is the
 * layout named by the expandableLayout attribute, or what a subclass's getPopup returns. A tap
 * toggles it unless the caller sets its own click listener; while it shows, MultiTouchRootView
 * closes it on a touch outside the popup.
 */
public class ExpandableView extends RippleButton {

    private int mPopupLayout;
    private View mPopup;
    private ViewGroup mRoot;

    public ExpandableView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public ExpandableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public ExpandableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExpandableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A missing expandableLayout attribute reads as 0, which getPopup takes as "no popup".
     */
    void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableView,
                defStyleAttr, defStyleRes);
        mPopupLayout = arr.getResourceId(R.styleable.ExpandableView_expandableLayout, 0);
        arr.recycle();

        // The default toggle. A caller's own setOnClickListener replaces it, and then only show
        // and hide open or close the popup.
        setOnClickListener(v -> {
            if (isExpanded()) {
                hide();
            } else {
                show();
            }
        });
    }

    /**
     * The view the popup is inflated for and added to: the nearest MultiTouchRootView above this
     * one, else the top of the hierarchy.
     */
    ViewGroup getMainRootView() {
        ViewParent parent = getParent();
        // Walks up past any plain ViewGroups to the first MultiTouchRootView, so the popup can sit
        // outside the toolbar's bounds.
        while (parent != null && !(parent instanceof MultiTouchRootView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            return (ViewGroup) parent;
        }
        View root = getRootView();
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    /**
     * A new popup for each show; null when there is none.
     */
    View getPopup() {
        if (mPopupLayout == 0) {
            return null;
        }
        // The root is passed only so the layout's layout_ attributes are read. attachToRoot is
        // false because show adds the popup itself after positioning it.
        return LayoutInflater.from(getContext()).inflate(mPopupLayout, getMainRootView(), false);
    }

    View getChild() {
        return mPopup;
    }

    boolean isExpanded() {
        return mPopup != null;
    }

    /**
     * Shows the popup centred above this button, or below it when there is no room above, and
     * returns it.
     */
    View show() {
        // A second show returns the popup already shown rather than adding another.
        if (mPopup != null) {
            return mPopup;
        }
        ViewGroup root = getMainRootView();
        View popup = getPopup();
        // With no root the popup is returned but never added, and isExpanded stays false.
        if (root == null || popup == null) {
            return popup;
        }

        ViewGroup.LayoutParams params = popup.getLayoutParams();
        int width = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
        int height = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        // Measured against the root's full size with no padding, so a MATCH_PARENT popup takes the
        // root's whole width or height.
        popup.measure(
                ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.AT_MOST), 0, width),
                ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.AT_MOST), 0, height));

        int[] anchor = new int[2];
        int[] origin = new int[2];
        getLocationInWindow(anchor);
        root.getLocationInWindow(origin);
        // The popup is placed by translation inside the root, so the button's position is taken
        // relative to the root, not the window.
        int left = anchor[0] - origin[0];
        int top = anchor[1] - origin[1];

        // Centred on the button. Example: left 300, button 100 wide, popup 200 wide gives x = 250.
        // The clamp keeps it inside the root; a popup wider than the root ends at 0.
        float x = left + (getWidth() - popup.getMeasuredWidth()) / 2f;
        x = Math.max(0, Math.min(root.getWidth() - popup.getMeasuredWidth(), x));
        // Above the button when it fits; otherwise below it, with no check that it fits there.
        float y = top - popup.getMeasuredHeight();
        if (y < 0) {
            y = top + getHeight();
        }

        // State is set before addView so isExpanded is already true while the popup is being
        // attached.
        mPopup = popup;
        mRoot = root;
        root.addView(popup);
        popup.setTranslationX(x);
        popup.setTranslationY(y);

        if (root instanceof MultiTouchRootView) {
            ((MultiTouchRootView) root).setTouchInterceptView(this);
        }
        return popup;
    }

    void hide() {
        View popup = mPopup;
        ViewGroup root = mRoot;
        // Fields are cleared first, so a second hide returns without doing anything.
        mPopup = null;
        mRoot = null;
        if (root == null) {
            return;
        }
        root.removeView(popup);
        if (root instanceof MultiTouchRootView) {
            ((MultiTouchRootView) root).setTouchInterceptView(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A toolbar swapped out while its popup shows takes the popup with it; posted, since the
        // root may be detaching its own children right now.
        if (mRoot != null) {
            mRoot.post(this::hide);
        }
    }
}
