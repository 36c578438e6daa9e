/*
 * Lays out the same overlapping 2 × 2 grid as the four-frame layout on a canvas twice the view's
 * width and height, and adds a fifth frame centered over it that spans the middle 40% of each
 * side.
 */
package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 4 frames in grid layout plus a center frame
class MultiTouchLayout6View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout6View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        mFullRect = new RectF(0, 0, getWidth() * 2, getHeight() * 2);
        checkBoundaries();

        // Whole-pixel full sizes are read after checkBoundaries and used for the outer edges of
        // the right and bottom frames.
        int fullWidth = (int)mFullRect.width();
        int fullHeight = (int)mFullRect.height();

        // Set the attachment rects
        getRect(0).rect = new Rect(0, 0,
                (int)(mFullRect.centerX() + getSize() / 2f),
                (int)(mFullRect.centerY() + getSize() / 2f));

        getRect(1).rect = new Rect((int)(mFullRect.centerX() - getSize() / 2f),0,
                fullWidth,
                (int)(mFullRect.centerY() + getSize() / 2f));

        getRect(2).rect = new Rect(0, (int)(mFullRect.centerY() - getSize() / 2f),
                (int)(mFullRect.centerX() + getSize() / 2f),
                fullHeight);

        getRect(3).rect = new Rect((int)(mFullRect.centerX() - getSize() / 2f),
                (int)(mFullRect.centerY() - getSize() / 2f),
                fullWidth,
                fullHeight);

        // The center frame runs from 30% to 70% of each side: a 400 × 400 full rect gives (120,
        // 120, 280, 280), on top of all four grid frames.
        getRect(4).rect = new Rect((int)(fullWidth * .3f), (int)(fullHeight * .3f),
                (int)(fullWidth * .7f), (int)(fullHeight * .7f));
    }

    // Return the number of frames
    int getNumberFrames()
    {
        // Must match the five frames set in setRects.
        return 5;
    }
}
