package com.evmelia.ironicons;

import android.graphics.Color;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * Data class for an individual drawn Path, which holds
 * a series of VelocityData classes
 * ArrayList<VelocityData> for later recreation
 */
class PathData {

    int brushSize;
    int alpha;
    /**
     * Brush defaults are 255 alpha, radius 25 and white; the copy constructor takes these over
     * from its source.
     */
    int radius = 25;
    float startX;
    float startY;
    int color = Color.WHITE;
    ArrayList<VelocityData> velocities;
    Path path;
    int intensity;
    MultiTouchBrush brushStyle;

    /**
     * <p>PathData class default constructor</p>
     */
    PathData() {
        alpha = 255;
        init();
    }

    /**
     * <p>Clear the VelocityData</p>
     */
    public void clear() {
        velocities.clear();
    }

    /**
     * <p>This method will apply bezier curves to the
     * path data at the current point.</p>
     * @param ps a list of point[] values
     * @param pixelBuffer (int) index of the first point to process
     * @param last (int) index of the last point to process
     */
    void createPath(ArrayList<Point> ps, int pixelBuffer, int last) {

        // A single point only moves the pen, so a later call can extend the path from there.
        if (ps.size() == 1) {

            Point p = ps.get(0);
            path.moveTo(p.x, p.y);
        } else if (ps.size() > 1) {

            // Tangents are a third of the gap between neighbours; with prev x 0 and next x 9 the
            // control offset dx is 3. End points use their one neighbour instead.
            for (int index = pixelBuffer; index <= last; index++) {

                Point point = ps.get(index);

                if (index == 0) {

                    Point next = ps.get(index + 1);
                    point.dx = ((next.x - point.x) / 3.0F);
                    point.dy = ((next.y - point.y) / 3.0F);
                } else if (index == ps.size() - 1) {

                    Point prev = ps.get(index - 1);
                    point.dx = ((point.x - prev.x) / 3.0F);
                    point.dy = ((point.y - prev.y) / 3.0F);
                } else {

                    Point next = ps.get(index + 1);
                    Point prev = ps.get(index - 1);
                    point.dx = ((next.x - prev.x) / 3.0F);
                    point.dy = ((next.y - prev.y) / 3.0F);
                }
            }

            // When resuming past index 0, the previous point's tangent, computed in an earlier
            // call or the loop above, is the curve's first control point.
            Point prevPoint = null;
            if (pixelBuffer != 0) {

                prevPoint = ps.get(pixelBuffer - 1);
            }
            // The loop stops before last, so the final point gets its tangent here but its curve
            // is drawn on a later call.
            for (int index = pixelBuffer; index < last; index++) {

                Point point = ps.get(index);

                if (index == 0) {

                    path.moveTo(point.x, point.y);
                } else {

                    path.cubicTo(prevPoint.x + prevPoint.dx, prevPoint.y + prevPoint.dy,
                            point.x - point.dx, point.y - point.dy,
                            point.x, point.y);
                }
                prevPoint = point;
            }
        }
    }

    /**
     * Create a new list for velocity data
     * and instantiate the path for the class
     */
    void init() {
        velocities = new ArrayList<>();
        path = new Path();
    }

    /**
     * <p>Returns the size of the velocities list</p>
     * @return (int) size of velocities
     */
    int size() {

        // A null list counts as size 0.
        return velocities == null ? 0 : velocities.size();
    }

    /**
     * <p>Copy constructor that takes the brush settings
     * of another PathData object</p>
     *
     * @param pathData PathData to copy
     */
    PathData(PathData pathData) {
        // Only brush settings are copied; the new object gets an empty path, an empty velocity
        // list and zero start coordinates.
        init();
        radius = pathData.radius;
        alpha = pathData.alpha;
        brushSize = pathData.brushSize;
        color = pathData.color;
        brushStyle = pathData.brushStyle;
        intensity = pathData.intensity;
    }

    /**
     * Data class used for a paths velocity
     */
    static class VelocityData {

        float velocity;
        float distance;

        /**
         * <p>Constructor that takes values used for distance
         * between points and their velocity</p>
         * @param velocity (float) velocity of pixels traveled
         * @param distance (float) distance between touch points
         */
        VelocityData(float velocity, float distance) {

            this.velocity = velocity;
            this.distance = distance;
        }
    }
}
