/*
 * Makes a row of buttons act like a radio group: when a finger lifts over a child, every other
 * toggleable RippleButton or ExpandableView child is deselected before the event reaches the
 * children as usual. A non-toggleable RippleButton under the finger, or a toggleable
 * ExpandableView held past the long-press timeout, leaves the others selected. mDownTime is the
 * only state; it is written on each down and read on the up.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

public class RippleGroup extends LinearLayout {

    /**
     * Wall-clock time of the last ACTION_DOWN, used to tell a long press on an ExpandableView from
     * a tap.
     */
    private long mDownTime;

    /**
     * Deselects only toggleable RippleButton children; ExpandableView children keep their state.
     */
    public void clearButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof RippleButton) {
                RippleButton button = (RippleButton) child;
                if (button.isToggleable()) {
                    button.setButtonSelected(false);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                Rect outRect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.getHitRect(outRect);
                    // Hit rects are in this group's coordinates, the same as the event's; the
                    // first child that contains the point decides, and later children are not
                    // checked.
                    if (outRect.contains((int) event.getX(), (int) event.getY())) {
                        if (view instanceof RippleButton) {
                            RippleButton button = (RippleButton) view;
                            if (!button.isToggleable()) {
                                // These breaks leave the child loop, not the switch, so no sibling
                                // is deselected.
                                break;
                            }
                        } else if (view instanceof ExpandableView) {
                            ExpandableView button = (ExpandableView) view;
                            // For example, with a 400 ms timeout, a 700 ms hold on a toggleable
                            // ExpandableView keeps the others selected, while a 200 ms tap clears
                            // them.
                            long time = System.currentTimeMillis();
                            if (button.isToggleable() &&
                                    (time - mDownTime) > ViewConfiguration.getLongPressTimeout()) {
                                break;
                            }
                        }

                        // The touched child at index i is skipped, so its own selection is left
                        // for it to handle when super dispatches the up.
                        for (int j = 0; j < getChildCount(); j++) {
                            if (i == j) {
                                continue;
                            }
                            View child = getChildAt(j);
                            if (child instanceof RippleButton) {
                                RippleButton button = (RippleButton) child;
                                if (button.isToggleable()) {
                                    button.setButtonSelected(false);
                                }
                            }
                            if (child instanceof ExpandableView) {
                                ExpandableView button = (ExpandableView) child;
                                if (button.isToggleable()) {
                                    button.setButtonSelected(false);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
        }

        // Every event, the up included, is still passed on, so children receive their clicks after
        // their siblings were cleared.
        return super.dispatchTouchEvent(event);
    }

    public RippleGroup(Context context) {
        super(context);
    }

    public RippleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = 21)
    public RippleGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
