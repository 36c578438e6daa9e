package com.evmelia.ironicons;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window that shows its Popup content over the anchor view, or below it when there is no
 * room above, with the arrow pointing at the anchor's centre. It shows itself on construction.
 */
class FloatingPopup extends PopupWindow {

    FloatingPopup(Activity activity, View anchor, Popup content) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        Rect frame = new Rect();
        // The visible frame leaves out the system bars and an open keyboard, so the popup stays
        // within what is shown.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // Measured with the downward arrow, the case where the popup sits above the anchor.
        content.setArrowOrientation(Popup.ORIENTATION_DOWN);
        content.measure(View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.AT_MOST));
        int width = content.getMeasuredWidth();
        int y = location[1] - content.getMeasuredHeight();
        if (y < frame.top) {
            // No room above the anchor: the popup goes below it and its arrow points up.
            content.setArrowOrientation(Popup.ORIENTATION_UP);
            y = location[1] + anchor.getHeight();
        }
        int anchorCentre = location[0] + anchor.getWidth() / 2;
        // Example: anchor centre 100, popup 300 wide, frame 0..1080 gives x = max(0, min(-50,
        // 780)) = 0. The offset is then 100.
        int x = Math.max(frame.left, Math.min(anchorCentre - width / 2, frame.right - width));
        // The arrow is placed this far from the popup's left edge, so it still points at the
        // anchor after the clamp.
        content.setOffset(anchorCentre - x);
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
