package com.evmelia.ironicons;

/**
 * Preset "Washed": faded colours with lifted blacks and softened highlights.
 */
class FilterWashed extends PointFilter {

    @Override
    public int filterRGB(int x, int y, int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // A third of the way to grey, then squeezed into 40..244.
        int lum = (299 * r + 587 * g + 114 * b) / 1000;
        // Black maps to 40 and white to 40 + 204 = 244, so no output channel reaches 0 or 255.
        r = (int) (40 + (r * 0.7f + lum * 0.3f) * 0.8f);
        g = (int) (40 + (g * 0.7f + lum * 0.3f) * 0.8f);
        b = (int) (40 + (b * 0.7f + lum * 0.3f) * 0.8f);
        return (rgb & 0xff000000)
                | (ImageMath.clamp(r, 0, 255) << 16)
                | (ImageMath.clamp(g, 0, 255) << 8)
                | ImageMath.clamp(b, 0, 255);
    }
}
