package com.evmelia.ironicons;

/**
 * Gamma correction of each colour channel: out = 255 * (in / 255) ^ (1 / gamma). A gamma above 1
 * lightens the mid tones, below 1 darkens them; alpha is kept.
 */
class GammaFilter extends PointFilter {
    private int[] mTable;

    GammaFilter() {
        setGamma(1.0f);
    }

    void setGamma(float gamma) {
        // The table is built once per gamma, so each pixel costs three lookups. For example, gamma
        // 2 maps 64 to 255 * sqrt(64 / 255) + 0.5 = 128.25, stored as 128.
        mTable = new int[256];
        for (int i = 0; i < 256; i++) {
            mTable[i] = ImageMath.clamp((int) (255.0 * Math.pow(i / 255.0, 1.0 / gamma) + 0.5), 0, 255);
        }
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        // The alpha byte is kept as it is; the & 0xff masks drop the sign bits that >> carries in.
        int a = rgb & 0xff000000;
        int r = mTable[(rgb >> 16) & 0xff];
        int g = mTable[(rgb >> 8) & 0xff];
        int b = mTable[rgb & 0xff];
        return a | (r << 16) | (g << 8) | b;
    }
}
