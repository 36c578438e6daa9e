package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 3 frames: one on top, two side by side below
class MultiTouchLayout3View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout3View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        mFullRect = new RectF(0, 0, getWidth(), getHeight() * 2);
        checkBoundaries();

        // Set the attachment rects
        int fullWidth = (int)mFullRect.width();
        int fullHeight = (int)mFullRect.height();

        // The top frame spans the full width and reaches getSize()/2 past the middle, overlapping
        // the two frames below.
        getRect(0).rect = new Rect(0, 0, fullWidth,
                (int)(fullHeight / 2f + getSize() / 2f));

        getRect(1).rect = new Rect(0, (int)(fullHeight / 2f - getSize() / 2f),
                (int)(fullWidth / 2f + getSize() / 2f), fullHeight);

        // The lower right frame starts getSize()/2 left of the centre, so it overlaps both the
        // lower left and the top frame.
        getRect(2).rect = new Rect((int)(fullWidth / 2f - getSize() / 2f),
                (int)(fullHeight / 2f - getSize() / 2f), fullWidth, fullHeight);
    }

    // Return the number of frames
    int getNumberFrames()
    {
        return 3;
    }
}
