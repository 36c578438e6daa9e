/*
 * Builds a 256-entry lookup table mapping input levels to output levels along a spline through the
 * control points in x and y, each meant to lie in 0..1; the defaults run from (0,0) to (1,1).
 */
package com.evmelia.ironicons;

public class Curve {
    public float[] x = {0.0f, 1.0f};
    public float[] y = {0.0f, 1.0f};

    protected int[] makeTable() {
        int[] table = new int[256];

        int nPoints = x.length;
        float[] xKnots = new float[nPoints+2];
        float[] yKnots = new float[nPoints+2];
        // Control points are copied one slot in, and each end point is repeated, giving nPoints +
        // 2 knots.
        System.arraycopy(x, 0, xKnots, 1, nPoints);
        System.arraycopy(y, 0, yKnots, 1, nPoints);
        xKnots[0] = xKnots[1];
        yKnots[0] = yKnots[1];
        int n = nPoints + 1;
        xKnots[n] = xKnots[n-1];
        yKnots[n] = yKnots[n-1];
        nPoints += 2;

        // Samples 1024 steps; each sample writes its y level into its x slot, e.g. f = 0.5 gives
        // slot (int)(127.5 + 0.5) = 128, and slots no sample reaches stay 0.
        for (int i = 0; i < 1024; i++) {
            float x = (float)i/1024;
            float f = ImageMath.spline(x, nPoints, xKnots);
            int x1 = (int)(255*f + 0.5f);
            f = ImageMath.spline(x, nPoints, yKnots);
            int y1 = (int)(255*f + 0.5f);

            table[ImageMath.clamp(x1, 0, 255)] = ImageMath.clamp(y1, 0, 255);
        }
        return table;
    }
}
