package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 3 frames: two side by side on top, one below
class MultiTouchLayout4View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout4View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        // Full canvas is two frames wide and tall, so the centre lies on the seams between the
        // frames.
        mFullRect = new RectF(0, 0, getWidth() * 2, getHeight() * 2);
        checkBoundaries();

        // Set the attachment rects
        getRect(0).rect = new Rect(0, 0,
                (int)(mFullRect.centerX() + getSize() / 2f),
                (int)(mFullRect.centerY() + getSize() / 2f));

        getRect(1).rect = new Rect((int)(mFullRect.centerX() - getSize() / 2f),0,
                (int)mFullRect.width(),
                (int)(mFullRect.centerY() + getSize() / 2f));

        // The bottom frame spans the full width and starts getSize()/2 above the centre,
        // overlapping both top frames.
        getRect(2).rect = new Rect(0, (int)(mFullRect.centerY() - getSize() / 2f),
                (int)mFullRect.width(),
                (int)mFullRect.height());
    }

    // Return the number of frames
    int getNumberFrames()
    {
        return 3;
    }
}
