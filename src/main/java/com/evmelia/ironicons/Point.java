package com.evmelia.ironicons;

import android.graphics.PointF;

/**
 * A touch point of a paint stroke, with the tangent (dx, dy) that PathData.createPath works out
 * for the curve through it.
 */
class Point {
    float x;
    float y;
    float dx;
    float dy;

    /**
     * dx and dy stay 0 until createPath sets them.
     */
    Point(PointF point) {
        x = point.x;
        y = point.y;
    }
}
