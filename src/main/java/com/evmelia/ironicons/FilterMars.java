package com.evmelia.ironicons;

/**
 * Preset "Mars": a warm red-orange cast, red raised and blue cut.
 */
class FilterMars extends PointFilter {

    @Override
    public int filterRGB(int x, int y, int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // Example: red 200 becomes 250 and red 255 becomes 313, clamped to 255. Blue 255 becomes
        // 178.
        r = (int) (r * 1.15f + 20);
        g = (int) (g * 0.9f + 5);
        b = (int) (b * 0.7f);
        return (rgb & 0xff000000)
                | (ImageMath.clamp(r, 0, 255) << 16)
                | (ImageMath.clamp(g, 0, 255) << 8)
                | ImageMath.clamp(b, 0, 255);
    }
}
