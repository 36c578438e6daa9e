package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Keeps the typeface chosen in Preferences, so views don't load it from the assets on every call.
 * Preferences.setFont calls refresh, and the next call loads the new font.
 */
class FontHolder {
    private static Typeface sFont;
    private static Typeface sBoldFont;

    static synchronized Typeface getFont(Context context) {
        if (sFont == null) {
            sFont = new Preferences(context).getFont(context);
        }
        return sFont;
    }

    static synchronized Typeface getBoldFont(Context context) {
        if (sBoldFont == null) {
            // Built from the current font, and cleared along with it.
            sBoldFont = Typeface.create(getFont(context), Typeface.BOLD);
        }
        return sBoldFont;
    }

    /**
     * Both are cleared together, so the bold face never outlives the font it was made from.
     */
    static synchronized void refresh() {
        sFont = null;
        sBoldFont = null;
    }
}
