package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Lists the fonts by the index Preferences.getFont and setFont use, each name shown in its own
 * font: 0 is the platform default, 1 to 12 the fonts in assets.
 */
class FontAdapter extends ArrayAdapter<String> {

    /**
     * The asset files in Preferences.getFont's order, from index 1.
     */
    private static final String[] FONT_FILES = {
            "tutorial_font.ttf",
            "blackchancery.regular.ttf",
            "edmunds.regular.ttf",
            "underworld.ttf",
            "qarmic_sans_abridged.ttf",
            "travelingtypewriter.ttf",
            "impact-opt.ttf",
            "coolvetica.ttf",
            "arial.ttf",
            "domestic-manners.regular.ttf",
            "komika.hand.ttf",
            "badaboom.ttf"
    };

    final Typeface[] mFontsArray;

    FontAdapter(Context context) {
        // R.array.font_adapter_names must list the names in this order with no more than 13
        // entries, because getView indexes mFontsArray by position.
        super(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.font_adapter_names));
        // One slot more than the files, for the platform default at index 0.
        mFontsArray = new Typeface[FONT_FILES.length + 1];
        mFontsArray[0] = Typeface.DEFAULT;
        for (int i = 0; i < FONT_FILES.length; i++) {
            // Every font is loaded once here, not per row.
            mFontsArray[i + 1] = Typeface.createFromAsset(context.getAssets(), FONT_FILES[i]);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The list position is the font index Preferences stores.
        view.setTypeface(mFontsArray[position]);
        return view;
    }
}
