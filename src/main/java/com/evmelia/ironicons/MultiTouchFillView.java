/*
 * Performs flood fills on a layer: a tap that ends inside the view asks MagicWand for the region
 * around that point in the layer bitmap, using the current threshold. Each region found is stored
 * with the current color in a list that draw paints in order, and an undo entry that removes the
 * newest fill is added to history. loadResources must fetch the layer bitmap before taps are
 * processed, and releaseResources drops it.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.view.MotionEvent;

import java.util.ArrayList;

class MultiTouchFillView extends MultiTouchChildView
{
    // Holds a filled region and its color
    private class FillData
    {
        Region region;
        int color;

        FillData(Region region, int color)
        {
            this.region = region;
            this.color = color;
        }
    }

    /**
     * Fills in the order they were made; later ones paint over earlier ones, and undo pops from
     * the end.
     */
    private final ArrayList<FillData> mFillData;
    private int mThreshold;
    private Bitmap mBitmap;

    MultiTouchFillView(MultiTouchView parent)
    {
        super(parent);
        mFillData = new ArrayList<>();
    }

    void draw(Canvas c, Bitmap bitmap)
    {
        // Draw each fill area
        for(FillData f : mFillData)
        {
            c.save();
            // Clipping to the region's boundary path restricts the color to the filled area.
            c.clipPath(f.region.getBoundaryPath());

            // A fully transparent color needs CLEAR, because ordinary blending of a transparent
            // color would leave the pixels unchanged.
            if(Color.alpha(f.color) == 0)
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            else
                c.drawColor(f.color);

            c.restore();
        }
    }

    // Get the threshold factor
    int getThreshold()
    {
        return mThreshold;
    }

    // Load the resources
    void loadResources()
    {
        mBitmap = getParent().getLayerBitmap(this);
    }

    @Override
    boolean onTouchEvent(MotionEvent e, PointF corner)
    {
        // Handle the event
        switch(e.getActionMasked())
        {
            // Fills are made when the finger lifts, not on touch down.
            case MotionEvent.ACTION_UP:

                // The point must lie in [0, width) × [0, height) so the cast coordinates index a
                // real pixel of the bitmap.
                if(corner.x >= 0 && corner.y >= 0 && corner.x < getWidth() &&
                        corner.y < getHeight())
                {
                    try
                    {
                        // Find the region to fill
                        MagicWand wand = new MagicWand(mBitmap, null);
                        wand.process((int)corner.x, (int)corner.y, mThreshold,
                                region ->
                                {
                                    // Add the fill data
                                    mFillData.add(new FillData(region, getColor()));

                                    // Add the fill to history
                                    addToHistory(new UndoableRedoable()
                                    {
                                        public boolean undo()
                                        {
                                            if(mFillData.size() > 0)
                                            {
                                                // Undo drops the newest fill; with an empty list it
                                                // returns false.
                                                mFillData.remove(mFillData.size()-1);
                                                return true;
                                            }

                                            return false;
                                        }

                                        public boolean redo()
                                        {
                                            return false;
                                        }
                                    });

                                    // Redraw the view
                                    invalidate();
                                });
                    }
                    catch (OutOfMemoryError ignored)
                    { }
                }

                break;
        }

        return true;
    }

    void releaseResources()
    {
        mBitmap = null;
    }

    void setThreshold(int threshold)
    {
        mThreshold = threshold;
    }
}
