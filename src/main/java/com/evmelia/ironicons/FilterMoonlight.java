package com.evmelia.ironicons;

/**
 * Preset "Moonlight": a cool, nearly grey night tone with the blue lifted.
 */
class FilterMoonlight extends PointFilter {

    @Override
    public int filterRGB(int x, int y, int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // Mostly luminance, a little of each channel left, blue raised over red.
        int lum = (299 * r + 587 * g + 114 * b) / 1000;
        r = (int) (lum * 0.8f + r * 0.1f);
        g = (int) (lum * 0.9f + g * 0.1f);
        b = (int) (lum * 1.05f + b * 0.1f + 18);
        return (rgb & 0xff000000)
                | (ImageMath.clamp(r, 0, 255) << 16)
                | (ImageMath.clamp(g, 0, 255) << 8)
                | ImageMath.clamp(b, 0, 255);
    }
}
