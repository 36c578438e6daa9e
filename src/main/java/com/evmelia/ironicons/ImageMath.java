package com.evmelia.ironicons;

/**
 * Maths helpers for the pixel filters.
 */
class ImageMath {

    /**
     * Catmull-Rom spline through the knots, for x from 0 to 1. The first and last knots only
     * steer the ends, so at least four are needed; the curve runs from knots[1] at x 0 to
     * knots[nKnots - 2] at x 1.
     */
    static float spline(float x, int nKnots, float[] knots) {
        int nSpans = nKnots - 3;
        if (nSpans < 1) {
            throw new IllegalArgumentException("Too few knots in spline");
        }

        // x is clamped, then scaled to span units. For example, 5 knots make 2 spans: x 0.75
        // becomes 1.5, which is span 1 at local 0.5.
        x = Math.max(0f, Math.min(1f, x)) * nSpans;
        // The min keeps x = 1 in the last span at local 1, instead of reading past the knots.
        int span = Math.min((int) x, nSpans - 1);
        x -= span;

        float k0 = knots[span];
        float k1 = knots[span + 1];
        float k2 = knots[span + 2];
        float k3 = knots[span + 3];

        // Catmull-Rom coefficients for this span: local x 0 gives k1 and local x 1 gives k2, so
        // neighbouring spans meet.
        float c3 = -0.5f * k0 + 1.5f * k1 - 1.5f * k2 + 0.5f * k3;
        float c2 = k0 - 2.5f * k1 + 2f * k2 - 0.5f * k3;
        float c1 = -0.5f * k0 + 0.5f * k2;

        return ((c3 * x + c2) * x + c1) * x + k1;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
