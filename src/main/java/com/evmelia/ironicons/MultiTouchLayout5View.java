/*
 * Lays four frames in a 2 × 2 grid over a canvas twice the view's width and height, each quadrant
 * extending getSize()/2 past the center lines so neighbours overlap.
 */
package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 4 frames in grid layout
class MultiTouchLayout5View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout5View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        mFullRect = new RectF(0, 0, getWidth() * 2, getHeight() * 2);
        // The frames are computed from mFullRect after checkBoundaries, so they follow any change
        // it makes to the full rect.
        checkBoundaries();

        // Set the attachment rects
        getRect(0).rect = new Rect(0, 0,
                (int)(mFullRect.centerX() + getSize() / 2f),
                (int)(mFullRect.centerY() + getSize() / 2f));

        // Example: full rect 400 × 400 and size 20 give frame 0 (0, 0, 210, 210), frame 1 (190, 0,
        // 400, 210), frame 2 (0, 190, 210, 400) and frame 3 (190, 190, 400, 400).
        getRect(1).rect = new Rect((int)(mFullRect.centerX() - getSize() / 2f),0,
                (int)mFullRect.width(),
                (int)(mFullRect.centerY() + getSize() / 2f));

        getRect(2).rect = new Rect(0, (int)(mFullRect.centerY() - getSize() / 2f),
                (int)(mFullRect.centerX() + getSize() / 2f),
                (int)mFullRect.height());

        getRect(3).rect = new Rect((int)(mFullRect.centerX() - getSize() / 2f),
                (int)(mFullRect.centerY() - getSize() / 2f),
                (int)mFullRect.width(),
                (int)mFullRect.height());
    }

    // Return the number of frames
    int getNumberFrames()
    {
        // Must match the four frames set in setRects.
        return 4;
    }
}
