package com.evmelia.ironicons;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

// 4 frames in grid layout plus a shaped center frame
class MultiTouchLayout7View extends MultiTouchLayoutView
{
    // Constructor
    MultiTouchLayout7View(MultiTouchView parent)
    {
        super(parent);
    }

    // Set the full and attachment rects
    void setRects()
    {
        // Same quadrants as the grid layout; frame 4 is a shaped frame over the middle.
        mFullRect = new RectF(0, 0, getWidth() * 2, getHeight() * 2);
        checkBoundaries();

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

        // The centre frame covers the middle 60% each way, on 800x800 (160, 160)-(640, 640), and
        // its mask clips it to a shape.
        AttachmentRect ar = getRect(4);
        ar.rect = new Rect((int)(fullWidth * .2f), (int)(fullHeight * .2f),
                (int)(fullWidth * .8f), (int)(fullHeight * .8f));
        ar.mask = getClipPath(ar.rect);
    }

    /**
     * Builds a square with two half circles on adjacent sides, turns it 45 degrees and scales it
     * into rect.
     */
    private Path getClipPath(Rect rect)
    {
        // Shape size is 70% of the rect height; the final fit rescales it, so this mainly fixes
        // the proportions.
        float size = rect.height() * 0.7f;
        float x = rect.centerX();
        float y = rect.bottom;

        Path p = new Path();

        // Build the outline from a square and two half circles
        p.moveTo(x, y);
        p.lineTo(x - size, y);
        // Half circle on the left side of the square, sweeping from bottom to top.
        p.arcTo(new RectF(x - size - size / 2, y - size, x - size / 2, y), 90, 180);
        // Half circle on the top side of the square, sweeping from left to right.
        p.arcTo(new RectF(x - size, y - size - size / 2, x, y - size / 2), 180, 180);
        p.lineTo(x, y);
        p.close();

        // Rotate the path by 45 degrees around its center
        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        p.computeBounds(bounds, true);
        // Rotate about the shape's own bounds centre so it turns in place; bounds must be computed
        // first.
        matrix.preRotate(45, bounds.centerX(), bounds.centerY());
        p.transform(matrix);
        // Clear the rotation so the fit step below does not apply it again.
        matrix.reset();

        // Fit the path to the current rectangle
        p.computeBounds(bounds, true);
        // Bounds are taken again after rotation; CENTER keeps the aspect ratio and centres the
        // shape in rect.
        matrix.setRectToRect(bounds, new RectF(rect), Matrix.ScaleToFit.CENTER);
        p.transform(matrix);

        return p;
    }

    // Return the number of frames
    int getNumberFrames()
    {
        return 5;
    }
}
