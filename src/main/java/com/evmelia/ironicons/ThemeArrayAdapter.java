/*
 * Supplies the rows of a list of strings. Each row shows its string and a radio image, which is
 * the selected one only for the row whose position equals the index passed to the constructor.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

class ThemeArrayAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> mList;
    private final int mDefault;

    ThemeArrayAdapter(Context context, ArrayList<String> list, int defaultValue) {
        super(context, R.layout.array_item, list);
        mList = list;
        mDefault = defaultValue;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent) {
        // A view passed in for reuse is kept, and a new row is inflated only when none is given.
        // The text and image below are set on every call, so reused rows never show stale values.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.array_item, parent, false);
        }

        String item = mList.get(position);

        TextView text = view.findViewById(R.id.array_item_textview);
        text.setText(item);

        ImageView check = view.findViewById(R.id.size_checked);
        // The choice is by position only. With a default of 2, row 2 shows the selected image and
        // every other row shows the unselected one.
        check.setImageResource(mDefault == position ?
                R.drawable.radio_button_selected : R.drawable.radio_button_unselected);

        return view;
    }
}
