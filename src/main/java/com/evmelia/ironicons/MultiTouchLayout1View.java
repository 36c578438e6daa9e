/*
 * Splits a canvas twice the view's height into two frames stacked vertically, each reaching
 * getSize()/2 past the middle so they overlap.
 */
package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 2 frames stacked vertically
class MultiTouchLayout1View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout1View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        mFullRect = new RectF(0, 0, getWidth(), getHeight() * 2);
        checkBoundaries();

        // Sizes are read after checkBoundaries, so the frames follow whatever it leaves in
        // mFullRect.
        int fullWidth = (int)mFullRect.width();
        int fullHeight = (int)mFullRect.height();

        // Example: for a 300 × 200 view and size 20 the full rect is 300 × 400, giving frames (0,
        // 0, 300, 210) and (0, 190, 300, 400).
        getRects().get(0).rect = new Rect(0, 0, fullWidth,
                (int)(getSize() / 2f + fullHeight / 2f));
        getRects().get(1).rect = new Rect(0, (int)(fullHeight / 2f - getSize() / 2f),
                fullWidth, fullHeight);
    }

    // Return the number of frames
    int getNumberFrames()
    {
        return 2;
    }
}
