/*
 * Carries image-loading parameters on top of BitmapFactory's decode options: target size,
 * rotation, and shape and effect flags such as crop, round, mirror, grayscale and shadow. Callers
 * set the package-private fields directly. copy duplicates them into a fresh instance, while
 * toString and serialize each flatten a subset of them into text.
 */
package com.evmelia.ironicons;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

/**
 * Image Loading options
 */
class Options extends BitmapFactory.Options {
    int width = 0, height = 0;
    boolean crop = false;
    boolean mirror = false;
    boolean round = false;
    boolean fitExact = false;
    int backgroundColor = 0;
    int shadowSize = 0;
    int shadowOffset = 0;
    int cornerRadius;
    int textColor = 0;
    boolean allowSmaller = false;
    int rotation = 0;
    boolean retainBitmap = false;
    boolean hires;
    boolean grayscale;
    boolean square;
    boolean stretch;
    boolean refresh;

    public Options(int w, int h) {
        width = w;
        height = h;
    }

    public Options(int w, int h, int rot) {
        width = w;
        height = h;
        rotation = rot;
    }

    /**
     * Only this constructor sets inSampleSize to 1; the two sized constructors leave the inherited
     * decode fields at their defaults.
     */
    Options() {
        inSampleSize = 1;
    }

    /**
     * Lists the image load params, one per line
     */
    @NonNull
    @Override
    public String toString() {
        // The output ends with a newline and leaves out cornerRadius, which serialize includes.
        return width + "\n" + height + "\n" + shadowSize + "\n" + rotation + "\n" + round + "\n"
                + crop + "\n" + mirror + "\n" + grayscale + "\n" + allowSmaller + "\n" + square + "\n"
                + stretch + "\n";
    }

    /**
     * Our own copy method for options with all the right fields copied
     * @return (Options) a copy of this options
     */
    Options copy() {
        // The copy starts from the no-arg constructor, so its inSampleSize is 1 and the other
        // inherited BitmapFactory fields keep their defaults rather than taking this instance's
        // values.
        Options newOptions = new Options();
        newOptions.width = width;
        newOptions.height = height;
        newOptions.crop = crop;
        newOptions.mirror = mirror;
        newOptions.round = round;
        newOptions.fitExact = fitExact;
        newOptions.backgroundColor = backgroundColor;
        newOptions.shadowSize = shadowSize;
        newOptions.shadowOffset = shadowOffset;
        newOptions.cornerRadius = cornerRadius;
        newOptions.textColor = textColor;
        newOptions.allowSmaller = allowSmaller;
        newOptions.rotation = rotation;
        newOptions.retainBitmap = retainBitmap;
        newOptions.hires = hires;
        newOptions.grayscale = grayscale;
        newOptions.square = square;
        newOptions.stretch = stretch;
        newOptions.refresh = refresh;
        return newOptions;
    }

    /**
     * serialize these options
     * @return A String of the serialized options
     */
    String serialize() {
        // Values are joined with no separator, starting from String.valueOf so that the leading
        // ints concatenate as text instead of adding. For width 100, height 50 and all else
        // default this gives 1005000falsefalsefalsefalsefalse0falsefalse. Fields not listed here,
        // such as backgroundColor or hires, do not change the result.
        return String.valueOf(width) + height + shadowSize + rotation + round + crop +
                mirror + grayscale + allowSmaller + cornerRadius + square + stretch;
    }
}
