package com.evmelia.ironicons;

import android.graphics.Rect;
import android.graphics.RectF;

// 2 frames side by side
class MultiTouchLayout2View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout2View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        // Full canvas is two frames wide.
        mFullRect = new RectF(0, 0, getWidth() * 2, getHeight());
        checkBoundaries();

        // Set the attachment rects
        int fullWidth = (int)mFullRect.width();
        int fullHeight = (int)mFullRect.height();

        // The frames overlap by getSize() across the centre line: on 600 wide with size 20 the
        // left ends at 310 and the right starts at 290.
        getRect(0).rect = new Rect(0, 0, (int)(fullWidth / 2f + getSize() / 2f),
                fullHeight);
        getRect(1).rect = new Rect((int)(fullWidth / 2f - getSize() / 2f), 0,
                fullWidth, fullHeight);
    }

    // Return the number of frames
    int getNumberFrames()
    {
        return 2;
    }
}
